package kd.epm.epbs.business.licence;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.LicenseServiceHelper;

/**
 * Asks the platform's licence service whether an app may open a form, and tells the licence window
 * what to say when an open is refused.
 */
public class LicenceControl {
    public static final String LIC_WINDOW_MSG = "licWindowMsg";

    private final String appId;

    private LicenceControl(String appId) {
        this.appId = appId;
    }

    public static LicenceControl getInstance(String appId) {
        return new LicenceControl(appId);
    }

    public LicenseCheckResult check(String appId, String formId) {
        return LicenseServiceHelper.check(appId == null ? this.appId : appId, formId);
    }

    public static void setCancelFormShowParameter(PreOpenFormEventArgs e, LicenseCheckResult result) {
        setCustomLicWindowMsg(e, result.getMsg());
    }

    public static void setCustomLicWindowMsg(PreOpenFormEventArgs e, String msg) {
        e.getFormShowParameter().setCustomParam(LIC_WINDOW_MSG, msg);
    }
}
