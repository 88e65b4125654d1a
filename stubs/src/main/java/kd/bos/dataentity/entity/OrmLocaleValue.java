/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.entity;

/** The value of a multilingual field. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public String getLocaleValue_zh_CN() {
        return get(kd.bos.lang.Lang.zh_CN.toString());
    }

    public String getLocaleValue_zh_TW() {
        return get(kd.bos.lang.Lang.zh_TW.toString());
    }

    public String getLocaleValue_en() {
        return get(kd.bos.lang.Lang.en_US.toString());
    }
}
