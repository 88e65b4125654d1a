/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control.events;

public interface FilterGridF7ClickListener {
    void filterGridF7Click(FilterGridF7ClickEvent e);
}
