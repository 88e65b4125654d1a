package kd.epm.epbs.business.permission.funcPerm;

import kd.epm.epbs.business.permission.admin.AdminContext;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;

/**
 * Permissions of the data-management app.
 */
public class EpdmFuncPermHelper {
    /** Whether the current user administers the data-management app. */
    public static boolean hasEpdmAdminPerm() {
        return !BizAdminHelper.getAdminIds(new AdminContext(BizAdminTypeEnum.EPBS_APPTYPE, AppTypeEnum.EPDM)).isEmpty();
    }
}
