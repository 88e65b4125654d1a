/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of the edit plug-ins of base-data forms. */
public class AbstractBasePlugIn extends AbstractFormPlugin {
}
