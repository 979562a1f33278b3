/*
 * Lists a JDBC database's schemas, table-type folders and tables through DatabaseMetaData, and
 * describes one table or view as a DataSourceEntity. Each public method gets a DataSource from the
 * injected factory and opens one connection. It then parses the path with
 * JdbcDataSourceItemUrlParser, configured from the driver's schema support and identifier quote
 * string, and dispatches to a private loader; the connection is closed in finally. Read and write
 * browsing differ only in the access value 0 or 1 passed down, which decides whether the
 * STORED_PROCEDURE folder is listed and opened. Stored-procedure work is handed to a
 * StoredProcedureSupport class loaded by name from the driver registration for the connection.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcField;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceFactory;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeManager;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jdbc data source browser. This class is used to browse jdbc data sources. Items are organized into schemas, 
 * then folders and entities, addressed by urls of the form <code>/schema/folder/entity</code>.
 */
public class JdbcDataSourceBrowser implements DataSourceBrowser {

    private Logger logger = LoggerFactory.getLogger(JdbcDataSourceBrowser.class); 
    /**
     * Folder name whose items and entities get the value 1 instead of 0 in loadFolder and
     * loadTableMetadata.
     */
    private static final String TYPE_VIEW = "VIEW";
    /**
     * Column labels of the standard DatabaseMetaData result sets read below; TABLE_SCHEM is the
     * JDBC spelling used by getSchemas.
     */
    private static final String COLUMN_TABLENAME = "TABLE_NAME";
    private static final String COLUMN_COLUMNNAME = "COLUMN_NAME";
    private static final String COLUMN_COLUMNSIZE = "COLUMN_SIZE";
    private static final String COLUMN_NULLABLE = "NULLABLE";
    private static final String COLUMN_DATATYPE = "DATA_TYPE";
    private static final String TABLE_SCHEMA = "TABLE_SCHEM";
    private static final String TABLE_TYPE = "TABLE_TYPE";
    
    /**
     * Display labels for the raw TABLE_TYPE values from getTableTypes, filled once by the static
     * block and only read afterwards; types missing here are shown under their raw name.
     */
    private static Map<String,String> folderLabels = new HashMap<String,String>();
    
    static {
        folderLabels.put("TABLE", "Tables");
        folderLabels.put("VIEW", "Views");
        folderLabels.put("SYSTEM TABLE", "System Tables");
        folderLabels.put("GLOBAL TEMPORARY", "Global Temporary Tables");
        folderLabels.put("LOCAL TEMPORARY", "Local Temporary Tables");
        folderLabels.put("ALIAS", "Aliases");
        folderLabels.put("SYNONYM", "Synonyms");
    }

    /**
     * Optional: when it is null, loadFolderTables caps a listing at its default of 2000.
     */
    private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigProvider;
    
    /**
     * Dereferenced without a null check by all three public methods, so it must be set before any
     * browse or metadata call.
     */
    private JdbcDataSourceFactory jdbcDataSourceFactory;
    
    /**
     * Looked up by connection name for stored-procedure support; it must be set before a folder
     * list or stored-procedure path is handled.
     */
    private JdbcDriverRuntimeManager jdbcDriverRuntimeManager;

    public void setJdbcDataSourceConfigurationProvider(
            JdbcDataSourceConfigurationProvider configProvider) {
        this.jdbcDataSourceConfigProvider = configProvider;
    }
    
    public void setJdbcDataSourceFactory(JdbcDataSourceFactory jdbcDataSourceFactory) {
        this.jdbcDataSourceFactory = jdbcDataSourceFactory;
    }
    
    public void setJdbcDriverRuntimeManager(JdbcDriverRuntimeManager jdbcDriverRuntimeManager) {
        this.jdbcDriverRuntimeManager = jdbcDriverRuntimeManager;
    }

