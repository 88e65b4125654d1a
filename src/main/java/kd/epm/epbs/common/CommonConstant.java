package kd.epm.epbs.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts the suite's pages share.
 */
public class CommonConstant {
    /** The message of a page whose record was deleted meanwhile. */
    public static String getDelMessage() {
        return ResManager.loadKDString("数据已被删除，请刷新后重试。", "CommonConstant_0", "epm-epbs-common");
    }

    /** The title of the models (a tree's group of models, for example). */
    public static String getModelTitleName() {
        return ResManager.loadKDString("体系", "CommonConstant_1", "epm-epbs-common");
    }
}
