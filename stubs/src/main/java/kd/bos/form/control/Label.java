/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        host.Client.record(view, "label " + key + ": " + text);
    }
}
