package kd.epm.epbs.common.bean.tab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;

/**
 * The pages of a tab built at run time, in order, at most one of them selected; kept in a page cache
 * between requests.
 */
public class TabManager<T extends TabInfo> implements Serializable {
    /** What a page built at run time gets: no close button (its page removes tabs by a button of its own). */
    public static final Map<String, Object> TAB_CLOSE;

    static {
        Map<String, Object> close = new HashMap<>(2);
        close.put("showClose", false);
        TAB_CLOSE = Collections.unmodifiableMap(close);
    }

    private final List<T> tabs = new ArrayList<>();

    /** Adds a page at the end (a page of the same key is replaced). */
    public void addTabInfo(T tabInfo) {
        releaseByKey(tabInfo.getTabKey());
        tabs.add(tabInfo);
    }

    public List<T> getTabs() {
        return tabs;
    }

    /** The selected page; null when none is. */
    public T getSelectedTabInfo() {
        return tabs.stream().filter(TabInfo::isSelected).findFirst().orElse(null);
    }

    /** The page of this key; null when there is none. */
    public T getTabInfo(String tabKey) {
        return tabs.stream().filter(t -> t.getTabKey().equals(tabKey)).findFirst().orElse(null);
    }

    /** Selects the page of this key, and no other. */
    public void selectTabInfo(String tabKey) {
        tabs.forEach(t -> t.setSelected(t.getTabKey().equals(tabKey)));
    }

    /** Removes the page of this key. */
    public void releaseByKey(String tabKey) {
        tabs.removeIf(t -> t.getTabKey().equals(tabKey));
    }

    /** The tab of this key with the pages, as a page rebuilds its tab control. */
    public TabAp createTabAp(String key) {
        TabAp tabAp = new TabAp();
        tabAp.setKey(key);
        for (T tab : tabs) {
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(tab.getName());
            tabAp.getItems().add(page);
        }
        return tabAp;
    }
}
