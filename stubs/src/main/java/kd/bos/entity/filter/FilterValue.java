/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.filter;

import java.io.Serializable;

/** One value of a filter row. */
public class FilterValue implements Serializable {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
