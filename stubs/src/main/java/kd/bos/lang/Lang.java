/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    private static Lang current = zh_CN;

    public static Lang get() {
        return current;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static void set(Lang lang) {
        current = lang;
    }
}
