/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSelectAllEvent extends EventObject {
    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
