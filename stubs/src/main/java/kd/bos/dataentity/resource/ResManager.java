/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.resource;

/** Resource strings: the text given is the text of the only language served; arguments are formatted in. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