	/**
	 * Uses access 0, so the STORED_PROCEDURE folder is never listed. The filter matters only at
	 * folder level. Any other parsed level reaches the default branch, and its
	 * IllegalArgumentException is not in the catch list, so it reaches the caller unwrapped.
	 */
	@Override
	public Set<DataSourceItem> browseForRead(
			JdbcDataSourceConnection dataSourceConnection, String path, String filter)
			throws DataSourceRuntimeException {
	      Connection connection = null;
	        
	        try {
	        	
	        	DataSource dataSource = jdbcDataSourceFactory.create(dataSourceConnection);
	            connection = dataSource.getConnection();
	            
	            DatabaseMetaData metaData = connection.getMetaData();
	            // The parser reads the path with the driver's own schema rules and quote string,
	            // so the same path can parse differently on different databases; a
	            // MalformedURLException from it is wrapped below.
	            JdbcDataSourceItemUrlParser urlParser = new JdbcDataSourceItemUrlParser(path, metaData.supportsSchemasInDataManipulation(), metaData.supportsSchemasInProcedureCalls(), metaData.getIdentifierQuoteString());            
	            
	            switch(urlParser.getLevel()) {
		            case JdbcDataSourceItemUrlParser.LEVEL_ROOT: 
		            	return loadSchemas(dataSourceConnection, connection, 0);
		            case JdbcDataSourceItemUrlParser.LEVEL_SCHEMA:
		                return loadFolders(dataSourceConnection, connection, urlParser.getSchema(), 0);
		            case JdbcDataSourceItemUrlParser.LEVEL_FOLDER:
		                return loadFolder(dataSourceConnection, connection, urlParser.getSchema(), urlParser.getFolder(), filter, 0);
		            default: throw new IllegalArgumentException ("Unable to load datasource items [" + dataSourceConnection + " "  + path + " "+ filter);
	            }

	        } catch (MalformedURLException | SQLException | JdbcDataSourceRuntimeException e) {
	        	// Checked failures are logged only at trace level and rethrown wrapped in
	        	// DataSourceRuntimeException.
	        	logger.trace(e.getMessage(), e);
	            throw new DataSourceRuntimeException(e);
	        } finally {
	            // Runs on every return and exception; connection is still null if create or
	            // getConnection failed, which closeQuietly tolerates.
	            DbUtils.closeQuietly(connection);
	        }
	}
	
	/**
	 * Same flow as browseForRead but with access 1, which makes loadFolders offer the
	 * STORED_PROCEDURE folder and loadFolder delegate it to StoredProcedureSupport.
	 */
	@Override
	public Set<DataSourceItem> browseForWrite(
			JdbcDataSourceConnection dataSourceConnection, String path, String filter)
			throws DataSourceRuntimeException {
	      Connection connection = null;
	        
	        try {
		      	DataSource dataSource = jdbcDataSourceFactory.create(dataSourceConnection);
	            connection = dataSource.getConnection();
	            
	            DatabaseMetaData metaData = connection.getMetaData();
	            JdbcDataSourceItemUrlParser urlParser = new JdbcDataSourceItemUrlParser(path, metaData.supportsSchemasInDataManipulation(), metaData.supportsSchemasInProcedureCalls(), metaData.getIdentifierQuoteString());            
	            
	            switch(urlParser.getLevel()) {
		            case JdbcDataSourceItemUrlParser.LEVEL_ROOT: 
		            	return loadSchemas(dataSourceConnection, connection, 1);
		            case JdbcDataSourceItemUrlParser.LEVEL_SCHEMA:
		                return loadFolders(dataSourceConnection, connection, urlParser.getSchema(), 1);
		            case JdbcDataSourceItemUrlParser.LEVEL_FOLDER:
		                return loadFolder(dataSourceConnection, connection, urlParser.getSchema(), urlParser.getFolder(), filter, 1);
		            default: throw new IllegalArgumentException ("Unable to load datasource items [" + dataSourceConnection + " "  + path + " "+ filter);
	            }

	        } catch (MalformedURLException | SQLException | JdbcDataSourceRuntimeException e) {
	        	logger.trace(e.getMessage(), e);
	            throw new DataSourceRuntimeException(e);
	        } finally {
	            DbUtils.closeQuietly(connection);
	        }
	}

