/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
