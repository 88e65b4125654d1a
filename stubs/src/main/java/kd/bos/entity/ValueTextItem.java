/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity;

import java.io.Serializable;

/** A value with its text, as a selected-items card shows it. */
public class ValueTextItem implements Serializable {
    private String value;
    private String text;

    public ValueTextItem() {
    }

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return value + "=" + text;
    }
}
