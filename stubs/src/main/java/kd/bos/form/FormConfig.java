/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

import java.util.Map;

/** What a form's metadata says beyond its fields: here, the permission item guarding each button. */
public class FormConfig {
    private final Map<String, String> permItems;

    public FormConfig(Map<String, String> permItems) {
        this.permItems = permItems;
    }

    /** Button or toolbar item key to permission item id. */
    public Map<String, String> getPermItems() {
        return permItems;
    }

    private String f7ListFormId = "bos_listf7";

    /** The form a selector list of the entity opens in. */
    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }
}
