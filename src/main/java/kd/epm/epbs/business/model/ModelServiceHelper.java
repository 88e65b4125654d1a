package kd.epm.epbs.business.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;

/**
 * Rules of models.
 */
public class ModelServiceHelper {
    /**
     * Checks a new model's database (show) number: given, by the number rule, and not used by another
     * model. Returns null when it is fine, else what is wrong.
     */
    public static String checkShowNumber(String showNumber) {
        if (showNumber == null || showNumber.trim().isEmpty()) {
            return ResManager.loadKDString("请填写数据库名称。", "ModelServiceHelper_0", "epm-epbs-business");
        }
        if (!NumberRuleUtils.checkNumberV2(showNumber)) {
            return NumberRuleUtils.getMessageV2();
        }
        if (QueryServiceHelper.exists("epbs_model", new QFilter("shownumber", "=", showNumber).toArray())) {
            return String.format(ResManager.loadKDString("数据库名称“%s”已存在。", "ModelServiceHelper_1", "epm-epbs-business"), showNumber);
        }
        return null;
    }
}
