package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.common.cache.model.epdm.EpdmModelBean;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * Helpers of data roles: the first-level tabs of their assignment forms (one per kind of authorization),
 * the nodes of their trees (data "treeId#entityNumber": the stored tree row, 0 before it is saved, and the
 * entity of the record the node stands for) and the rows of their assignment grids.
 */
public class DataRoleUtils {
    private static final String TAB_DIM = "tab_dimension";
    private static final String TAB_BIZ = "tab_business";
    private static final String TAB_ADMIN = "tab_mange";
    private static final String TAB_REF_MODEL = "tab_refmodel";

    /** The kind of authorization of a first-level tab; null for another tab. */
    public static AuthTypeEnum getAuthType(String tabKey) {
        return firstLevelTab2AuthTypeEnum(tabKey);
    }

    public static String authTypeEnum2FirstLevelTab(AuthTypeEnum authType) {
        switch (authType) {
            case DIM:
                return TAB_DIM;
            case BIZ:
                return TAB_BIZ;
            case ADMIN:
                return TAB_ADMIN;
            default:
                return TAB_REF_MODEL;
        }
    }

    public static AuthTypeEnum firstLevelTab2AuthTypeEnum(String tabKey) {
        for (AuthTypeEnum type : AuthTypeEnum.values()) {
            if (authTypeEnum2FirstLevelTab(type).equals(tabKey)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A row of the assignment grid as the tab keeps it: a member for each part of the tab's authorization
     * row (columns number_dim, name_dim, range_dim, view_dim, info_dim of its index), the permissions checked
     * and the row's id. rowNo (from 1) names the row in an error.
     */
    public static TabRowBean transfer2TabRowBean(TabManagerBean tab, DynamicObject row, int rowNo) {
        TabRowBean bean = new TabRowBean();
        int dims = tab.getAuthSetRowBean().getDetails().size();
        for (int i = 0; i < dims; i++) {
            PermDimMemberBean member;
            try {
                member = PermDimMemberBean.fromInfoDim(row.getString("info_dim" + i));
            } catch (NumberFormatException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%d行成员数据有误。", "DataRoleUtils_0", "epm-epbs-business"), rowNo));
            }
            member.setDimnumber(row.getString("number_dim" + i));
            member.setName(row.getString("name_dim" + i));
            member.setScope(row.getString("range_dim" + i));
            member.setViewName(row.getString("view_dim" + i));
            bean.getPermMemberBeanList().add(member);
        }
        int permVal = 0;
        for (DataPermValEnum value : DataPermValEnum.values()) {
            if (row.getBoolean(value.name().toLowerCase(Locale.ENGLISH))) {
                permVal |= value.getVal();
            }
        }
        bean.setPermVal(permVal);
        bean.setPkId(row.getLong("id"));
        return bean;
    }

    /** A new tab assigning by the row (group) of the authorization sets of the kind the node's model goes by. */
    public static TabManagerBean createTabManagerBean(AuthTypeEnum authType, long modelId, String appNum, long leftBizModelId, long groupId) {
        for (TabManagerBean tab : processAuthBizBean(AuthSetUtils.queryAuthSets(authType, modelId, appNum, 2, null), leftBizModelId)) {
            if (tab.getGroupId() == groupId) {
                tab.setLoaded(true);
                return tab;
            }
        }
        throw new KDBizException(ResManager.loadKDString("授权设置已不存在，请刷新后重试。", "DataRoleUtils_1", "epm-epbs-business"));
    }

    /** A tab for each row of the authorization sets, named by the set and the row's parts ("组织+科目"). */
    public static List<TabManagerBean> processAuthBizBean(List<AuthBizBean> beans, long leftBizModelId) {
        List<TabManagerBean> tabs = new ArrayList<>();
        if (beans == null) {
            return tabs;
        }
        for (AuthBizBean bean : beans) {
            for (AuthSetRowBean row : bean.getDatas().values()) {
                String parts = row.getDetails().stream().map(AuthSetDetailBean::getName).filter(n -> n != null && !n.isEmpty())
                        .collect(Collectors.joining("+"));
                tabs.add(new TabManagerBean(parts.isEmpty() ? bean.getName() : bean.getName() + "-" + parts, row.getGroupId(),
                        bean.getAuthType(), bean.getAuthbiz(), row));
            }
        }
        return tabs;
    }

    /** The focused node of the tree kept for the control; null when there is none. */
    public static TreeNode getFocusTreeNode(TreeView treeView) {
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        String id = treeView.getTreeState().getFocusNodeId();
        return root == null || id == null ? null : root.getTreeNode(id);
    }

    /** The stored tree row (p1, "0" before it is saved) and the entity (p2) of a node. */
    public static Pair<String, String> genTreeNodeData(TreeNode node) {
        String data = node.getData() == null ? "" : node.getData().toString();
        int sharp = data.indexOf('#');
        return sharp < 0 ? Pair.onePair("0", data) : Pair.onePair(data.substring(0, sharp), data.substring(sharp + 1));
    }

    /** The data of a node: its stored tree row and its entity. */
    public static String genTreeNodeData(long treeId, String entityNumber) {
        return treeId + "#" + entityNumber;
    }

    /** The model a node belongs to: the nearest node of a model (epbs_model) from the node up; 0 when none. */
    public static long getEpbsModelId(TreeNode root, TreeNode focus) {
        TreeNode node = focus;
        while (node != null) {
            if (node.getData() != null && "epbs_model".equals(genTreeNodeData(node).p2)) {
                return IDUtils.toLong(node.getId());
            }
            node = node.getParentid() == null ? null : root.getTreeNode(node.getParentid());
            if (node == root) {
                break;
            }
        }
        return 0L;
    }

    /** The app whose authorization sets a node's model goes by: the model's own, the data-management app's for its models, else the indicator app's. */
    public static String getAppNum(long modelId) {
        if (modelId == EpdmModelBean.EPDM_MODEL_ID) {
            return AppTypeEnum.EPDM.getAppNum();
        }
        AppTypeEnum app = modelId == 0L ? null : kd.epm.epbs.common.util.ModelUtil.getAppType(modelId);
        return app == null ? AppTypeEnum.EPML.getAppNum() : app.getAppNum();
    }
}
