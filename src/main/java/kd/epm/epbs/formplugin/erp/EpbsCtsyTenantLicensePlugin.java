/*
 * List plugin whose class body is empty, so it adds nothing to the shared base list plugin.
 */
package kd.epm.epbs.formplugin.erp;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class EpbsCtsyTenantLicensePlugin extends AbstractBaseListPlugin {
	
}
