/*
 * List counterpart of the access-check plugin: it runs the check before opening and stops there
 * when the check cancels, otherwise continuing with the list plugin's default handling.
 */
package kd.epm.epbs.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class CheckAccessListPlugin extends AbstractListPlugin
        implements ICheckAccessFunction {


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        preOpenFormCheckAccess(e);

        if (e.isCancel()) return;

        super.preOpenForm(e);
    }
}
