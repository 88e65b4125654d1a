package kd.epm.epbs.business.permission.admin;

import java.io.Serializable;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;

/**
 * What to look up administrators of: a kind of record (models when none is given) in some apps.
 */
public class AdminContext implements Serializable {
    private final BizAdminTypeEnum adminType;
    private final AppTypeEnum[] apps;

    public AdminContext(BizAdminTypeEnum adminType, AppTypeEnum... apps) {
        this.adminType = adminType == null ? BizAdminTypeEnum.EPBS_MODEL : adminType;
        this.apps = apps;
    }

    public BizAdminTypeEnum getAdminType() {
        return adminType;
    }

    public AppTypeEnum[] getApps() {
        return apps;
    }
}
