/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

import java.io.Serializable;

/** Size of a page opened as a dialog. */
public class StyleCss implements Serializable {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }
}
