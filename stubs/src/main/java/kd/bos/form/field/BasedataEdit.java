/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

/** The edit of a base-data field: its F7 opens a list of the referenced entity. */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    /** Whether the F7 was opened by the user's click (not by typing a value). */
    public boolean isF7Click() {
        return true;
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    /** Close callbacks of this class set the field (key#row) to the row the selector returns. */
    public static final String F7_CALLBACK = "host.f7";

    /** The user opens the F7 of the field (on a row of its entry): beforeF7Select, then the selector list. */
    public void f7(int row) {
        kd.bos.dataentity.metadata.IDataEntityProperty field = getModel().getProperty(key);
        // a field of several base-data records refers through the rows of its own
        kd.bos.entity.property.BasedataProp p = (kd.bos.entity.property.BasedataProp) (field instanceof kd.bos.entity.property.EntryProp
                ? ((kd.bos.entity.property.EntryProp) field).getDynamicCollectionItemPropertyType().getProperty("fbasedataid") : field);
        kd.bos.list.ListShowParameter lp = new kd.bos.list.ListShowParameter();
        lp.setBillFormId(p.getBaseEntityId());
        // the selector form the page's metadata names for the field ("f7"), else the plain list selector
        String f7Form = view instanceof kd.bos.mvc.form.FormView ? ((kd.bos.mvc.form.FormView) view).getMeta().map("f7").get(key) : null;
        lp.setFormId(f7Form == null ? "bos_listf7" : f7Form);
        lp.setLookUp(true);
        // a field of several records picks several
        lp.setMultiSelect(field instanceof kd.bos.entity.property.EntryProp);
        lp.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(this, field, row, lp);
        for (BeforeF7SelectListener l : new java.util.ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return;
        }
        lp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        if (lp.getCloseCallBack() == null) {
            // a listener that gave a close callback takes the rows picked itself
            lp.setCloseCallBack(new kd.bos.form.CloseCallBack(F7_CALLBACK, key + "#" + row));
        }
        view.showForm(lp);
    }
}