    /**
     * The path must name a folder and an entity. A STORED_PROCEDURE folder goes to the driver's
     * StoredProcedureSupport; every other folder is treated as a table type and read through
     * loadTableMetadata. The asserts act only when assertions are enabled.
     */
    @Override
    public DataSourceEntity loadEntityMetadata(
            JdbcDataSourceConnection dataSourceConnection, String path)
            throws DataSourceRuntimeException {
        
        assert dataSourceConnection != null;
        assert path != null;
        
        Connection connection = null;
        
        try {

	    	DataSource dataSource = jdbcDataSourceFactory.create(dataSourceConnection);
            connection = dataSource.getConnection();
            DatabaseMetaData dbm = connection.getMetaData();
            
            JdbcDataSourceItemUrlParser urlParser = new JdbcDataSourceItemUrlParser(path, dbm.supportsSchemasInDataManipulation(), 
                    dbm.supportsSchemasInProcedureCalls(), dbm.getIdentifierQuoteString());
            
            // These IllegalArgumentExceptions are not caught below, so callers get them unwrapped.
            if (urlParser.getFolder() == null) {
                throw new IllegalArgumentException("Invalid entity path. There must be a folder included: " + path);
            }
            
            if (urlParser.getEntity() == null) {
                throw new IllegalArgumentException("Invalid entity path. There must be an entity included: " + path);
            }
            
            // attempt to see if this is handled as a stored procedure
            if (urlParser.getFolder().equals("STORED_PROCEDURE")) {
                
                // Unlike loadFolder, no access check applies here, so stored-procedure metadata
                // can be loaded whatever mode was used to browse.
                StoredProcedureSupport storedProcedureSupport = getStoredProcedureSupport(
                        dataSourceConnection);
                
                if (storedProcedureSupport != null) {
                    // The support object receives the raw path rather than the parsed parts; the
                    // connection opened above is not passed and is still closed in finally.
                    return storedProcedureSupport.loadEntityMetadata(dataSourceConnection, path);
                } else {
                    throw new DataSourceRuntimeException("Stored procedures are not supported for this platform: "
                            + dataSourceConnection);
                }
                
            } else {
                // attempt to see if this is handled as a table or view
                return loadTableMetadata(connection, urlParser);
            }
            
        } catch (MalformedURLException | SQLException | JdbcDataSourceRuntimeException e) {
            // Guarded so the trace call is skipped unless trace logging is on.
            if (logger.isTraceEnabled()) {
                logger.trace(e.getMessage(), e);
            }
            throw new DataSourceRuntimeException(e);
        } finally {
            DbUtils.closeQuietly(connection);
        }        
    }

    /**
     * Accepts every connection without inspecting it.
     */
    @Override
    public boolean accepts(JdbcDataSourceConnection dataSourceConnection)
                    throws DataSourceRuntimeException {
        return true;
    }

    /**
     * Load schemas; falls back to the folders at root level when the database has no schemas.
     */
    private Set<DataSourceItem> loadSchemas(JdbcDataSourceConnection dataSourceConnection,Connection connection, int access) throws SQLException
    {
        // Each schema becomes an item whose URL holds only the schema segment; if the driver
        // reports none, the schema level is skipped and folders are returned instead.
        DatabaseMetaData databaseMetaData = connection.getMetaData();
        // LinkedHashSet keeps the items in the order the driver returns them.
        Set<DataSourceItem> items = new LinkedHashSet<DataSourceItem>();
        ResultSet resultSet = databaseMetaData.getSchemas();
        
        // check if any schemas were found
        boolean foundSchemas = false;
        
        while (resultSet.next()) {
        	
            String schema = resultSet.getString(TABLE_SCHEMA);
            
            String url = JdbcDataSourceItemUrlParser.buildUrl(schema, null, null);
            // 3 is the value this code gives schema items; folders get 4 and tables or views 0 or
            // 1.
            DataSourceItem item = new DataSourceItem(url, schema, 3);
            items.add(item);

            // set flag
            foundSchemas = true;
        }
        
        // close the result set
        DbUtils.closeQuietly(resultSet);
        
        // if no schemas were found - load the folders at root level
        if (!foundSchemas) {
            
            // Folders are built under the schema name "*", so the caller receives folder items
            // (value 4) at the root instead of schema items.
            return loadFolders(dataSourceConnection, connection, "*", access);
        }
        
        return items;

    }
    
