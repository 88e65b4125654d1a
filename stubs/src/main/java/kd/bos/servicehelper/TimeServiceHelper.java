/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper;

import java.util.Date;

/** The server's clock. */
public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
