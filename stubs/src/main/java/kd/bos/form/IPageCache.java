/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

import java.util.Map;

/** State of one page kept between requests, as text. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    /** Keeps the changes made from another page's request. */
    void saveChanges();

    /** The page whose state this is. */
    String getPageId();
}
