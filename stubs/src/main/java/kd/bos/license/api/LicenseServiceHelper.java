/*
 * Host stand-in for the platform's licence service. It always refuses: no key, setting, date or switch
 * makes it grant a licence.
 */
package kd.bos.license.api;

public class LicenseServiceHelper {
    public static LicenseCheckResult check(String appId, String formId) {
        return new LicenseCheckResult(false, "应用“" + appId + "”未获得许可，无法打开“" + formId + "”。");
    }
}
