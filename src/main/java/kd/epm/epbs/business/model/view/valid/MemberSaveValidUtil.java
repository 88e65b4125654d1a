package kd.epm.epbs.business.model.view.valid;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Checks of a member before it is saved.
 */
public class MemberSaveValidUtil {
    /** Throws (KDBizException) when the number is empty or breaks the number rule of members. */
    public static void checkNumber(String number) {
        if (StringUtils.isBlank(number)) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空。", "MemberSaveValidUtil_0", "epm-epbs-business"));
        }
        if (!NumberRuleUtils.checkNumberV2(number)) {
            throw new KDBizException(NumberRuleUtils.getMessageV2());
        }
    }
}
