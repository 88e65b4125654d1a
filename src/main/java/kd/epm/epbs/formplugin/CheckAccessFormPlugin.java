/*
 * Runs only the access check before a form opens, and skips the framework's preOpenForm when that
 * check cancels the open.
 */
package kd.epm.epbs.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CheckAccessFormPlugin extends AbstractFormPlugin implements ICheckAccessFunction {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        preOpenFormCheckAccess(e);

        if (e.isCancel()) return;

        super.preOpenForm(e);
    }
}
