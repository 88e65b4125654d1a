/*
 * Combines the base form plugin with LeftTreeSearch, declaring no members of its own.
 */
package kd.epm.epbs.formplugin.model;

import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class MemberIcFormPlugin extends AbstractBaseFormPlugin implements LeftTreeSearch {

}
