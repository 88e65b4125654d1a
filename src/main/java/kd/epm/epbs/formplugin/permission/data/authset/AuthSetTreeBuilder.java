/*
 * Builds the nodes of the authorization-setting tree as a map from parent id to children, with the
 * root hidden and the first child clicked. Admin rights are looked up with an OR filter over every
 * app number in the given map. An expanded, disabled "model" group lists the epbs_model records
 * the user administers. EPDM and EPML nodes follow when their app is in the map and the admin
 * check passes. Each node's type holds the app number the left-tree plugin uses to name the form
 * it opens.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.business.permission.data.AuthTypeBizBean;
import kd.epm.epbs.business.permission.data.DataRoleDynamicTreeBuilder;
import kd.epm.epbs.common.CommonConstant;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.QFBuilder;

public class AuthSetTreeBuilder extends NoParentDynamicTreeBuilder<DynamicTreeContext> {

    /**
     * Its keys build the admin filter and decide which app nodes may appear.
     */
    Map<String,List<AuthTypeBizBean>> appNum2AuthTypeMap;


    /**
     * @param appNum2AuthTypeMap 应用编码与授权业务的映射
     */
    public AuthSetTreeBuilder( Map<String, List<AuthTypeBizBean>> appNum2AuthTypeMap) {
        super(new DynamicTreeContext("epbs_model"));
        this.appNum2AuthTypeMap = appNum2AuthTypeMap;
    }

    /**
     * 查询树节点，子类可以重写
     *
     * @return
     */
    @Override
    protected Map<String, List<TreeNode>> queryTreeNode() {
        // The first child is marked to be clicked so the page opens with a selection.
        _cxt.setClickFirstChild(true);
        ((DynamicTreeContext)_cxt).addTreeBooleanProp(false,
                 TreePropEnum.TREEVIEW_RootVisible               );

        // The LinkedHashMap keeps insertion order, so top-level nodes appear as model group, then
        // EPDM, then EPML.
        Map<String,List<TreeNode>> map = new LinkedHashMap<>(16);
        // "appnums" is a comma-wrapped list, so for app number "epdm" a row with ",epbs,epdm,"
        // matches; one such like-condition per app number is ORed together.
        QFilter qFilter = QFBuilder.iterator2AllOr(appNum2AuthTypeMap.keySet(),e-> new QFilter("appnums","like","%,"+e+",%"));

        // 管理员查询
        Map<String, Collection<Object>> adminType2Ids = BizAdminHelper.getAdminType2Ids(qFilter);
        // 当前用户存在 body 管理权限的数据体
        Collection<Object> modelids = adminType2Ids.get(BizAdminTypeEnum.EPBS_MODEL.getValue());

        //体系模型，有权限的模型下边体系模型为子树, 目前只根据权限来组装模型对象数据
        if( CollectionUtils.isNotEmpty(modelids)){
            TreeNode modelNode = new TreeNode(getRoot().getId(), "model",
                    CommonConstant.getModelTitleName());
            modelNode.setExpend(true);
            // The group is disabled so it only heads its model children and cannot be clicked.
            modelNode.setDisabled(true);
            // Only models whose ids the user administers are read, newest modification first, with
            // shownumber returned as "number".
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData","epbs_model"
                    ,"id,shownumber as number,name,srcappnum",new QFilter("id","in",modelids).toArray(),"modifytime desc")) {
                ds.forEach(e->{
                TreeNode treeNode = newTreeNode(e);
                treeNode.setParentid(modelNode.getId());
                treeNode.setData("epbs_model");
                // srcappnum becomes the node type and so picks the "_authset_inh" form opened for
                // this model.
                treeNode.setType(e.getString("srcappnum"));
                modelNode.addChild(treeNode);
            });
            }
            // A group with no matching model rows is left out of the tree.
            if(CollectionUtils.isNotEmpty(modelNode.getChildren())){
                map.computeIfAbsent(getRoot().getId(),k->new ArrayList<>(2)).add(modelNode);
            }
        }

        // 展示epdm treeNode
        if(appNum2AuthTypeMap.containsKey(AppTypeEnum.EPDM.getAppNum()) && !EpdmDataModelCacheHelper.get().getDataModelCateMap().isEmpty()
                && DataRoleDynamicTreeBuilder.checkAppAdmin(adminType2Ids,AppTypeEnum.EPDM)){
            // The EPDM node needs a non-empty category map in the EPDM cache and passes the admin
            // check; it uses a fixed id and parent "0" while being filed under the root's id.
            TreeNode treeNode = new TreeNode( "0","2002574111513845493",EpdmDataModelCacheHelper.get().getModel().getNameString());
            treeNode.setData(AppTypeEnum.EPDM.getAppNum());
            treeNode.setType(AppTypeEnum.EPDM.getAppNum());
            map.computeIfAbsent(getRoot().getId(),k->new ArrayList<>(2)).add(treeNode);
        }

        // 查询epml treeNode
        if(appNum2AuthTypeMap.containsKey(AppTypeEnum.EPML.getAppNum()) && DataRoleDynamicTreeBuilder.checkAppAdmin(adminType2Ids,AppTypeEnum.EPML)){
            TreeNode treeNode = new TreeNode( "0",DataRoleDynamicTreeBuilder.EPML_TREE_ROOT_ID +"",AppTypeEnum.EPML.getDesc());
            treeNode.setData(AppTypeEnum.EPML.getAppNum());
            treeNode.setType(AppTypeEnum.EPML.getAppNum());
            // The EPML node starts expanded so its check scenarios show at once.
            treeNode.setIsOpened(true);

            map.computeIfAbsent(getRoot().getId(),k->new ArrayList<>(2)).add(treeNode);

            String formId = "epml_checkscenario";
            // Every epml_checkscenario row becomes a child, with no filter and no sort order.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData2",formId
                    ,"id,number,name",null,null)) {
                ds.forEach(e->{
                TreeNode ctreeNode = newTreeNode(e);
                ctreeNode.setParentid(treeNode.getId());
                ctreeNode.setData(formId);
                ctreeNode.setType(AppTypeEnum.EPML.getAppNum());
                treeNode.addChild(ctreeNode);
            });
            }
        }


        // The parent-keyed map is passed to TreeBuilderUtils.recursionTree with this builder
        // before it is returned.
        TreeBuilderUtils.recursionTree(map,this);
        return map;
    }


}
