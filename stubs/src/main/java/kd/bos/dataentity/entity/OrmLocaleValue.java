/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.entity;

/** The value of a multilingual field. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
