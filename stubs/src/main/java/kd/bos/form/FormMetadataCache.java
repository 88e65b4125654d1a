/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

import host.Meta;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        Meta meta = Meta.get(formId);
        return meta == null ? null : new FormConfig(meta.map("permItems"));
    }

    public static FormConfig getListFormConfig(String billFormId) {
        Meta meta = Meta.get(billFormId);
        if (meta == null) {
            return null;
        }
        FormConfig config = new FormConfig(meta.list().map("permItems"));
        if (meta.json.getString("f7ListFormId") != null) {
            config.setF7ListFormId(meta.json.getString("f7ListFormId"));
        }
        return config;
    }
}
