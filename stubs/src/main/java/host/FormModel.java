/* Host stand-in plumbing: the data model of a page, over one record of the page's entity type. */
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

/** A value set outside beginInit/endInit fires propertyChanged on the page's plug-ins. */
public class FormModel extends kd.bos.entity.datamodel.AbstractFormDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private int init;
    private boolean changed;

    public FormModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    /** The page's record; a record loaded with its entity's type takes the page's (which plug-ins may have extended). */
    public void setDataEntity(DynamicObject data) {
        if (data.getDataEntityType() != type) {
            DynamicObject typed = new DynamicObject(type);
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp) {
                    typed.getDynamicObjectCollection(p.getName()).addAll(data.getDynamicObjectCollection(p.getName()));
                } else if (type.getProperty(p.getName()) != null) {
                    typed.set(p.getName(), data.get(p.getName()));
                }
            }
            data = typed;
        }
        this.data = data;
    }

    private EntryProp entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        // a base-data field's id read as <field>_id
        String ref = name.toLowerCase().endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && (((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name) != null || ref != null
                    && type.getProperty(ref) == null && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(ref) instanceof kd.bos.entity.property.BasedataProp)) {
                return (EntryProp) p;
            }
        }
        return null;
    }

    private IDataEntityProperty property(String name) {
        EntryProp e = entryOf(name);
        return e == null ? type.getProperty(name) : e.getDynamicCollectionItemPropertyType().getProperty(name);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, currentRow(name));
    }

    /** A field of an entry without a row given is the field of the entry's current row. */
    private int currentRow(String name) {
        EntryProp e = entryOf(name);
        return e == null ? 0 : Math.max(0, getEntryCurrentRowIndex(e.getName()));
    }

    @Override
    public Object getValue(String name, int row) {
        EntryProp e = entryOf(name);
        if (e == null) {
            return data.get(name);
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(e.getName());
        return row < rows.size() ? rows.get(row).get(name) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, currentRow(name));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        IDataEntityProperty p = property(name);
        if (p == null) {
            throw new IllegalArgumentException("no field " + name + " in " + type.getName());
        }
        EntryProp e = entryOf(name);
        DynamicObject target = e == null ? data : data.getDynamicObjectCollection(e.getName()).get(row);
        Object old = target.get(name);
        target.set(name, value);
        if (old instanceof MulBasedataDynamicObjectCollection && target.get(name) != old) {
            // a field of several base-data records keeps its rows' collection: one held by a plug-in gets the new rows
            MulBasedataDynamicObjectCollection rows = (MulBasedataDynamicObjectCollection) old;
            DynamicObjectCollection was = EntryProp.newRows(rows.getDynamicObjectType(), null);
            was.addAll(rows);
            old = was;
            rows.clear();
            rows.addAll(target.getDynamicObjectCollection(name));
            target.set(name, rows);
        }
        changed = true;
        // only a change of value is heard
        if (init == 0 && !same(old, target.get(name))) {
            PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(target, e == null ? 0 : row, old, target.get(name))});
            for (IFormPlugin plugin : view.plugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return java.util.Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof kd.bos.dataentity.entity.ILocaleString && b instanceof kd.bos.dataentity.entity.ILocaleString) {
            return java.util.Objects.equals(((kd.bos.dataentity.entity.ILocaleString) a).getLocaleValue(), ((kd.bos.dataentity.entity.ILocaleString) b).getLocaleValue());
        }
        return java.util.Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry flag is ignored here: the one record, with its entries, is returned either
     * way, whereas the platform's model uses the flag to decide whether entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject added = getEntryEntity(entryKey).addNew();
        renumber(entryKey);
        changed = true;
        int row = getEntryRowCount(entryKey) - 1;
        if (init == 0 && type.getProperty(entryKey) instanceof EntryProp) {
            // the plug-ins hear of the row added (afterAddRow)
            kd.bos.entity.datamodel.events.AfterAddRowEventArgs args = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                    (EntryProp) type.getProperty(entryKey), new kd.bos.entity.datamodel.RowDataEntity[]{new kd.bos.entity.datamodel.RowDataEntity(row, added)});
            for (IFormPlugin plugin : view.plugins()) {
                plugin.afterAddRow(args);
            }
        }
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int afterRow, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            getEntryEntity(entryKey).add(afterRow + 1 + i, new DynamicObject(getEntryEntity(entryKey).getDynamicObjectType()));
            rows[i] = afterRow + 1 + i;
        }
        renumber(entryKey);
        changed = true;
        return rows;
    }

    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        // no row there (no current row: -1) gives none
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /**
     * Rows are removed without beforeDeleteRow or afterDeleteRow reaching the plug-ins, which the
     * platform's model fires when entry rows are deleted.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            getEntryEntity(entryKey).remove(sorted[i]);
        }
        renumber(entryKey);
        changed = true;
    }

    /** Entry rows are numbered 1, 2, ... in their order (seq). */
    private void renumber(String entryKey) {
        int seq = 0;
        for (DynamicObject row : getEntryEntity(entryKey)) {
            row.set("seq", ++seq);
        }
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return property(name);
    }

    /**
     * As with deleteEntryRows, no delete-row events reach the plug-ins in this stub.
     */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        renumber(entryKey);
        changed = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
        // with its rows gone, the entry's grid has no rows selected
        if (view != null && view.getControl(entryKey) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) view.getControl(entryKey)).clearEntryState();
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        changed = false;
    }

    /**
     * This stub has an empty body and writes nothing to a page cache, whereas the platform's model
     * stores the page's data there so later requests can read it.
     */
    @Override
    public void updateCache() {
    }
}
