/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control.events;

/** A control the user can click. */
public interface ISuportClick {
    void addClickListener(ClickListener listener);
}