    // returns available folders
    // tables, views etc.
    private Set<DataSourceItem> loadFolders(JdbcDataSourceConnection dataSourceConnection, Connection connection, String schemaName, int access) throws SQLException
    {
        // Lists one folder per table type the driver reports, plus an optional STORED_PROCEDURE
        // folder.
        DatabaseMetaData databaseMetaData = connection.getMetaData();
        Set<DataSourceItem> items = new LinkedHashSet<DataSourceItem>();
        ResultSet resultSet = databaseMetaData.getTableTypes();

        while (resultSet.next()) {
        	
            String folderName = resultSet.getString(TABLE_TYPE);
            
            // For example "SYSTEM TABLE" is shown as "System Tables", while a type absent from
            // folderLabels keeps its raw name as the label.
            String folderLabel = folderLabels.get(folderName);
            if (folderLabel == null) {
                folderLabel = folderName;
            }
            
            // The URL keeps the raw type name, not the label, because loadFolder passes it back to
            // getTables as the table-type filter.
            String url = JdbcDataSourceItemUrlParser.buildUrl(schemaName, folderName, null);
            DataSourceItem item = new DataSourceItem(url, folderLabel, 4);
            items.add(item);
            
        }
        DbUtils.closeQuietly(resultSet);
        
        // stored procedures are only offered for write access
        if (supportsStoredProcedures(dataSourceConnection)
                && databaseMetaData.supportsStoredProcedures() && access == 1) {
            
            // Added only when the driver registration flags support, the driver's own metadata
            // agrees, and access is 1; "STORED_PROCEDURE" is the folder name that loadFolder and
            // loadEntityMetadata check for.
            String url = JdbcDataSourceItemUrlParser.buildUrl(schemaName, "STORED_PROCEDURE", null);
            items.add(new DataSourceItem(url, "Stored Procedures", 4));
            
        }
        
        return items;
    }
    
    /**
     * Routes the STORED_PROCEDURE folder to the support class for write access; every other
     * folder, including STORED_PROCEDURE under read access, is listed through getTables as a table
     * type.
     */
    private Set<DataSourceItem> loadFolder(
            JdbcDataSourceConnection dataSourceConnection, Connection connection,
            String schemaName, String folderName, String filter, int access) throws SQLException, DataSourceRuntimeException
    {
        
        // attempt to see if this is a special folder for firing off stored procedures
        if (folderName.equals("STORED_PROCEDURE") && access == 1) {
            
            // Throws rather than returning an empty set when no support class is registered, so
            // the caller sees why the folder cannot be opened.
            StoredProcedureSupport storedProcedureSupport = getStoredProcedureSupport(
                    dataSourceConnection);
            
            if (storedProcedureSupport != null) {
                // Only the schema, folder and filter are passed; the open JDBC connection is not
                // shared with the support object.
                return storedProcedureSupport.browseForWrite(dataSourceConnection, schemaName, folderName, filter);
            } else {
                throw new DataSourceRuntimeException("Stored procedures are not supported for this platform: "
                        + dataSourceConnection);
            }
            
        }
        
        // The item value is 1 for the VIEW folder and 0 for every other type; for example "SYSTEM
        // TABLE" gives 0. This matches entityType in loadTableMetadata.
        int level ;
        
        // otherwise - just load tables and views
        if (folderName.equals(TYPE_VIEW)) {
            level = 1;
            return loadFolderTables(connection, schemaName, folderName, filter, level);
        }
        level = 0;
        return loadFolderTables(connection, schemaName, folderName, filter, level);
    } 
    
