/*
 * Helpers for data-permission roles. They open the role picker and the role-to-member form, and
 * check whether the current user administers everything a role's permission trees touch. They also
 * turn selected business models, data models or check scenarios into tree nodes grouped by parent
 * id. The picker filter and the admin check both read the user's admin rights from
 * BizAdminHelper.getAdminType2Ids. They then query epbs_dataperm_tree rows by entitynumber:
 * epbs_model rows are matched against the admin model ids, and epdm/epml rows count only when the
 * user is not admin of that app.
 */
package kd.epm.epbs.formplugin.permission.data.f7;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7SelectVO;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.business.permission.data.DataRoleDynamicTreeBuilder;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCateBean;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.epbs.formplugin.treelist.TreeListSelectedF7Helper;

/**
 * @description: 数据权限角色F7Helper
 */
public class DataRoleF7Helper {


    /**
     * Action id put on the picker's close callback, so the calling plugin's close handler can tell
     * this picker's result apart from others.
     */
    public static final String DATAROLE_CLOSEID = "datarolef7";

    /**
     * 打开数据权限角色F7选择页面
     * @param formPlugin
     * @param pkIds 已经选中的roleIds
     * @param isMuilt 是否多选
     */
    public static void openSelectDataRoleF7Page(AbstractFormPlugin formPlugin,Object[] pkIds,boolean isMuilt){
        // Groups come from the role-group entity and rows from the role entity, and only id, name
        // and number are read for each role.
        TreeListF7Context context = new TreeListF7Context("epbs_dataperm_rolegroup", "epbs_dataperm_role");
        context.setSelectFields("id,name,number");
        context.setTreeBuilderClazz(NoParentDynamicTreeBuilder.class.getName());
        context.setQueryAllChilds(true);
        // Everything in this callback runs on the show parameter built for the
        // epbs_dataperm_rolef7 form, and the form is shown only from inside it.
        TreeListSelectedF7Helper.createListShowParameter("epbs_dataperm_rolef7",context,showParameter -> {
            showParameter.setCloseCallBack(new CloseCallBack(formPlugin,DATAROLE_CLOSEID));
            showParameter.setMultiSelect(isMuilt);
            // Preselection is set only for a non-empty array, so null and empty both open with
            // nothing selected.
            if(pkIds!=null && pkIds.length>0){
                showParameter.setSelectedRows(pkIds);
            }
            //过滤掉空间、模型和应用无管理权限的角色
            showParameter.getListFilterParameter().getQFilters().add(getDataPermRoleF7QFilter());
            formPlugin.getView().showForm(showParameter);
        });
    }


    /**
     * Roles shown in the picker must be of type "0" and must not appear in any permission-tree row
     * the user lacks admin rights over.
     */
    public static QFilter getDataPermRoleF7QFilter(){
        QFilter qf = new QFilter("id","not in",getNoPermDataRoleIds());
        qf.and("type","=", "0");
        return qf;
    }

    /**
     * Returns the distinct role ids of epbs_dataperm_tree rows that fall outside the user's admin
     * scope, as a set so duplicate rows collapse.
     */
    public static Collection<Long> getNoPermDataRoleIds(){
        // A missing key falls back to an empty collection, so a user with no model or app admin
        // rights still gets a filter and not a null.
        Map<String, Collection<Object>> adminType2Ids = BizAdminHelper.getAdminType2Ids(null);
        Collection<Object> adminModelIds = adminType2Ids.getOrDefault(BizAdminTypeEnum.EPBS_MODEL.getValue(), Collections.emptySet());
        // This part matches epbs_model rows whose model is not one the user administers.
        QFilter qf = new QFilter("model","not in",adminModelIds);
        qf.and("entitynumber","=","epbs_model");

        Collection<Object> bizAdminAppNum = adminType2Ids.getOrDefault(BizAdminTypeEnum.EPBS_APPTYPE.getValue(), Collections.emptyList());
        // Each app clause is OR-ed in only when the user is not admin of that app, so an EPDM and
        // EPML admin is filtered on models alone.
        if(!bizAdminAppNum.contains(AppTypeEnum.EPDM.getAppNum())){
            qf.or(getEpdmDataPerm2Qfilter());
        }
        if(!bizAdminAppNum.contains(AppTypeEnum.EPML.getAppNum())){
            qf.or(getEpmlDataPerm2Qfilter());
        }
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_dataperm_tree", "id,role_id", qf.toArray());
        return dys.stream().map(e -> e.getLong("role_id")).collect(Collectors.toSet());
    }

    public static QFilter getEpdmDataPerm2Qfilter(){
        // Matches rows whose entitynumber starts with "epdm" and whose type is not "2".
        return new QFilter("entitynumber", "like", "epdm%").and("type","!=", "2");
    }

