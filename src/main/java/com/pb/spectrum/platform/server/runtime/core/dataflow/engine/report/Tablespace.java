package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report;

import com.g1.dcg.message.DataRow;
import com.pb.spectrum.platform.server.common.data.DataMapUtil;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

/**
 * Handles the data reporting logic for a single tablespace.
 * 
 */
public class Tablespace {
	public static final String JOB_ID = "JOB_ID";
	public static final String TABLESPACE_ID = "TABLESPACE_ID";

	private static final Log log = LogFactory.getLog(Tablespace.class);

	private String tablespaceId;
	private String jobId;
	private DataSource dataSource;
	private Connection connection;

	private boolean hasFailed = false;
	private Set<String> tablesRequiredByReports = new HashSet<String>();

	// Each tablespace gets a copy of the merged data schema.
	private DataSchema dataSchema;
	private Platform platform;

	/**
	 * Constructor, initializes instance variables.
	 * A subsequent call to {@link #initialize(String)} is needed to initialize
	 *  the storage engine.
	 * 
	 * @param tablespaceId
	 * @param dataSource
	 * @see #initialize(String)
	 */
	public Tablespace(String tablespaceId, DataSource dataSource) {
		this.tablespaceId = tablespaceId;
		this.dataSource = dataSource;
	}

	/**
	 * Adds tables required by reports to use in storing data.
	 * These table names will be used when running this tablespace.
	 * 
	 * @param tablenames
	 */
	public void addTablenames(Collection<String> tablenames) {
		tablesRequiredByReports.addAll(tablenames);
	}

	/**
	 * Add the tables to be populated to the known Data Schema.
	 * 
	 * @param newSchema
	 */
	public void addSchema(DataSchema newSchema) {
		DataSchema schema = new DataSchema(newSchema);
		dataSchema = (dataSchema == null) ? schema : dataSchema.merge(schema);
	}

	/**
	 * Initializes the reporting function for this job and separate tablespace.
	 * 
	 * @param jobId the ID of the job being executed.
	 * @throws ReportRuntimeException
	 */
	public void initialize(String jobId) throws ReportRuntimeException {
		try {
			this.jobId = jobId;
			platform = PlatformFactory.createNewPlatformInstance(dataSource);
			connection = dataSource.getConnection();
			if (platform == null) {
				throw new IllegalArgumentException("Unsupported DB Type '"
					+ connection.getMetaData().getDatabaseProductName()
					+ "', supported types are '"
					+ Arrays.asList(PlatformFactory.getSupportedPlatforms())
					+ "'");
			}

			platform.setDelimitedIdentifierModeOn(true);

		} catch (SQLException e) {
			throw new ReportRuntimeException(e);
		}
	}

	/**
	 * Store inserted data to the table with the specified name.
	 * 
	 * @param tablename
	 * @param data
	 * @throws ReportRuntimeException
	 */
	public void storeData(String tablename, DataRow data) throws ReportRuntimeException {
		if (hasFailed()) {
			return;
		}

		storeData(tablename, DataMapUtil.create(data));
	}


	/**
	 * Store inserted data to the table with the specified name.
	 * 
	 * @param tableName
	 * @param data
	 * @throws ReportRuntimeException
	 */
	@SuppressWarnings("unchecked")
	public void storeData(String tableName, Map data) throws ReportRuntimeException {
		if (hasFailed()) {
			return;
		}

		try {
			Map newData = new HashMap(data); // copy the map so the caller's map is not modified.

			newData.put(JOB_ID, jobId);
			newData.put(TABLESPACE_ID, tablespaceId);

			DynaBean bean = dataSchema.getDatabase().createDynaBeanFor(tableName, false);
			platform.insert(connection, dataSchema.getDatabase(), fillDynaBean(tableName, bean, newData));

			connection.commit();
		} catch (SQLException e) {
			try {
				connection.rollback();
			} catch (SQLException e1) {
				log.error("Exception while rolling back transaction", e1);
			}
			throw new ReportRuntimeException(e);
		}
	}

	/**
	 * Do any final deletion of data, etc needed for reporting.
	 * 
	 * @throws ReportRuntimeException
	 */
	public void cleanup() throws ReportRuntimeException {
		PreparedStatement preparedStatement = null;
		try {
			for (String tableName : tablesRequiredByReports) {
				String sql = "DELETE FROM \""+tableName+"\" WHERE "
						+"JOB_ID = ? AND TABLESPACE_ID = ?";
				preparedStatement = connection.prepareStatement(sql);
				preparedStatement.setString(1, jobId);
				preparedStatement.setString(2, tablespaceId);
				preparedStatement.executeUpdate();

			}

			connection.commit();

		} catch (SQLException e) {
			throw new ReportRuntimeException(e);

		} finally {
			DbUtils.closeQuietly(preparedStatement);
			DbUtils.closeQuietly(connection);
		}
	}

	/**
	 * Provides access to the data source.
	 * 
	 * @return
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Checks whether the table represented by the specified name is active.
	 * 
	 * @param tableName
	 * @return
	 */
	public boolean isTableActive(String tableName) {
		return !hasFailed() && tablesRequiredByReports.contains(tableName.intern());
	}

	/**
	 * Checks whether errors have occured within this tablespace.
	 * @return
	 */
	public boolean hasFailed() {
		return hasFailed;
	}

	/**
	 * Informs the tablespace that an error has occured.
	 * Instructs the tablespace not to continue storing data.
	 */
	public void fail() {
		hasFailed = true;
	}

	/**
	 * Fill the passed in dynaBean with the passed in data.
	 * 
	 * @param tableName
	 * @param bean
	 * @param data
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private DynaBean fillDynaBean(String tableName, DynaBean bean, Map data) {
		Table table = dataSchema.getDatabase().findTable(tableName);
		if (table == null) {
			throw new IllegalArgumentException("No table '"+tableName+"' found in Database model.");
		}
		Column[] columns = table.getColumns();
		for (int i=0; columns != null && i<columns.length; i++) {
			bean.set(columns[i].getName(), data.get(columns[i].getName()));
		}
		return bean;
	}
}
