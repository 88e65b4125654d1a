/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

/** Two panels side by side; one may be hidden. */
public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        host.Client.record(view, (hide ? "hide " : "show ") + key + " " + direction + " panel");
    }

    public void setSubContainerMinWidth(int width) {
    }
}
