/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** The browser asks a progress bar how far its work is. */
public class ProgressEvent extends EventObject {
    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
