package kd.epm.epbs.common.util;

import kd.bos.form.IFormView;

/**
 * Writing page fields that may not be on every page that shares a plug-in.
 */
public class CommonServiceHelper {
    public static void setModelValue(IFormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /** Sets the field only when the page has it. */
    public static void setModelValue2Check(IFormView view, String key, Object value) {
        if (view.getModel().getDataEntityType().getProperty(key) != null) {
            view.getModel().setValue(key, value);
        }
    }
}
