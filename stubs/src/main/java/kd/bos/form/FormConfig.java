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
}
