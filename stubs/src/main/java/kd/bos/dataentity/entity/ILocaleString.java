/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    String getDefaultItem();

    String getItem(String lang);

    void setLocaleValue(String value);

    /** Whether no language has a text. */
    boolean isEmpty();
}
