/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);
}