    public static QFilter getEpmlDataPerm2Qfilter(){
        // Same shape as the EPDM clause, for entitynumber values starting with "epml".
        return new QFilter("entitynumber", "like", "epml%").and("type","!=", "2");
    }

    /**
     * 校验角色是无管理权,返回提示信息
     */
    public static Optional<String> checkRoleUseNoPerms(Collection<Long> roleIds){
        // Returns the first message found, or empty when every tree row of the given roles is
        // within the user's admin scope.
        Map<String, Collection<Object>> adminType2Ids = BizAdminHelper.getAdminType2Ids(null);
        // A user with no admin rights of any kind is refused at once, before any query.
        if(MapUtils.isEmpty(adminType2Ids)){
            return Optional.of(ResManager.loadKDString("角色无管理权，无操作权限。", "DataRoleF7Helper_2",
                    "epm-epbs-formplugin"));
        }
        // Rows of type epbs_model are always fetched; EPDM or EPML rows are fetched only for apps
        // the user does not administer.
        QFilter qf = new QFilter("entitynumber","=","epbs_model");
        Collection<Object> bizAdminAppNum = adminType2Ids.getOrDefault(BizAdminTypeEnum.EPBS_APPTYPE.getValue(), Collections.emptyList());
        if(!bizAdminAppNum.contains(AppTypeEnum.EPDM.getAppNum())){
            qf.or(getEpdmDataPerm2Qfilter());
        }
        if(!bizAdminAppNum.contains(AppTypeEnum.EPML.getAppNum())){
            qf.or(getEpmlDataPerm2Qfilter());
        }

        Collection<Object> adminModelIds = adminType2Ids.getOrDefault(BizAdminTypeEnum.EPBS_MODEL.getValue(), Collections.emptySet());
        QFilter qFilter = new QFilter("role","in",roleIds).and(qf);
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_dataperm_tree", "id,model,role_id,entitynumber", qFilter.toArray());
        Map<Long, DynamicObject> checkDataperms = new HashMap<>(16);
        // Returns on the first epbs_model row whose model the user does not administer, so the
        // message names that model alone and depends on query row order.
        for (DynamicObject dy : dys) {
            if( "epbs_model".equals(dy.getString("entitynumber"))){
                //体系无管理权
                if (!adminModelIds.contains(dy.getLong("model"))) {
                    // Looks up the name of that one model by id and joins the results with commas
                    // to fill the %s in the message.
                    String msg = (String)QueryServiceHelper.query("epbs_model", "name", new QFilter("id", "=", dy.getLong("model")).toArray())
                            .stream().map(e -> e.getString("name")).collect(Collectors.joining(","));
                    return Optional.of(ResManager.loadKDString("角色存在体系“%s”无管理权，无操作权限。", "DataRoleF7Helper_1",
                            "epm-epbs-formplugin",msg));
                }
            } else{
                // Non-model rows are kept by tree id for the assignment check below; epbs_model
                // rows the user does administer are simply passed over.
                checkDataperms.put(dy.getLong("id"),dy);
            }
        }
        if(MapUtils.isNotEmpty(checkDataperms)){
            //业务应用,业务模型无管理权
            QFilter qFilter1 = new QFilter("permtree","in",checkDataperms.keySet());
            // Each assignment row is mapped back to its tree row and grouped by model; any
            // assignment on such a tree row gives the app message.
            Map<Long, List<Long>> collect = (Map<Long, List<Long>>) QueryServiceHelper.query("epbs_dataperm_assign", "permtree_id", qFilter1.toArray())
                    .stream().map(e -> checkDataperms.get(e.getLong("permtree_id")))
                    .collect(Collectors.groupingBy(dy -> dy.getLong("model"),
                            Collectors.mapping(e -> e.getLong("role_id"), Collectors.toList())));
            if(!collect.isEmpty()){
                return Optional.of(ResManager.loadKDString("角色无应用的管理权，无操作权限。",
                        "DataRoleF7Helper_3","epm-epbs-formplugin"));
            }
        }
        return Optional.empty();
    }

    /**
     * 是否角色是无管理权,返回提示信息
     */
    public static Optional<String> checkRoleUseNoPerm(long roleId){
        // Wraps the single id in a set and reuses the batch check.
        return checkRoleUseNoPerms(Collections.singleton(roleId));
    }


    /**
     * 校验角色是否有管理权
     */
    public static boolean checkRoleUsePerm(long roleId, IFormView view){
        // Returns true only when no message came back; otherwise the message is shown on the given
        // view first.
        Optional<String> optional = checkRoleUseNoPerm(roleId);
        if(optional.isPresent()){
            view.showErrorNotification(optional.get());
        }
        return !optional.isPresent();
    }


