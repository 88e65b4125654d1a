/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.datamodel;

/** Base of page data models: entry rows can be made in a batch from a TableValueSetter. */
public abstract class AbstractFormDataModel implements IDataModel {
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getRows().size()];
        beginInit();
        try {
            for (int r = 0; r < rows.length; r++) {
                rows[r] = createNewEntryRow(entryKey);
                Object[] values = setter.getRows().get(r);
                for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                    setValue(setter.getFields().get(f), values[f], rows[r]);
                }
            }
        } finally {
            endInit();
        }
        return rows;
    }
}
