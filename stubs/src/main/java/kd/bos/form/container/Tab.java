/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container: the user selects a page of it. */
public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener l) {
        listeners.add(l);
    }

    /** The page shown: the last one selected or activated, else the first. */
    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /** The user selects a tab page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(e));
    }

    /** The pages of the tab, in order (the metadata's "tabs" lists them). */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        com.alibaba.fastjson.JSONObject tabs = ((kd.bos.mvc.form.FormView) view).getMeta().json.getJSONObject("tabs");
        for (Object page : tabs == null || tabs.getJSONArray(key) == null ? new com.alibaba.fastjson.JSONArray() : tabs.getJSONArray(key)) {
            Control c = new Control();
            c.setKey(page.toString());
            items.add(c);
        }
        return items;
    }
}