    /**
     * 打开数据角色分配成员界面
     */
    public static void openAssignUserForm(boolean isGroup, String itemKey, Long dataRoleId, AbstractFormPlugin plugin){
        // The member form opens only after the admin check passes; on failure the user sees just
        // the error notification.
        if(checkRoleUsePerm(dataRoleId, plugin.getView())){
            FormShowParameter formShowParameter = new FormShowParameter();
            // Opens in a new main tab using the current form's app id.
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, plugin.getView(), plugin.getView().getFormShowParameter().getAppId());
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setFormId("epbs_dataperm_role2user");
            formShowParameter.setHasRight(true);
            formShowParameter.setCustomParam("isGroup", isGroup);
            formShowParameter.setCustomParam("datarole", dataRoleId);
            // itemKey becomes the close-callback action id, so the caller's close handler can tell
            // which control opened the form.
            formShowParameter.setCloseCallBack(new CloseCallBack(plugin, itemKey));
            plugin.getView().showForm(formShowParameter);
        }
    }


    /**
     * Builds a parent-id-to-children map from the selected business models, with each top-level
     * node under parent "0", and then runs one tree pass over the whole map.
     */
    public static Map<String,List<TreeNode>> getTreeNode(List<BizModelF7SelectVO> res) {
        Map<String,List<TreeNode>> map = new HashMap<>();
        if(CollectionUtils.isNotEmpty(res)){
            BizModelF7SelectVO p = null;
            for (BizModelF7SelectVO re : res) {
                recursionTree(re,map);
            }
            TreeBuilderUtils.recursionTree(map,new DataRoleDynamicTreeBuilder(null));
        }
        return map;
    }


    public static Map<String,List<TreeNode>> getTreeNode2Epdm(ListSelectedRowCollection res) {
        Map<String,List<TreeNode>> map = new HashMap<>();
        Map<Long, EpdmDataModelCateBean> dataModelCateMap = EpdmDataModelCacheHelper.get().getDataModelCateMap();
        // Only data models whose ids were selected in the list are loaded; each becomes a leaf
        // under its catalog id.
        for (DynamicObject dy : QueryServiceHelper.query("epdm_datamodel", "id,name,number,catalog",
                new QFilter("id", "in", res.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet())).toArray())) {
            TreeNode treeNode = new TreeNode(dy.getString("catalog"), dy.getString("id"), dy.getString("name"),DataRoleUtils.genTreeNodeData(0L,"epdm_datamodel"));
            //父目录节点尚未生成时，递归生成目录节点
            if(!map.containsKey(treeNode.getParentid())){
                DataRoleDynamicTreeBuilder.iterateGenEpdmTreeNode(dy.getLong("catalog"),dataModelCateMap,map);
            }
            map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>(2)).add(treeNode);
        }
        // Drops any list keyed "#" before the tree pass, so nodes whose parent id is "#" are left
        // out of the map.
        map.remove("#");
        TreeBuilderUtils.recursionTree(map,new DataRoleDynamicTreeBuilder(null));
        return map;
    }

    public static Map<String,List<TreeNode>> getTreeNode2Epml(ListSelectedRowCollection res) {
        Map<String,List<TreeNode>> map = new HashMap<>();
        for (DynamicObject dy : QueryServiceHelper.query("epml_checkscenario", "id,name,number",
                new QFilter("id", "in", res.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet())).toArray())) {
            // Check scenarios have no hierarchy, so each one is put directly under the fixed EPML
            // root id, and no tree pass runs here.
            TreeNode treeNode = new TreeNode(DataRoleDynamicTreeBuilder.EPML_TREE_ROOT_ID+"", dy.getString("id"), dy.getString("name"), DataRoleUtils.genTreeNodeData(0L,"epml_checkscenario"));
            map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>(3)).add(treeNode);
        }
        return map;
    }




    private static void recursionTree(BizModelF7SelectVO re,Map<String,List<TreeNode>> map) {

        // Ancestors are handled first, so a parent's node is in the map before its child is added.
        // For a chain A→B→C, A goes under "0", B under A's id, and C under B's id.
        BizModelF7SelectVO parent = re.getParent();
        if(parent!=null){
            recursionTree(parent,map);
        }
        List<TreeNode> treeNodes = map.computeIfAbsent(parent==null?"0":(parent.getDataId()+""), k -> new ArrayList<>(2));
        // Skips a node already listed under the same parent, so an ancestor shared by several
        // selected models is added only once.
        if(treeNodes.stream().noneMatch(e->e.getId().equals(re.getDataId()+""))){
            TreeNode treeNode = new TreeNode(parent==null?"0":(parent.getDataId()+""), re.getDataId()+"", re.getName(),DataRoleUtils.genTreeNodeData(0L,re.getEntryId()));
            // Business-domain nodes are added but disabled.
            if("emr_businessdomain".equals(re.getEntryId())){
                treeNode.setDisabled(true);
            }
            treeNodes.add(treeNode);
        }
    }


}