    /**
     * Return all the tables in the folder matching the filter
     */
    private Set<DataSourceItem> loadFolderTables(Connection connection, String schemaName, String folderName,
            String filter, int level) throws SQLException, DataSourceRuntimeException
    {
        // Returns one item per matching table, and fails rather than truncating when the row count
        // passes the configured limit.
        DatabaseMetaData databaseMetaData = connection.getMetaData();
        // Null or empty becomes "%", the LIKE wildcard getTables accepts, so every table is
        // listed; any other filter is used as a LIKE pattern, e.g. "CUST%" lists names starting
        // with CUST.
        if (filter == null || filter.equals("")) {
            filter = "%";
        }
        // HashSet, so unlike schemas and folders these items come back in no particular order.
        Set<DataSourceItem> items = new HashSet<DataSourceItem>();
        // A null catalog leaves the catalog out of the search, and the folder name is the only
        // table type requested.
        ResultSet resultSet = databaseMetaData.getTables(null, schemaName, filter, new String[] { folderName });
        
        try {

            int currentItemCount = 0;
            
	        while (resultSet.next()) {
	            
	            String tableName = resultSet.getString(COLUMN_TABLENAME);
	            String url = JdbcDataSourceItemUrlParser.buildUrl(schemaName, folderName, tableName);
	            DataSourceItem item = new DataSourceItem(url, tableName, level);
	            items.add(item);
	            
	            // The limit is read again on every row: the provider's value when present,
	            // otherwise 2000.
	            int maxItemCount = 2000;
	            if (jdbcDataSourceConfigProvider != null) {
	                maxItemCount = jdbcDataSourceConfigProvider.getMaxItems();
	            }
	            
	            // The count is compared before it is incremented. With a limit of 2000, rows 1 to
	            // 2001 see 0 to 2000 and pass, and row 2002 sees 2001 and throws, discarding the
	            // items already collected.
	            if (currentItemCount++ > maxItemCount) {
	                throw new DataSourceRuntimeException("Item count exceeds maximum [" + maxItemCount + "]");
	            }
	        }
	        
        } finally {
            // Closes the result set even when the limit exception is thrown.
            DbUtils.closeQuietly(resultSet);
        }

        return items;
    }
    
