/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A field of an entity. The kind (text, multilang, integer, long, decimal, boolean, date, datetime, combo,
 * basedata) decides the default value, how a set value is converted and how it is kept in its column.
 */
public class FieldProp extends DynamicSimpleProperty {
    protected String kind;
    protected String alias;
    protected LocaleString displayName;
    protected Object defValue;
    protected boolean mustInput;

    public FieldProp() {
    }

    public FieldProp(String name, String kind) {
        super(name);
        this.kind = kind;
        this.alias = "f" + name;
    }

    public String getKind() {
        return kind;
    }

    /** Column in the store. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isDbIgnore() {
        return alias == null || alias.isEmpty();
    }

    @Override
    public Object getDefaultValue() {
        if (defValue != null) {
            return convert(defValue);
        }
        switch (kind) {
            case "text":
            case "combo":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "multilang":
                return new OrmLocaleValue();
            default:
                return null;
        }
    }

    @Override
    public Object convert(Object v) {
        if (v == null) {
            return "multilang".equals(kind) ? new OrmLocaleValue() : getDefaultValue();
        }
        switch (kind) {
            case "text":
            case "combo":
                return v.toString();
            case "integer":
                return v instanceof Number ? ((Number) v).intValue() : v.toString().trim().isEmpty() ? 0 : Integer.parseInt(v.toString().trim());
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "multilang":
                if (v instanceof OrmLocaleValue) {
                    return v;
                }
                OrmLocaleValue lv = new OrmLocaleValue();
                if (v instanceof LocaleString) {
                    lv.putAll((LocaleString) v);
                } else {
                    lv.setLocaleValue(v.toString());
                }
                return lv;
            case "date":
            case "datetime":
                return v instanceof Date ? v : v.toString().trim().isEmpty() ? null : parseDate(v.toString().trim());
            default:
                return v;
        }
    }

    private static Date parseDate(String s) {
        return s.length() <= 10 ? java.sql.Date.valueOf(s) : Timestamp.valueOf(s.replace('T', ' '));
    }

    /** SQL type of the column. */
    public String getSqlType() {
        switch (kind) {
            case "integer":
                return "INT";
            case "long":
            case "basedata":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(28,10)";
            case "boolean":
                return "CHAR(1)";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "multilang":
            case "text":
                return "VARCHAR";
            default:
                return "VARCHAR";
        }
    }

    /** Value written to the column. */
    public Object toDb(Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "boolean":
                return Boolean.TRUE.equals(convert(v)) ? "1" : "0";
            case "multilang":
                return ((LocaleString) convert(v)).getLocaleValue();
            case "date":
            case "datetime":
                return new Timestamp(((Date) v).getTime());
            default:
                return v;
        }
    }

    /** Value read from the column. */
    public Object fromDb(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        return convert(v);
    }

    /** A property kept only on the page, not in the store. */
    public void setDbIgnore(boolean dbIgnore) {
        if (dbIgnore) {
            alias = "";
        }
    }
}
