/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** The page loads a record's data into its model. */
public class LoadDataEventArgs extends EventObject {
    private boolean cancel;

    public LoadDataEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
