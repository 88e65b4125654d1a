/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

import java.util.Map;

/** What a form's metadata says beyond its fields: here, the permission item guarding each button. */
public class FormConfig {
    private final Map<String, String> permItems;
    private String f7ListFormId = "bos_listf7";

    public FormConfig(Map<String, String> permItems) {
        this.permItems = permItems;
    }

    /** The list form an F7 of the entity opens: the entity's "f7ListFormId", else the shared F7 list. */
    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    /** Button or toolbar item key to permission item id. */
    public Map<String, String> getPermItems() {
        return permItems;
    }
}
