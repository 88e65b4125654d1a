/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list.events;

import java.util.EventObject;

public interface ClearSelectionListener {
    void clearSelection(EventObject e);
}
