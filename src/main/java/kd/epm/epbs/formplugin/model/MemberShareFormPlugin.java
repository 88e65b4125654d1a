/*
 * Lets a user copy members from a source-view tree (treeleft) as shared members under a node of a
 * target-view tree (treeright), then saves them. On a new form the source view is preset from the
 * viewId parameter and the left tree is built through MemberShareTreeBuilder. Each add runs
 * addNewTarNodes, which checks the selection and copies whole subtrees under the chosen target
 * node. saveData then walks the right tree and keeps the new nodes that sit directly under an
 * existing ordinary member. It turns them into ShareMember records through MemberShareHelper and
 * saves them with the leaf-flag update, cache invalidation and OLAP base update in one
 * TXUtils.requiresNew block. Checking a node in the left tree also checks its descendants, and
 * unchecking one unchecks its ancestors.
 */
package kd.epm.epbs.formplugin.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.member.MemberShareHelper;
import kd.epm.epbs.business.model.member.bean.ShareMember;
import kd.epm.epbs.business.model.view.bean.vo.MemberVO;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.model.importplugin.DimSysImportBasePlugin;

/**
 * Registered as the F7 listener for the view pickers and as the check listener for both trees.
 */
public class MemberShareFormPlugin extends DimSysImportBasePlugin implements BeforeF7SelectListener, TreeNodeCheckListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both trees get the check listener, but treeNodeCheck acts only on events from treeleft.
        TreeView srcTreeView = getView().getControl("treeleft");
        TreeView tarTreeView = getView().getControl("treeright");
        srcTreeView.addTreeNodeCheckListener(this);
        tarTreeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((Control) beforeF7SelectEvent.getSource()).getKey();
        // The parent custom parameter limits both view pickers to non-group views under the same
        // parent, listed by createtime; other F7 fields get no extra filter.
        Long parent = (Long)this.getView().getFormShowParameter().getCustomParam("parent");

        if ("srcview".equals(key) || "tarview".equals(key)) {
            beforeF7SelectEvent.addCustomQFilter(new QFilter("parent","=",parent).and("isgroup","=",false));
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().setOrderBy("createtime");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The source view is set from the viewId parameter before the left tree is built.
        Long viewId = (Long)this.getView().getFormShowParameter().getCustomParam("viewId");
        getModel().setValue("srcview",viewId);
        // 数据视图，默认带入。源视图树加载
        this.initSrcViewTree();
    }

    @Override
    protected void initSrcViewTree() {
        Long dimensionId = (Long)this.getView().getFormShowParameter().getCustomParam("dimensionId");
        // Only members whose reftype is ADDNEW are offered as sources, so rows already marked as
        // shares never appear on the left; the permission filter for the model, dimension and
        // source view is ANDed in.
        QFilter qFilter = new QFilter("reftype", QCP.equals, MemberRefTypeEnum.ADDNEW.getValue());

        qFilter.and(DimMemManagerPermHelper.getQf2Tree(this.getModelId(),dimensionId,getSrcViewId()));

        TreeView srcTreeView = this.getView().getControl("treeleft");
        DimMemTreeContext context = new DimMemTreeContext(this.getModelId(), dimensionId, getSrcViewId());
        context.setqFilters(qFilter.toArray());

        // The left tree allows multi-select, and its root cannot be selected.
        context.addTreeBooleanProp(true, TreePropEnum.TREEVIEW_Multi);
        context.addTreeBooleanProp(false, TreePropEnum.TREENODE_CanSelectRoot);
        new MemberShareTreeBuilder(context).buildTree(srcTreeView);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Flattens the whole right tree into a map keyed by node id, with the root added last; if an
     * id repeats, the later node wins.
     */
    protected Map<String, TreeNode> getTarNodeMap(){
        TreeView tarTree = this.getView().getControl("treeright");
        TreeNode tarRoot = AbstractTreeBuilder.getRootWithCache(tarTree);
        List<TreeNode> allChildNodes = MemberShareTreeBuilder.getAllChildNodes(tarRoot);
        allChildNodes.add(tarRoot);
        return allChildNodes.stream().collect(Collectors.toMap(TreeNode::getId, o -> o, (o1, o2) -> o2, LinkedHashMap::new));
    }

    /**
     * Keeps only new nodes (isNew true) that carry a refmember and whose parent is a real member
     * with no refmember, so only the top node of each copied subtree reaches the helper. Each such
     * node is turned into a MemberVO under a parent MemberVO built from the parent node's data and
     * its cached member.
     */
    protected Collection<MemberVO> getFirstLevelShareNodes(Map<String, TreeNode> tarNodeMap, EpbsMemberCache memberCache) {
        Map<String, MemberVO> shareMemberExcelMap = new LinkedHashMap<>(16);
        for (TreeNode treeNode : tarNodeMap.values()) {
            Map<String, Object> data = (Map<String, Object>) treeNode.getData();
            if (data == null) {
                continue;
            }
            Long refMember = (Long) data.get("refmember");
            // Nodes already in the view have no isNew flag, and the root or plain nodes have no
            // refmember, so both are skipped.
            if (refMember == null || !Objects.equals(data.get("isNew"), true)) {
                continue;
            }
            TreeNode parenNode = tarNodeMap.get(treeNode.getParentid());
            if (parenNode == null){
                continue;
            }

            // A parent with a refmember is itself a copy, so its children are nested inside a
            // copied subtree and are not collected here.
            Map<String,  Object> pData = (Map<String, Object>) parenNode.getData();
            if(pData.get("refmember") != null){
               continue;
            }
            // The parent id must parse as a long, because it is also the member id looked up in
            // the cache.
            long parentId = Long.parseLong(parenNode.getId());
            MemberBean member = memberCache.getMember(parentId);

            if(member == null){
                continue;
            }

            // Rights are checked on the parent member before any share is built under it.
            DimMemManagerPermHelper.check(this.getModelId(),member.getDimensionId(),member.getId());

            MemberVO parent = new MemberVO();
            parent.setId(parentId);
            parent.setLevel((Integer) pData.get("level"));
            parent.setNumber((String) pData.get("number"));
            parent.setLongNumber((String) pData.get("longnumber"));
            parent.setSeq(member.getDseq());
            parent.setViewId(member.getViewId());

            MemberVO memberVO = new MemberVO();
            memberVO.setRefMemberId(refMember);
            memberVO.setNumber((String) data.get("number"));
            // The long number is the parent's long number, "!", then the node's number; for
            // example parent "A!B" and number "C" give "A!B!C". Because the map is keyed by this
            // value, two copies with the same number under one parent collapse into the last one.
            memberVO.setLongNumber(parent.getLongNumber() + "!" + memberVO.getNumber());
            memberVO.setParentId(parent.getId());
            memberVO.setParent(parent);
            memberVO.setParentNumber(parent.getNumber());
            memberVO.setShare(true);
            shareMemberExcelMap.put(memberVO.getLongNumber(), memberVO);
        }
        // The candidates are grouped by parent number, and the helper receives both maps along
        // with the view group id.
        Map<String, List<MemberVO>> parentMemberExcelMap = shareMemberExcelMap.values().stream()
                .collect(Collectors.groupingBy(MemberVO::getParentNumber, LinkedHashMap::new, Collectors.toList()));
        Map<String, MemberVO> firstLevelShareMemberMap = MemberShareHelper.getFirstLevelShareMemberMap(memberCache,
                getViewGpId(),shareMemberExcelMap, parentMemberExcelMap);
        return firstLevelShareMemberMap.values();
    }

    @Override
    protected void saveData() {
        // If the member cache for this dimension is missing, nothing is saved, logged or closed.
        long tarViewId = getTarViewId();
        Long dimensionId = (Long) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(this.getModelId(), dimensionId);
        if(epbsMemberCache == null){
            return;
        }

        Map<String, TreeNode> tarNodeMap = getTarNodeMap();
        Collection<MemberVO> firstLevelShareNodes = getFirstLevelShareNodes(tarNodeMap,epbsMemberCache);
        //获取序号
        Map<Integer,Integer> dseqMap = epbsMemberCache.getSeqMap(tarViewId);

        Collection<ShareMember> shareList = MemberShareHelper.getShareMemberMap(firstLevelShareNodes, epbsMemberCache, dseqMap);

        Set<String> longNumberSet = new HashSet<>(16);
        // The save, the collection of long numbers for the log, the cache invalidation and the
        // OLAP base update all run inside one TXUtils.requiresNew call. Invalidation comes after
        // the save so the next read of the member cache sees the new shares.
        TXUtils.requiresNew("MemberShareFormPlugin_saveData", k -> {
            saveShareMember(shareList, getDimType(), epbsMemberCache);
            // 记录日志
            for (ShareMember shareMember : shareList) {
                longNumberSet.add(shareMember.getLongNumber());
            }
            // 更新模型缓存信息，成员缓存信息变更，基础架构必然变化
            EpbsMemberCacheHelper.invalidate(this.getModelId(), dimensionId);
            // 更新基础架构版本
            BizModelInitHelper.updateOLAPBase(this.getModelId(), dimensionId,this.getViewGpId());
        });
        // The log is written only after the block returns, listing every shared long number, and
        // then the dialog closes.
        OperationLogUtil.writeLog(this.getBizAppId(), getBizEntityNumber(),
                new OperationTypeInfo("btn_share", new MultiLangEnumBridge("成员共享", "MemberShareFormPlugin_13",
                        "epm-epbs-formplugin")),
                new MultiLangEnumBridge("长编码“%s”共享成功。", "MemberShareFormPlugin_14",
                        "epm-epbs-formplugin", longNumberSet));

        getView().close();
    }

    /**
     * The helper builds the member entities and fills parents with the ids of members that gain
     * shared children.
     */
    private void saveShareMember(Collection<ShareMember> shareList, DimTypeBean dimType, EpbsMemberCache epbsMemberCache) {
        List<Long> parents = new ArrayList<>(10);
        Map<String, DynamicObject> shareMemberMap = MemberShareHelper.getShareMemberMap(shareList, dimType, epbsMemberCache, parents);
        // 保存共享成员
        if (!shareMemberMap.isEmpty()) {
            // The change-type hook runs before the save so that any values it sets are saved too.
            addDefaultChangeType(EpbsModelCacheHelper.get(getModelId()), dimType.getDimTypeEnum(), shareMemberMap.values());
            SaveServiceHelper.save(shareMemberMap.values().toArray(new DynamicObject[0]));
        }
        // 更新父成员叶子标识
        if (!parents.isEmpty()) {
            // Only the isleaf field is loaded. Each parent that now has shared children is set to
            // non-leaf and saved.
            DynamicObject[] load = BusinessDataServiceHelper.load(dimType.getMemberTreemodel(), "isleaf", new QFilter("id", "in", parents).toArray());
            for (DynamicObject dynamicObject : load) {
                dynamicObject.set("isleaf", false);
            }
            SaveServiceHelper.save(load);
        }
    }

    /**
     * Empty hook; subclasses can override it to adjust the entities before they are saved.
     */
    protected void addDefaultChangeType(EpbsModelCache modelCache, DimTypeEnum dimTypeEnum, Collection<DynamicObject> entityMembers) {

    }

    @Override
    protected void addNewTarNodes(TreeNode tarRoot, TreeNode tarNode, List<?> srcSelectNodes) {
        TreeView srcTree = this.getView().getControl("treeleft");
        TreeView tarTree = this.getView().getControl("treeright");
        TreeNode srcRoot = AbstractTreeBuilder.getRootWithCache(srcTree);

        // 目标父节点
        Map<String, Object> tarNodeData = (Map<String, Object>) tarNode.getData();
        String tarNumber = (String) tarNodeData.get("number");
        // The numbers of the target's current children are used to reject a source whose number
        // already exists at that level.
        Set<String> tarChildNumberSet = new HashSet<>(16);
        List<TreeNode> children = tarNode.getChildren();

        if (children != null) {
            tarChildNumberSet = children.stream().map(o -> (String) ((Map<String, Object>) o.getData()).get("number")).collect(Collectors.toSet());
        }

        List<TreeNode> shareNodeList = new ArrayList<>(srcSelectNodes.size());

        for(Object srcSelectItem : srcSelectNodes){
            String srcSelectNode = (String)srcSelectItem;
            TreeNode srcNode = srcRoot.getTreeNode(srcSelectNode);

            if (srcNode == null || srcNode.isDisabled()) {
                continue;
            }

            // If a node's parent is also selected, the node is skipped, because the parent's
            // recursive copy already includes it.
            if (srcSelectNodes.contains(srcNode.getParentid())) {
                // 若选中父节点的子集节点，会重复添加2遍，所以只取父节点把它整树递归进去
                continue;
            }

            String number = (String) ((Map<String, Object>) srcNode.getData()).get("number");

            if(tarChildNumberSet.contains(number)){
                // One clash aborts the whole add with a business exception naming the number.
                throw new KDBizException(String.format(ResManager.loadKDString("在目标节点下已经存在编码为“%s”的成员，不能共享。", "MemberShareFormPlugin_6",
                        "epm-epbs-formplugin"), number));
            }

            buildShareNodes(shareNodeList, srcNode, tarNode, tarNumber);
        }

        // The root is cached again after tarNode gained children, so later getRootWithCache calls
        // see the copies.
        AbstractTreeBuilder.cacheNode(tarTree, tarRoot);
        tarTree.addNodes(shareNodeList);
    }

    /**
     * Depth-first copy: each source node becomes a child of the copy of its parent, and its
     * children recurse under that copy. Every node in the subtree is compared with the target's
     * number, so the target member cannot occur anywhere in a copied subtree.
     */
    protected void buildShareNodes(List<TreeNode> shareNodeList, TreeNode srcNode, TreeNode tarNode, String tarNumber) {
        String number = (String) ((Map<String, Object>) srcNode.getData()).get("number");
        if (Objects.equals(tarNumber, number)) {
            // 2.源节点本身不能为目标节点
            throw new KDBizException(ResManager.loadKDString("选择的共享成员存在与目标节点编码相同的成员，不能共享。", "MemberShareFormPlugin_7",
                    "epm-epbs-formplugin"));
        }
        TreeNode shareNode = this.buildNewNode(srcNode, tarNode);
        shareNodeList.add(shareNode);
        tarNode.addChild(shareNode);

        List<TreeNode> children = srcNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                buildShareNodes(shareNodeList, child, shareNode, tarNumber);
            }
        }
    }

    @Override
    protected TreeNode buildNewNode(TreeNode srcNode, TreeNode tarNode) {
        // The node built by the base class is relabeled with the share suffix around the source
        // text.
        TreeNode treeNode = super.buildNewNode(srcNode, tarNode);
        // 指定为共享
        treeNode.setText(String.format(ResManager.loadKDString("%s （共享）", "MemberShareFormPlugin_1",
                "epm-epbs-formplugin"), srcNode.getText()));
        return treeNode;
    }

    @Override
    protected boolean backCheck(TreeNode tarRoot, TreeNode selectTreeNode) {
        if(super.backCheck(tarRoot,selectTreeNode) && selectTreeNode != null){
            Map<String, Object> data = (Map<String, Object>) selectTreeNode.getData();
            if (Objects.equals(data.get("isNew"), true)) {
                TreeNode parentNode = tarRoot.getTreeNode(selectTreeNode.getParentid());
                if( parentNode != null && Objects.equals(((Map<String, Object>) parentNode.getData()).get("isNew"), true)){
                    throw new KDBizException(ResManager.loadKDString("上级为共享成员，不可移除当前节点。", "MemberShareFormPlugin_9",
                            "epm-epbs-formplugin"));
                }
            }
        }
        return true;
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        TreeView treeView = (TreeView) treeNodeCheckEvent.getSource();
        if (!"treeleft".equals(treeView.getKey())) {
            // 仅对于左树做勾选自动勾选子节点的逻辑，右侧不需要
            return;
        }
        // 查出树的根节点
        TreeNode rootNode = AbstractTreeBuilder.getRootWithCache(treeView);
        if (rootNode != null) {
            // 勾选对于的节点对象
            String nodeId = (String) treeNodeCheckEvent.getNodeId();
            TreeNode treeNode = rootNode.getTreeNode(nodeId);
            if (treeNode != null) {
                if (treeNodeCheckEvent.getChecked()) {
                    // 勾选触发自动勾选子
                    treeView.checkNodes(AbstractTreeBuilder.getAllChildNodes(treeNode));
                } else {
                    // 取消勾选
                    // 同时将树的其祖宗节点取消勾选
                    List<String> parenNodeIds = AbstractTreeBuilder.getAllParentNodes(rootNode, treeNode).stream().map(o -> o.getId()).collect(Collectors.toList());
                    treeView.unCheckNodesWithoutChild(parenNodeIds);
                    treeView.focusNode(treeNode);
                }
            }
        }
    }

}
