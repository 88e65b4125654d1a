/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

import kd.bos.form.IPageCache;

/**
 * The list state a page keeps between requests. In this stand-in a list keeps its state itself, so
 * saving it to the page cache has nothing to add.
 */
public class ListCache {
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void savePageCache() {
    }
}
