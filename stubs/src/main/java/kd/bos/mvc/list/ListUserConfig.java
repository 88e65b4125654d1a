/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.mvc.list;

/** A user's saved settings of a list; nothing saves them in this stand-in, so there are none. */
public class ListUserConfig {
    private int pageRows;

    public static ListUserConfig retrieve(String billFormId) {
        return null;
    }

    public int getPageRows() {
        return pageRows;
    }
}
