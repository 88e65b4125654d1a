/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

/** A page of a tab built at run time. */
public class TabPageAp extends ControlAp {
    private LocaleString name;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
