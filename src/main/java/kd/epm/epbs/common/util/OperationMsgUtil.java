package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * The standard messages of operations.
 */
public class OperationMsgUtil {
    public static String getSaveSucTip() {
        return ResManager.loadKDString("保存成功。", "OperationMsgUtil_0", "epm-epbs-common");
    }
}
