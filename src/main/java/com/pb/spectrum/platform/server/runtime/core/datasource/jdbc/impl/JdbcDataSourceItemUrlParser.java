/*
 * Splits a slash-delimited data source item path into optional schema, folder and entity parts
 * plus a depth level, and renders the parsed item as a SQL identifier. The constructor stores the
 * JDBC capability flags and quote string, then parses at once, so the getters return what parse
 * set. buildUrl goes the other way, writing "*" for absent leading parts so that parse turns them
 * back into null. toString classifies the item by its folder name and uses that class to decide
 * whether to prefix the schema.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import java.net.MalformedURLException;
import java.util.StringTokenizer;

public class JdbcDataSourceItemUrlParser {

    public static final String DELIMITER = "/";
    /**
     * Marks an absent part; parse maps it, and any blank token, to null.
     */
    public static final String EMPTY_DELIMITER = "*";
    
    public static final int LEVEL_ROOT = 0;
    public static final int LEVEL_SCHEMA = 1;
    public static final int LEVEL_FOLDER = 2;
    public static final int LEVEL_ENTITY = 3;
    
    private String url;
    private boolean supportsSchemasInDataManipulation;
    private boolean supportsSchemasInProcedureCalls;
    /**
     * Kept unless the constructor receives a non-null quote string.
     */
    private String identifierQuote = "\"";
    
    private String schema;
    private String folder;
    private String entity;
    /**
     * Number of path parts read; it stays at LEVEL_ROOT for a url without a leading slash or for
     * "/" alone.
     */
    private int level;
    
    /**
     * Parses an incoming jdbc data source item url into parts
     * @param url
     *          example url <code>/*&#x002f;TABLE&#x002f;tablename</code>
     * @param tableNameQuoteString
     *          identifier quote; the default double quote is kept when null
     * @throws MalformedURLException
     *          if the url has more than three parts
     */
    public JdbcDataSourceItemUrlParser(String url, boolean supportsSchemasInDataManipulation, boolean supportsSchemasInProcedureCalls,
            String tableNameQuoteString) throws MalformedURLException {
        this.url = url;
        this.supportsSchemasInDataManipulation = supportsSchemasInDataManipulation;
        this.supportsSchemasInProcedureCalls = supportsSchemasInProcedureCalls;
        this.identifierQuote = tableNameQuoteString != null ? tableNameQuoteString : this.identifierQuote;
        parse();
    }

    private void parse() throws MalformedURLException {

        // The url must be non-null. A url without a leading slash becomes the entity as a whole,
        // even if it contains slashes later on.
        if (!url.startsWith(JdbcDataSourceItemUrlParser.DELIMITER)) {
            
            // if the url doesn't begin with the slash, then it is an entity
            schema = null;
            folder = null;
            entity = url;
            return;
        }
        
        // split the url into parts
        StringTokenizer st  = new StringTokenizer(url, "/", false);
        
        level = JdbcDataSourceItemUrlParser.LEVEL_ROOT;
        String nextToken = null;
        while (st.hasMoreTokens()) {

            // increase level
            level ++;
            
            switch (level) {
            case LEVEL_SCHEMA:
                nextToken = st.nextToken();
                if (nextToken.equals(EMPTY_DELIMITER) || nextToken.trim().equals("")) {
                    nextToken = null;
                }
                schema = nextToken;
                break;
            case LEVEL_FOLDER:
                nextToken = st.nextToken();
                if (nextToken.equals(EMPTY_DELIMITER) || nextToken.trim().equals("")) {
                    nextToken = null;
                }
                folder = nextToken;
                break;
            case LEVEL_ENTITY:
                nextToken = st.nextToken();
                if (nextToken.equals(EMPTY_DELIMITER) || nextToken.trim().equals("")) {
                    nextToken = null;
                }
                entity = nextToken;
                break;
            default:
                throw new MalformedURLException("Invalid data source item url [" + url + "]");
            }
        }
    }
    
    public String getSchema() {
        return schema;
    }
    
    public String getFolder() {
        return folder;
    }
    
    public String getEntity() {
        return entity;
    }
    
    public int getLevel() {
        return level;
    }
    
    /**
     * Creates a URL using the delimiter
     */
    public static String buildUrl(String schema, String folder, String entity) {
    	
    	StringBuffer buff = new StringBuffer();
    	if (schema != null || folder != null || entity != null) {
    		buff.append(DELIMITER);
    		buff.append(schema != null ? schema : EMPTY_DELIMITER);
    	}
    	if (folder != null || entity != null) {
    		buff.append(DELIMITER);
    		buff.append(folder != null ? folder : EMPTY_DELIMITER);
    	}
    	if (entity != null) {
    		buff.append(DELIMITER);
    		buff.append(entity);
    	}
    	return buff.toString();
    }
    
    public boolean isTable() {
        // Any folder other than "VIEW" or "STORED_PROCEDURE", including null, counts as a table.
        return !isView() && !isStoredProcedure();
    }
    
    public boolean isView() {
        if (folder == null) {
            return false;
        }
        return folder.equals("VIEW");
    }
    
    public boolean isStoredProcedure() {
        if (folder == null) {
            return false;
        }
        
        return folder.equals("STORED_PROCEDURE");
    }
    
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        
        // check if schemas are supported - if so, append schema
        if (schema != null && (
                (isTable() && supportsSchemasInDataManipulation) 
                || (isView() && supportsSchemasInDataManipulation)
                || (isStoredProcedure() && supportsSchemasInProcedureCalls)
                )
        ) {
            buff.append(schema);
            buff.append(".");
        }

        // handle table name that might include dots
        buff.append(identifierQuote);
        buff.append(entity);
        buff.append(identifierQuote);        
        return buff.toString();
    }

}
