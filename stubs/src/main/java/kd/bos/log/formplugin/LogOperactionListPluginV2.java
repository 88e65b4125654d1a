/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.log.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/** The platform's own plug-in of the operation-log list (bos_log_operation); newest entries first. */
public class LogOperactionListPluginV2 extends AbstractListPlugin {
    @Override
    public void setFilter(kd.bos.form.events.SetFilterEvent e) {
        e.setOrderBy("opdate desc");
    }
}
