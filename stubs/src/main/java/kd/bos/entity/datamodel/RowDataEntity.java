/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** A row of an entry with its index. */
public class RowDataEntity {
    private final int rowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
