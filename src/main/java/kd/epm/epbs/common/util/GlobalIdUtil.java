package kd.epm.epbs.common.util;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * Ids unique across the system, e.g. for names of temporary files.
 */
public class GlobalIdUtil {
    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }

    /** A new unique id as text. */
    public static String genStringId() {
        return String.valueOf(DBServiceHelper.genGlobalLongId());
    }
}
