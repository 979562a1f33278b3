package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcField;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps data types from JDBC to platform dcf types.
 */
public class JdbcTypeMap {

    static final String TYPE_UNSUPPORTED = "unsupported";

    // Type code reported for Oracle NVARCHAR2 columns; mapped to string.
    private static final int ORACLE_NVARCHAR2 = 1111;

    /**
     * Mapping of java.sql.Types codes to platform type names.
     */
    private Map<Integer, String> sqlToPlatformTypeMap = new HashMap<>();

    private static JdbcTypeMap instance = new JdbcTypeMap();

    /**
     * Adds lookup values for JDBC data types relative to platform dcf types.
     */
    private JdbcTypeMap() {
        sqlToPlatformTypeMap.put(java.sql.Types.CHAR, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.VARCHAR, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.LONGVARCHAR, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.NCHAR, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.NVARCHAR, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.CLOB, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.TINYINT, "integer");
        sqlToPlatformTypeMap.put(java.sql.Types.SMALLINT, "integer");
        sqlToPlatformTypeMap.put(java.sql.Types.INTEGER, "integer");
        sqlToPlatformTypeMap.put(java.sql.Types.BIGINT, "long");
        sqlToPlatformTypeMap.put(java.sql.Types.REAL, "float");
        sqlToPlatformTypeMap.put(java.sql.Types.DECIMAL, "bigdecimal");
        sqlToPlatformTypeMap.put(java.sql.Types.DOUBLE, "double");
        sqlToPlatformTypeMap.put(java.sql.Types.FLOAT, "double");
        sqlToPlatformTypeMap.put(java.sql.Types.NUMERIC, "double");
        sqlToPlatformTypeMap.put(java.sql.Types.BIT, "boolean");
        sqlToPlatformTypeMap.put(java.sql.Types.BOOLEAN, "boolean");
        sqlToPlatformTypeMap.put(java.sql.Types.DATE, JdbcField.TYPE_DATE);
        sqlToPlatformTypeMap.put(java.sql.Types.TIME, JdbcField.TYPE_TIME);
        sqlToPlatformTypeMap.put(java.sql.Types.TIMESTAMP, JdbcField.TYPE_DATETIME);
        sqlToPlatformTypeMap.put(ORACLE_NVARCHAR2, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.VARBINARY, "bytearray");
    }

    /**
     * Returns the corresponding platform type for a given JDBC data type.
     *
     * @param jdbcType
     *            A JDBC data type.
     * @return A platform dcf type as a string.
     */
    public String getType(int jdbcType) {

        String type = sqlToPlatformTypeMap.get(jdbcType);

        return (type != null) ? type : TYPE_UNSUPPORTED;
    }

    /**
     * Gets the JDBC type map instance.
     *
     * @return The JDBC type map.
     */
    public static JdbcTypeMap getInstance() {
        return instance;
    }
}
