/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The values of a report's filter fields when the query starts. */
public class FilterInfo implements Serializable {
    private final DynamicObject values;

    public FilterInfo(DynamicObject values) {
        this.values = values;
    }

    private boolean has(String key) {
        return values != null && values.containsProperty(key);
    }

    public Object getValue(String key) {
        return has(key) ? values.get(key) : null;
    }

    public String getString(String key) {
        return has(key) ? values.getString(key) : null;
    }

    public Date getDate(String key) {
        return has(key) ? values.getDate(key) : null;
    }

    public DynamicObject getDynamicObject(String key) {
        return has(key) ? values.getDynamicObject(key) : null;
    }

    /** The records of a field of several base-data records (those its rows refer to). */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        if (!has(key)) {
            return null;
        }
        DynamicObjectCollection rows = values.getDynamicObjectCollection(key);
        if (rows == null || rows.getDynamicObjectType() == null || rows.getDynamicObjectType().getProperty("fbasedataid") == null) {
            return rows;
        }
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            if (row.getDynamicObject("fbasedataid") != null) {
                records.add(row.getDynamicObject("fbasedataid"));
            }
        }
        return records;
    }
}
