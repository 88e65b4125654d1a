/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** The user clicks the selector of a base-data condition in a filter grid. */
public class FilterGridF7ClickEvent extends EventObject {
    private final String fieldName;

    public FilterGridF7ClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
