package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The assignment tabs of one node of a data role's tree, kept in a page cache until the role is saved:
 * under "&lt;node&gt;&lt;first-level tab&gt;" the second-level tabs of that kind of authorization, under
 * "&lt;node&gt;#authtypes" the kinds the node offers.
 */
public class TabManagerHelper<T extends TabManagerBean> {
    private static final String AUTH_TYPES = "#authtypes";

    private final IPageCache cache;
    private final String key;

    private TabManagerHelper(IPageCache cache, String key) {
        this.cache = cache;
        this.key = key;
    }

    /** The tabs of the node of this key, in this cache. */
    public static <T extends TabManagerBean> TabManagerHelper<T> getInstance(IPageCache cache, String key) {
        return new TabManagerHelper<>(cache, key);
    }

    /** Forgets all the node's tabs. */
    public static void remove(IPageCache cache, String nodeId) {
        new ArrayList<>(cache.getAll().keySet()).stream()
                .filter(k -> k.startsWith(nodeId + "tab_") || k.startsWith(nodeId + "#"))
                .forEach(cache::remove);
    }

    /** Whether the node's tabs were set up (its kinds of authorization are known). */
    public boolean isInitialized() {
        return cache.get(key + AUTH_TYPES) != null;
    }

    /** The kinds of authorization (AuthTypeEnum types) the node offers, in order. */
    public List<Byte> getAuthTypes() {
        List<Byte> types = new ArrayList<>();
        String value = cache.get(key + AUTH_TYPES);
        if (StringUtils.isNotEmpty(value)) {
            for (String t : value.split(",")) {
                types.add(Byte.parseByte(t));
            }
        }
        return types;
    }

    public void setAuthTypes(List<Byte> types) {
        List<String> values = new ArrayList<>();
        types.forEach(t -> values.add(String.valueOf(t)));
        cache.put(key + AUTH_TYPES, String.join(",", values));
    }

    /** The second-level tabs under a first-level tab (none yet: an empty manager). */
    public TabManager<TabInfo<T>> getTabManager(IPageCache pageCache, String groupKey) {
        String serial = pageCache.get(key + groupKey);
        return StringUtils.isEmpty(serial) ? new TabManager<>() : ObjectSerialUtil.deSerializedBytes(serial);
    }

    private void save(IPageCache pageCache, String groupKey, TabManager<TabInfo<T>> manager) {
        pageCache.put(key + groupKey, ObjectSerialUtil.toByteSerialized(manager));
    }

    /**
     * Hands the selected tab's data to the function (which reads the grid into it) and keeps the result
     * when it gives true; true when no tab is selected.
     */
    public boolean cacheByTabGroupKey(IPageCache pageCache, String groupKey, Function<T, Boolean> function) {
        TabManager<TabInfo<T>> manager = getTabManager(pageCache, groupKey);
        TabInfo<T> selected = manager.getSelectedTabInfo();
        if (selected == null) {
            return true;
        }
        boolean ok = Boolean.TRUE.equals(function.apply(selected.getData()));
        if (ok) {
            save(pageCache, groupKey, manager);
        }
        return ok;
    }

    /** Selects the selected tab again (or the first), shows it on the tab control and hands its data to the consumer. */
    public void selectTab(IPageCache pageCache, String groupKey, Consumer<T> consumer, Supplier<Tab> tab) {
        TabManager<TabInfo<T>> manager = getTabManager(pageCache, groupKey);
        TabInfo<T> selected = manager.getSelectedTabInfo();
        if (selected == null && !manager.getTabs().isEmpty()) {
            selected = manager.getTabs().get(0);
        }
        if (selected != null) {
            select(pageCache, groupKey, manager, selected, consumer, tab);
        }
    }

    /** Selects the tab of this key, shows it on the tab control and hands its data to the consumer. */
    public void selectTab(IPageCache pageCache, String groupKey, String tabKey, Consumer<T> consumer, Supplier<Tab> tab) {
        TabManager<TabInfo<T>> manager = getTabManager(pageCache, groupKey);
        TabInfo<T> info = manager.getTabInfo(tabKey);
        if (info != null) {
            select(pageCache, groupKey, manager, info, consumer, tab);
        }
    }

    private void select(IPageCache pageCache, String groupKey, TabManager<TabInfo<T>> manager, TabInfo<T> info, Consumer<T> consumer, Supplier<Tab> tab) {
        manager.selectTabInfo(info.getTabKey());
        tab.get().activeTab(info.getTabKey());
        consumer.accept(info.getData());
        // the consumer may have made the data ready for the grid
        save(pageCache, groupKey, manager);
    }

    /** Adds a tab of this data at the end (selected when asked). */
    public void addTab(IPageCache pageCache, String groupKey, boolean select, T data) {
        TabManager<TabInfo<T>> manager = getTabManager(pageCache, groupKey);
        TabInfo<T> info = new TabInfo<>(data.getTabKey(), new LocaleString(data.getName()));
        info.setData(data);
        manager.addTabInfo(info);
        if (select) {
            manager.selectTabInfo(info.getTabKey());
        }
        save(pageCache, groupKey, manager);
    }

    /** Removes the tab of this key. */
    public void clear(IPageCache pageCache, String groupKey, String tabKey) {
        TabManager<TabInfo<T>> manager = getTabManager(pageCache, groupKey);
        manager.releaseByKey(tabKey);
        save(pageCache, groupKey, manager);
    }
}
