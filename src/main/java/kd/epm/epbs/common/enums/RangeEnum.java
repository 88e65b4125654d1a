package kd.epm.epbs.common.enums;

/**
 * The range of members a picked member stands for in a member range: the member alone, its children,
 * its descendants, its leaf descendants, or the descendants down to a given level. The index is the
 * value kept in a range's "scope" (the values the range selector's combo offers).
 */
public enum RangeEnum {
    ONLY(10, new MultiLangEnumBridge("成员", "RangeEnum_10", "epm-epbs-common")),
    CHILDREN(20, new MultiLangEnumBridge("子成员", "RangeEnum_20", "epm-epbs-common")),
    SELF_AND_CHILDREN(30, new MultiLangEnumBridge("成员及子成员", "RangeEnum_30", "epm-epbs-common")),
    DESCENDANTS(40, new MultiLangEnumBridge("所有下级", "RangeEnum_40", "epm-epbs-common")),
    SELF_AND_DESCENDANTS(50, new MultiLangEnumBridge("成员及所有下级", "RangeEnum_50", "epm-epbs-common")),
    LEAF(60, new MultiLangEnumBridge("明细成员", "RangeEnum_60", "epm-epbs-common")),
    /** The descendants down to the range's level, without the member itself. */
    LEVEL_EXCLUDE(170, new MultiLangEnumBridge("指定级次", "RangeEnum_170", "epm-epbs-common")),
    /** The member and its descendants down to the range's level. */
    LEVEL(180, new MultiLangEnumBridge("成员及指定级次", "RangeEnum_180", "epm-epbs-common"));

    private final int index;
    private final MultiLangEnumBridge name;

    RangeEnum(int index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** The range of this scope value; a value no range has counts as the member alone (ONLY). */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return ONLY;
    }
}
