/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.license.api;

import java.io.Serializable;

public class LicenseCheckResult implements Serializable {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
