/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar that asks its listeners how far the work is while it runs. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener l) {
        listeners.add(l);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
        host.Client.record(view, "progress " + key + " stopped");
    }

    public void setPercent(int percent, String text) {
        host.Client.record(view, "progress " + key + ": " + percent + "% " + text);
    }

    /** The browser polls the bar (while it runs). */
    public void poll() {
        if (running) {
            ProgressEvent e = new ProgressEvent(this);
            new ArrayList<>(listeners).forEach(l -> l.onProgress(e));
        }
    }
}
