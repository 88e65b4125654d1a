/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;

/** A panel of fields built at run time; createControl gives what the browser gets of it. */
public class FieldsetPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public void setGrow(int grow) {
    }

    public List<ControlAp> getItems() {
        return items;
    }

    /** The panel as the browser gets it: its key and its fields (key and caption). */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", getKey());
        List<String> fields = new ArrayList<>();
        for (ControlAp item : items) {
            fields.add(item.getKey() + (item instanceof EntryFieldAp && ((EntryFieldAp) item).getName() != null
                    ? "(" + ((EntryFieldAp) item).getName().getLocaleValue() + ")" : ""));
        }
        control.put("items", fields);
        return control;
    }
}
