/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.resource;

/** Resource strings: the text given is the text of the only language served; arguments are formatted in. */
public class ResManager {
    /** Formats a text with %1, %2, ... placeholders. */
    public static String loadResFormat(String text, String key, String project, Object... args) {
        String s = text;
        for (int i = 0; args != null && i < args.length; i++) {
            s = s.replace("%" + (i + 1) + "$s", String.valueOf(args[i])).replace("%" + (i + 1), String.valueOf(args[i]));
        }
        return s;
    }

    /** The text in every language served (here one). */
    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String project) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
