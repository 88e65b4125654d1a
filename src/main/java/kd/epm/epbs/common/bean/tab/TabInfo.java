package kd.epm.epbs.common.bean.tab;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A tab page built at run time: its key, caption, whether it is the selected one and the data it shows.
 */
public class TabInfo<D> implements Serializable {
    private final String tabKey;
    private final LocaleString name;
    private D data;
    private boolean selected;

    public TabInfo(String tabKey, LocaleString name) {
        this.tabKey = tabKey;
        this.name = name;
    }

    public String getTabKey() {
        return tabKey;
    }

    public LocaleString getName() {
        return name;
    }

    public D getData() {
        return data;
    }

    public void setData(D data) {
        this.data = data;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
