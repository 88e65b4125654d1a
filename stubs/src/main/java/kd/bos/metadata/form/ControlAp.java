/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.form;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** Layout metadata of a control made by code. */
public class ControlAp implements Serializable {
    private String key;
    private String textAlign;
    private LocaleString height;
    private int fontSize;
    private Style style;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }
}
