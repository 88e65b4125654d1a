/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.Map;

public class ListSelectedRow implements Serializable {
    private Object primaryKeyValue;
    private int rowKey;
    private String number;
    private String name;
    private Map<String, Object> dataMap;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Data the selector hands back with the row. */
    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
