/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

/** The plug-ins of one page, in the order of its metadata. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
