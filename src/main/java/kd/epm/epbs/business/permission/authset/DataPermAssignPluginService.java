/*
 * Builds, once per business model, the tab manager kept in the parent page's cache. It first
 * records which kinds of authorization have sets for the node's model and app. Then, for a real
 * tree node, it loads that node's stored assignments and groups them by kind and group. Each group
 * becomes an unloaded tab whose grid rows come from toRow.
 */
package kd.epm.epbs.business.permission.authset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.permission.util.TabManagerHelper;
import kd.epm.epbs.common.enums.AuthTypeEnum;

/**
 * Sets up the assignment tabs of one node of a data role's tree in the role page's cache, the first time
 * the node is shown: the kinds of authorization the node's model has sets of, and a tab for each row
 * (group) of those sets the role has assignments by (epbs_dataperm_assign of the node's tree row).
 */
public class DataPermAssignPluginService {
    private final long leftTreeId;
    private final long modelId;
    private final long leftTreeBizModelId;
    private final IPageCache parentCache;

    public DataPermAssignPluginService(long leftTreeId, long modelId, long leftTreeBizModelId, IPageCache parentCache) {
        this.leftTreeId = leftTreeId;
        this.modelId = modelId;
        this.leftTreeBizModelId = leftTreeBizModelId;
        this.parentCache = parentCache;
    }

    public TabManagerHelper<TabManagerBean> initTabManagerHelper() {
        // The helper is keyed by the business model id in the parent cache. Once it is
        // initialized, later calls return it untouched, so its tabs are neither rebuilt nor added
        // twice.
        TabManagerHelper<TabManagerBean> helper = TabManagerHelper.getInstance(parentCache, String.valueOf(leftTreeBizModelId));
        if (helper.isInitialized()) {
            return helper;
        }
        String appNum = DataRoleUtils.getAppNum(modelId);
        List<Byte> types = new ArrayList<>();
        for (AuthTypeEnum type : AuthTypeEnum.values()) {
            // A kind is kept only if queryAuthSets returns a non-empty result for this model and
            // app. The arguments 2 and null are passed as given.
            if (!AuthSetUtils.queryAuthSets(type, modelId, appNum, 2, null).isEmpty()) {
                types.add(type.getType());
            }
        }
        helper.setAuthTypes(types);
        // With a tree id of 0, the helper gets the kinds but no tabs.
        if (leftTreeId == 0L) {
            return helper;
        }
        Map<String, List<DynamicObject>> byGroup = new LinkedHashMap<>();
        for (DynamicObject assign : BusinessDataServiceHelper.load("epbs_dataperm_assign", "", new QFilter("permtree", "=", leftTreeId).toArray())) {
            // The key joins kind and group, so kind "1" with group 42 gives "1#42". The same group
            // under two kinds therefore makes two tabs. The LinkedHashMap keeps load order.
            byGroup.computeIfAbsent(assign.getString("authtype") + "#" + assign.getLong("group"), k -> new ArrayList<>()).add(assign);
        }
        for (List<DynamicObject> rows : byGroup.values()) {
            // The kind is read from the first row of the group, since every row in it shares that
            // kind. A group whose kind is unknown, or has no sets for the model, gets no tab.
            AuthTypeEnum type = AuthTypeEnum.indexof(Byte.parseByte(rows.get(0).getString("authtype")));
            if (type == null || !types.contains(type.getType())) {
                continue;
            }
            TabManagerBean tab = DataRoleUtils.createTabManagerBean(type, modelId, appNum, leftTreeBizModelId, rows.get(0).getLong("group"));
            // Marks the rows as not yet prepared for the grid.
            tab.setLoaded(false);
            for (DynamicObject assign : rows) {
                tab.getTabRowBeans().add(toRow(assign));
            }
            // The tab goes under the first-level tab of its kind.
            helper.addTab(parentCache, DataRoleUtils.authTypeEnum2FirstLevelTab(type), false, tab);
        }
        return helper;
    }

    /** A stored assignment as a row of the grid. */
    static TabRowBean toRow(DynamicObject assign) {
        // Copies the assignment's id and permission value, then adds one member per entryentity
        // row in order. The stored membernumber goes into dimnumber.
        TabRowBean row = new TabRowBean();
        row.setPkId(assign.getLong("id"));
        row.setPermVal(assign.getInt("permval"));
        for (DynamicObject m : assign.getDynamicObjectCollection("entryentity")) {
            PermDimMemberBean member = new PermDimMemberBean();
            member.setPkId(m.getLong("id"));
            member.setMemberid(m.getString("memberid"));
            member.setDimnumber(m.getString("membernumber"));
            member.setName(m.getString("membername"));
            member.setScope(m.getString("scope"));
            member.setViewId(m.getLong("viewid"));
            member.setViewName(m.getString("viewname"));
            row.getPermMemberBeanList().add(member);
        }
        return row;
    }
}
