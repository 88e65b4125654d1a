/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
