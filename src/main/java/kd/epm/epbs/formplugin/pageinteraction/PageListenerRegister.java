package kd.epm.epbs.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which pages listen to which events of which controls, kept in a page cache.
 */
@Deprecated
public class PageListenerRegister implements Serializable {
    private final Map<String, List<String>> listeners = new LinkedHashMap<>();

    /** Page page listens to event of control controlKey. */
    public void registListener(String page, String controlKey, String event) {
        List<String> pages = listeners.computeIfAbsent(controlKey + "#" + event, k -> new ArrayList<>());
        if (!pages.contains(page)) {
            pages.add(page);
        }
    }

    public List<String> getListeners(String controlKey, String event) {
        return listeners.getOrDefault(controlKey + "#" + event, new ArrayList<>());
    }
}
