/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/** The data behind a page: one record of the page's entity type, with entry rows. */
public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    /** Inserts rows after the row given; gives their indexes. */
    int[] batchInsertEntryRow(String entryKey, int afterRow, int count);

    /** The row of the entry the user is on (-1 when none). */
    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String name);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    boolean isDataChanged();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void createNewData();

    void updateCache();
}
