/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.portal.util;

/** Looks up what metadata the installation has. */
public class MetaDataUtil {
    /** Whether a form or entity of this number exists. */
    public boolean checkNumber(String number) {
        return host.Meta.get(number) != null;
    }
}
