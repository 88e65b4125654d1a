/*
 * Form plugin for the period view that adds nothing to its base class.
 */
package kd.epm.epbs.formplugin.model;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class PeriodViewFormPlugin extends AbstractBaseFormPlugin {
}
