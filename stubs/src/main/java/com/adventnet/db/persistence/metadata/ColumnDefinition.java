/* Stand-in for the host product's (OpManager persistence) ColumnDefinition: one column of a table as the
   database metadata describes it (JDBC type, generated or not), and the conversion of a value to that type. */
package com.adventnet.db.persistence.metadata;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;

public class ColumnDefinition implements Serializable {
    private final String name;
    private final int sqlType;
    private final String typeName;
    private final UniqueValueGeneration uvg;

    public ColumnDefinition(String name, int sqlType, String typeName, UniqueValueGeneration uvg) {
        this.name = name;
        this.sqlType = sqlType;
        this.typeName = typeName;
        this.uvg = uvg;
    }

    public String getColumnName() {
        return name;
    }

    public String getDataType() {
        return typeName.toUpperCase();
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uvg;
    }

    /** Converts v to the Java type JDBC uses for this column; a value that does not convert is returned as is. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        try {
            if (v instanceof InputStream) {
                return ((InputStream) v).readAllBytes();
            }
            switch (sqlType) {
                case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                    return v instanceof Number ? (Object) ((Number) v).intValue()
                            : v instanceof String ? (Object) Integer.valueOf(((String) v).trim()) : v;
                case Types.BIGINT:
                    return v instanceof Number ? (Object) ((Number) v).longValue()
                            : v instanceof String ? (Object) Long.valueOf(((String) v).trim()) : v;
                case Types.BOOLEAN: case Types.BIT:
                    return v instanceof String ? (Object) ("true".equalsIgnoreCase(((String) v).trim()) || "1".equals(((String) v).trim()))
                            : v instanceof Number ? (Object) (((Number) v).intValue() != 0) : v;
                case Types.DOUBLE: case Types.FLOAT:
                    return v instanceof Number ? (Object) ((Number) v).doubleValue()
                            : v instanceof String ? (Object) Double.valueOf(((String) v).trim()) : v;
                case Types.REAL:
                    return v instanceof Number ? (Object) ((Number) v).floatValue()
                            : v instanceof String ? (Object) Float.valueOf(((String) v).trim()) : v;
                case Types.NUMERIC: case Types.DECIMAL:
                    return v instanceof Number || v instanceof String ? new BigDecimal(v.toString().trim()) : v;
                case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
                    return v instanceof String || v instanceof byte[] ? v : v.toString();
                case Types.TIMESTAMP:
                    return v instanceof Timestamp ? v : v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime())
                            : v instanceof Number ? new Timestamp(((Number) v).longValue())
                            : v instanceof String ? Timestamp.valueOf(((String) v).trim()) : v;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    return v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : v;
                default:
                    return v;
            }
        } catch (Exception e) {
            return v;
        }
    }
}
