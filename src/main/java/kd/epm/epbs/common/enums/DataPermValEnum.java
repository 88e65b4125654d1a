package kd.epm.epbs.common.enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Permissions a data role gives on members: each a bit of the value kept with an assignment. The
 * lower-cased names are the check-box columns of the assignment grid.
 */
public enum DataPermValEnum {
    READ(1),
    WRITE(2),
    NOT_PERM(4),
    GIVE(8),
    EXCEPT(16),
    MANAGE(32);

    private final int val;

    DataPermValEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    /** The permissions whose bits are set in the value. */
    public static Collection<DataPermValEnum> hasPerm(int permVal) {
        List<DataPermValEnum> list = new ArrayList<>();
        for (DataPermValEnum value : values()) {
            if ((permVal & value.val) != 0) {
                list.add(value);
            }
        }
        return list;
    }
}
