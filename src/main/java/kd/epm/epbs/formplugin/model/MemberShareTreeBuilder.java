/*
 * Builds a member tree for one dimension and view from the member tree entity of the dimension's
 * type, ordered by dseq and labeled with number and name. Rows whose reftype is SHARE get a share
 * suffix. A refmember of 0 is stored as null. After the tree is built, each node whose id is
 * outside the user's permitted id set is disabled, so the form plugin skips it when copying.
 */
package kd.epm.epbs.formplugin.model;

import java.util.Collection;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;

public class MemberShareTreeBuilder<T extends DimMemTreeContext> extends SimpleDynamicTreeBuilder<DimMemTreeContext> {

    /**
     * Ids of the members the user may manage in this dimension and view; if this is null, no node
     * is disabled.
     */
    private Collection<String> permIds;

    public MemberShareTreeBuilder(T cxt){
        this._cxt = cxt;
    }

    @Override
    protected void init() {
        DimMemTreeContext cxt = (DimMemTreeContext) _cxt;
        // These fields fill each node's data map, which the form plugin later reads for number,
        // longnumber, level and refmember.
        cxt.setSelectFields("id,number,name,parent,longnumber,level,reftype,refmember");
        cxt.setOrderby("dseq");
        
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(cxt.getModelId());
        // The entity to query comes from the dimension's type in the model cache.
        String memberTreemodel =  epbsModelCache.getDimensionById(cxt.getDimensionId()).getDimType().getMemberTreemodel();
        cxt.setBaseEntityId(memberTreemodel);


        // The dimension, view and permission filter is added on top of any filters the caller set
        // on the context.
        QFilter qFilter = new QFilter("dimension", QCP.equals, cxt.getDimensionId());
        qFilter.and("view", QCP.equals, cxt.getViewId());
        qFilter.and(DimMemManagerPermHelper.getQf2Tree(cxt.getModelId(), cxt.getDimensionId(), cxt.getViewId()));
        cxt.addFilter(qFilter);

        Collection<String> fillNodeFields = cxt.getFillNodeFields();
        fillNodeFields.add("number");
        fillNodeFields.add("name");
        cxt.setFillNodeFields(fillNodeFields);
        cxt.setShowTypeEnum(ShowTypeEnum.NUMNAME);
        // The permitted ids are loaded before super.init so they are ready when
        // createTreeNodeAfter runs.
        permIds = DimMemManagerPermHelper.getStringIds(cxt.getModelId(), cxt.getDimensionId(), cxt.getViewId());

        super.init();
    }


    protected TreeNode newTreeNode(Row row) {
        String reftype = row.getString("reftype");
        String name = TreeBuilderUtils.getShowText(((DynamicTreeContext) _cxt).getShowTypeEnum(), row);

        if(MemberRefTypeEnum.SHARE.getValue().equals(reftype)){
            name = name + String.format(ResManager.loadKDString("（共享）", "MemberShareTreeBuilder_1",
                    "epm-epbs-formplugin"));
        }

        TreeNode treeNode = new TreeNode(row.getString("parent"), row.getString("id"), name);

        Map<String, Object> data = formatTreeNodeDataFieldValue(row);

        // 特殊处理数字类型
        Long refmember = (Long) data.get("refmember");
        if(refmember == 0){
            data.put("refmember", null);
        }
        treeNode.setData(data);
        return treeNode;
    }

    @Override
    protected void createTreeNodeAfter() {
        super.createTreeNodeAfter();

        // Each node whose id is not in permIds is disabled.
        if(root != null && permIds != null){
            TreeBuilderUtils.iterator(root,node -> {
                if(permIds.contains(node.getId())){
                    return false;
                } else {
                    node.setDisabled(true);
                    return true;
                }
            });
        }
    }
}
