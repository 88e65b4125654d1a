/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/** A tab container built at run time: its pages; createControl gives what the browser gets of it. */
public class TabAp extends ControlAp {
    private final List<TabPageAp> items = new ArrayList<>();

    public List<TabPageAp> getItems() {
        return items;
    }

    /** The tab as the browser gets it: its key and its pages (key and caption). */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", getKey());
        List<String> pages = new ArrayList<>();
        for (TabPageAp page : items) {
            pages.add(page.getKey() + (page.getName() == null ? "" : "(" + page.getName().getLocaleValue() + ")"));
        }
        control.put("items", pages);
        return control;
    }
}
