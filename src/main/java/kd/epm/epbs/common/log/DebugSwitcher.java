package kd.epm.epbs.common.log;

import java.io.Serializable;

/**
 * Debug flags kept as a bit mask: flag n is bit value 2^n.
 */
public class DebugSwitcher implements Serializable {
    private final int mask;

    public DebugSwitcher(int mask) {
        this.mask = mask;
    }

    public boolean isDebug_BIZ(int bit) {
        return (mask & bit) != 0;
    }
}
