/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    /** The value of the removed item; null when all were removed. */
    public Object getParam() {
        return param;
    }
}
