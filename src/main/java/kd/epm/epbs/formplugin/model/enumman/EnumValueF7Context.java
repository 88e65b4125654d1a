/*
 * Carries the model id and the enum item id alongside the tree-list F7 settings, so that
 * EnumValueTreeBuilder can load the enum item for its root node.
 */
package kd.epm.epbs.formplugin.model.enumman;

import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

public class EnumValueF7Context extends TreeListF7Context {

    private long modeId;
    private long enumItemId;

    public EnumValueF7Context(String baseEntityId, String billFormId, long modeId, long enumItemId) {
        super(baseEntityId, billFormId);
        this.modeId = modeId;
        this.enumItemId = enumItemId;
    }

    public long getModeId() {
        return modeId;
    }

    public long getEnumItemId() {
        return enumItemId;
    }
}
