/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.form;

import java.io.Serializable;

public class Style implements Serializable {
    private Margin margin;
    private Padding padding;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
}
