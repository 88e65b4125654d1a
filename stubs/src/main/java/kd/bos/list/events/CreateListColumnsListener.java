/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/** Adds or changes the columns of a list before it queries its rows. */
public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
