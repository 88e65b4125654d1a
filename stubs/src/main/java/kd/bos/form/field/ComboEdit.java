/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    /** The field the edit shows. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return getModel().getProperty(key);
    }

    public void setComboItems(List<ComboItem> items) {
        host.Client.record(view, "combo " + key + " items " + items);
    }
}
