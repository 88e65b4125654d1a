/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row of a DataSet, read by field name. */
public interface Row {
    Object get(String field);

    /** The value as text; a check field reads "1" or "0" (as the member exports compare it). */
    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    default Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }
}
