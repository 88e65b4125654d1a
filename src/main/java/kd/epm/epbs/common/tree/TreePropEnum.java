package kd.epm.epbs.common.tree;

/**
 * Switches of a tree built from records: several nodes may be checked, the root may be picked, the root
 * is focused first, the root shows.
 */
public enum TreePropEnum {
    TREEVIEW_Multi,
    TREENODE_CanSelectRoot,
    DEFAULT_SELECT_ROOT,
    TREEVIEW_RootVisible
}
