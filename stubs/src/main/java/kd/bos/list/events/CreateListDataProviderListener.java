/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

/** Gives a list the provider of its rows. */
public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
