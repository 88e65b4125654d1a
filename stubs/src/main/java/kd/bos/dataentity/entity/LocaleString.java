/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

/** Text per language; the current language's text is the locale value. */
public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString, Serializable {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The texts of a map language to text. */
    public static LocaleString fromMap(java.util.Map<String, String> texts) {
        LocaleString s = new LocaleString();
        if (texts != null) {
            s.putAll(texts);
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        String v = get(Lang.get().toString());
        return v != null ? v : getDefaultItem();
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    @Override
    public String getDefaultItem() {
        return get(Lang.defaultLang().toString());
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