    /*
     * This method will load the metadata associated with an SQL data object
     */
    private DataSourceEntity loadTableMetadata(Connection connection,
            JdbcDataSourceItemUrlParser urlParser) throws SQLException,
            DataSourceRuntimeException {
        // Finds the table first by its exact name and then by its upper-cased name. The name that
        // matched is then used to read the primary keys and the columns, which become the
        // JdbcField list.
        DatabaseMetaData databaseMetaData = connection.getMetaData();
        ResultSet resultSet = null;

        try {
            
            int entityType = 0;
            
            if (urlParser.getFolder().equals(TYPE_VIEW)) {
                entityType = 1;
            }

            String entityName = urlParser.getEntity();
            
            resultSet = databaseMetaData.getTables(null, urlParser.getSchema(), 
                    entityName, new String[] { urlParser.getFolder() });

            // check if any table was found
            if (!resultSet.next()) {
                
                DbUtils.closeQuietly(resultSet);
                // The retry covers databases that store unquoted names in upper case, e.g.
                // "customers" becomes "CUSTOMERS". Because entityName is reassigned, the key and
                // column lookups below use the same spelling.
                entityName = entityName.toUpperCase();
                resultSet = databaseMetaData.getTables(null, urlParser.getSchema(), 
                        entityName, new String[] { urlParser.getFolder() });
                
                if (!resultSet.next()) {
                    throw new DataSourceRuntimeException("Unable to load metadata for table ["
                        + urlParser.toString() + "]");
                }
            }

            // name of the entity as found in SQL
            String tableName = resultSet.getString(COLUMN_TABLENAME);

            // TABLE_NAME has already been read, so the entity carries the name as the driver
            // reports it; the result set is closed before the variable is reused.
            DbUtils.closeQuietly(resultSet);

            // get the primary keys into a set - this will be used when processing columns
            resultSet = databaseMetaData.getPrimaryKeys(null, urlParser.getSchema(), entityName);
            // Primary key column names are gathered first, so that each column below can be
            // flagged by a set lookup.
            Set<String> primaryKeys = new HashSet<String>();

            while (resultSet.next()) {
                String primaryKeyColumn = resultSet.getString(COLUMN_COLUMNNAME);
                primaryKeys.add(primaryKeyColumn);
            }

            // create list of fields
            List<JdbcField> fields = new ArrayList<JdbcField>();

            // process columns for the table
            DbUtils.closeQuietly(resultSet);
            // "%" selects every column of the matched table.
            resultSet = databaseMetaData.getColumns(null, urlParser.getSchema(), entityName, "%");

            while (resultSet.next()) {
                JdbcField field = new JdbcField();

                String columnName = resultSet.getString(COLUMN_COLUMNNAME);
                int jdbcTypeVal = resultSet.getInt(COLUMN_DATATYPE);
                
                // JdbcTypeMap turns the java.sql.Types code into a type name; the name
                // "unsupported" marks a field that is listed but flagged as not supported.
                String type = JdbcTypeMap.getInstance().getType(jdbcTypeVal);
                
                field.setType(type);
                field.setName(columnName);
                field.setJdbcName(columnName);
                field.setWidth(resultSet.getInt(COLUMN_COLUMNSIZE));
                field.setPrimaryKey(primaryKeys.contains(columnName));
                // NULLABLE 0 (columnNoNulls) reads as false, so the field is required; 1
                // (columnNullable) reads as true, so it is optional.
                field.setRequired(!resultSet.getBoolean(COLUMN_NULLABLE));
                boolean supportedTypes = !type.equals("unsupported");
                field.setSupported(supportedTypes);
                fields.add(field);
            }

            // Fields keep the order in which getColumns returned them.
            return new DataSourceEntity(tableName, entityType, fields);
            
        } finally {
            // Closes whichever result set is current; the earlier ones were closed explicitly
            // before being replaced.
            DbUtils.closeQuietly(resultSet);
        }

    }
    
    /**
     * Returns null when the connection has no driver registration or the registration names no
     * class. Otherwise it creates a new instance by reflection on every call, which needs a public
     * no-argument constructor. Any failure, including a class that does not implement
     * StoredProcedureSupport, is wrapped in DataSourceRuntimeException.
     */
    private StoredProcedureSupport getStoredProcedureSupport(
            JdbcDataSourceConnection dataSourceConnection)
            throws DataSourceRuntimeException {
        
        // attempt to find stored procedure class to be used with
        // this connection
        JdbcDriverRegistration driverRegistration = jdbcDriverRuntimeManager.getDriverRegistration(dataSourceConnection.getName());
        if (driverRegistration == null) {
            return null;
        }

        String storedProcedureSupportClassName = driverRegistration.getStoredProcedureClassName();
        if (storedProcedureSupportClassName == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No stored procedure support available for datasource connection: " + dataSourceConnection);
            }
            return null;
        }
        
        try {
            return (StoredProcedureSupport) Class.forName(
                    storedProcedureSupportClassName).newInstance();
        } catch (Exception e) {
            throw new DataSourceRuntimeException("Unable to create stored procedure support class", e);
        }

    }
    
    /**
     * False when no driver registration exists for the connection name, so loadFolders then omits
     * the STORED_PROCEDURE folder.
     */
    private boolean supportsStoredProcedures(JdbcDataSourceConnection dataSourceConnection)  {
        JdbcDriverRegistration driverRegistration = jdbcDriverRuntimeManager.getDriverRegistration(dataSourceConnection.getName());
        return driverRegistration != null && driverRegistration.isSupportsStoredProcedures();
                
    }
}
