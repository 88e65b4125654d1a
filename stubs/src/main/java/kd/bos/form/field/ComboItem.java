/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    /** An item, shown (itemVisible) or not; the first text names no image here. */
    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this(caption, value);
        this.itemVisible = itemVisible;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value + "=" + caption + (itemVisible ? "" : " (hidden)");
    }

    private boolean itemVisible = true;

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }
}
