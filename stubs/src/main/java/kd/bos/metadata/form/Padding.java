/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.form;

import java.io.Serializable;

public class Padding implements Serializable {
    private String top;
    private String right;
    private String bottom;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    @Override
    public String toString() {
        return top + " " + right + " " + bottom + " " + left;
    }
}
