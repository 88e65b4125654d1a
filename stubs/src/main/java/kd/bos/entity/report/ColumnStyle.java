/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.report;

import java.io.Serializable;

/** How a report column's cells look. */
public class ColumnStyle implements Serializable {
    private String textAlign;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
