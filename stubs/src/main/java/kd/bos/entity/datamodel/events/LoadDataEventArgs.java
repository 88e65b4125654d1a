/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** The page loads a record's data into its model. */
public class LoadDataEventArgs extends EventObject {
    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
