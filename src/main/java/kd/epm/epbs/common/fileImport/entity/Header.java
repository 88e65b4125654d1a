package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;

/**
 * A column of an import or export sheet: the field it holds (its key, such as "number" or
 * "property.color") and the caption written in the header row.
 */
public class Header implements Serializable {
    private final String columnNum;
    private final String name;

    public Header(String columnNum, String name) {
        this.columnNum = columnNum;
        this.name = name;
    }

    public String getColumnNum() {
        return columnNum;
    }

    public String getName() {
        return name;
    }
}
