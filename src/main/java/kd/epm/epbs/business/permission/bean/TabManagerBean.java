package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.permission.data.AuthSetRowBean;

/**
 * A tab of a data role's assignments on one node of its tree: the authorization row (group) it assigns by,
 * its kind, the business set the row belongs to, and the rows assigned. Loaded tells that its rows were
 * made ready for the grid once.
 */
public class TabManagerBean implements Serializable {
    private final String name;
    private final long groupId;
    private final byte authType;
    private final long bizId;
    private final AuthSetRowBean authSetRowBean;
    private List<TabRowBean> tabRowBeans = new ArrayList<>();
    private boolean loaded;

    public TabManagerBean(String name, long groupId, byte authType, long bizId, AuthSetRowBean authSetRowBean) {
        this.name = name;
        this.groupId = groupId;
        this.authType = authType;
        this.bizId = bizId;
        this.authSetRowBean = authSetRowBean;
    }

    /** The key of the tab page of this group. */
    public String getTabKey() {
        return "authgroup" + groupId;
    }

    public String getName() {
        return name;
    }

    public long getGroupId() {
        return groupId;
    }

    public byte getAuthType() {
        return authType;
    }

    public long getBizId() {
        return bizId;
    }

    public AuthSetRowBean getAuthSetRowBean() {
        return authSetRowBean;
    }

    public List<TabRowBean> getTabRowBeans() {
        return tabRowBeans;
    }

    public void setTabRowBeans(List<TabRowBean> tabRowBeans) {
        this.tabRowBeans = tabRowBeans;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
