package kd.epm.epbs.common.util.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * Adds listeners to the controls of a page that has them.
 */
public class EpbsControlUtils {
    public static void addF7SelectListener(IFormView view, BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }
}
