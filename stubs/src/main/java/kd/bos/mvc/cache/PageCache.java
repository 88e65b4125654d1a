/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    /**
     * The body is empty here, so pending puts are not written anywhere else; in the platform,
     * saveChanges commits the page cache's changes so a later request sees them.
     */
    @Override
    public void saveChanges() {
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
