/*
 * Runs a two-tree import form in which members are copied from a source view tree on the left into
 * a target view tree on the right. The flow is as follows: the user picks one or more source nodes
 * and exactly one target node, then go() validates the target and hands the work to the subclass's
 * addNewTarNodes. Every imported node is marked with "isNew" in its data map; back() and backAll()
 * use that flag so only this session's nodes can be removed. The right tree's root is read from
 * and written back to a cache through AbstractTreeBuilder, so every change must update both the
 * control and the cached root. A target view must be set before the right tree can be built or
 * changed, and confirming hands off to the subclass's saveData.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.view.valid.MemberAddNewValidUtil;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.model.DimMemTreeContext;
import kd.epm.epbs.formplugin.model.MemberShareTreeBuilder;

public abstract class DimSysImportBasePlugin extends AbstractBaseListPlugin implements RowClickEventListener, IMetaDataEntity, ClickListener, LeftTreeSearch {
   /**
    * Control keys used throughout the form; initialize binds the list under billlistap to the
    * epbs_basedata entity.
    */
   public static final String BILLLISTAP = "billlistap";
   public static final String DIMENSIONFLEX = "dimensionflex";
   public static final String SRCVIEW = "srcview";
   public static final String ENTRYGRIDMODEL = "entry_grid_model";
   public static final String TREERIGHT = "treeright";
   public static final String TREELEFT = "treeleft";
   public static final String BASEDATAFLEX = "basedataflex";
   public static final String BASEOBJECT = "baseobject";

   @Override
   public void initialize() {
      // The entity id is set on the list control before the base class initialization runs.
      String billFormId = "epbs_basedata";
      BillList billList = (BillList)this.getControl("billlistap");
      billList.setEntityId(billFormId);
      super.initialize();
   }

   @Override
   public void registerListener(EventObject e) {
      super.registerListener(e);
      this.addClickListeners("baritemconfirm", "baritemcancel");
      this.addClickListeners("srcsearchbefore", "srcsearchnext", "tarsearchbefore", "tarsearchnext");
      this.addItemClickListeners(new String[]{"toolbarap"});
      this.addClickListeners("btngo", "btnallgo", "btnback", "btnallback", "btnupdate");
      this.addClickListeners("allchoose", "allclear", "allexpand", "allshrink", "allclear1");
      BasedataEdit srcview = (BasedataEdit)this.getControl("srcview");
      srcview.addBeforeF7SelectListener(this);
      BasedataEdit tarview = (BasedataEdit)this.getControl("tarview");
      tarview.addBeforeF7SelectListener(this);
      TreeView srcTreeView = (TreeView)this.getView().getControl("treeleft");
      TreeView tarTreeView = (TreeView)this.getView().getControl("treeright");
      Search srcSearchap = (Search)this.getControl("searchapleft");
      // Both search boxes call leftSearch with the trimmed text; the tree passed in decides which
      // side is searched, so the right box searches treeright.
      srcSearchap.addEnterListener((evt) -> {
         String text = evt.getText().trim();
         this.leftSearch(srcTreeView, text);
      });
      Search tarSearchap = (Search)this.getControl("searchapright");
      tarSearchap.addEnterListener((evt) -> {
         String text = evt.getText().trim();
         this.leftSearch(tarTreeView, text);
      });
   }

   @Override
   public void afterCreateNewData(EventObject e) {
      // These controls are hidden on every new form, whatever the custom parameters are.
      this.getView().setVisible(Boolean.FALSE, new String[]{"baseobject", "basedataflex", "allshrink", "btnupdate"});
      super.afterCreateNewData(e);
      Long dimensionId = (Long)this.getView().getFormShowParameter().getCustomParam("dimensionId");
      Long viewId = (Long)this.getView().getFormShowParameter().getCustomParam("viewId");
      // The target tree is built here only when both dimensionId and viewId are passed in;
      // otherwise it stays empty until a target view is chosen and propertyChanged builds it.
      if (dimensionId != null && viewId != null) {
         this.getModel().setValue("tarview", viewId);
         this.initTarViewTree();
         DimTypeBean dimType = this.getDimType();
         // For Year dimensions both view pickers are hidden, so the preset target view cannot be
         // changed on the form.
         if (dimType.getDimTypeEnum() == DimTypeEnum.Year) {
            this.getView().setVisible(false, new String[]{"srcview", "tarview"});
         }

      }
   }

   @Override
   public void propertyChanged(PropertyChangedArgs e) {
      super.propertyChanged(e);
      String name = e.getProperty().getName();
      // A change to either view field rebuilds only the tree that belongs to that field.
      if ("srcview".equals(name)) {
         this.initSrcViewTree();
      } else if ("tarview".equals(name)) {
         this.initTarViewTree();
      }

   }

   /**
    * Resolves the target view id, which throws when no view is set, and looks it up in the model
    * cache; a view missing from the cache raises the same "select target view" error.
    */
   public long getViewGpId() {
      long viewId = this.getTarViewId();
      ViewBean viewBean = this.getModelCache().getViewById(viewId);
      if (viewBean != null) {
         return viewBean.getGroupId();
      } else {
         throw new KDBizException(ResManager.loadKDString("请选择目标视图。", "DimSysImportBasePlugin_2", "epm-epbs-formplugin", new Object[0]));
      }
   }

   /**
    * Order matters: an empty source selection fails first, then anything other than exactly one
    * target fails, then checkTargetNode, and only then does the subclass add nodes. getTreeNode
    * can return null for an id not under the cached root, which checkTargetNode reports as no
    * target.
    */
   protected void go() {
      List<?> srcSelectNodes = this.getSrcSelectNodes();
      TreeView tarTree = (TreeView)this.getView().getControl("treeright");
      TreeNode tarRoot = AbstractTreeBuilder.getRootWithCache(tarTree);
      TreeNode tarNode = tarRoot.getTreeNode(this.getTarTreeNode());
      this.checkTargetNode(tarNode);
      this.addNewTarNodes(tarRoot, tarNode, srcSelectNodes);
      this.clearLeft();
   }

   protected abstract void addNewTarNodes(TreeNode tarRoot, TreeNode tarNode, List<?> srcSelectNodes);

   /**
    * A null node passes and back() then skips it. An existing node (isNew not true) throws and
    * aborts the whole removal, which click shows as a tip; nodes removed earlier in the same loop
    * stay removed because the cache is written after each one.
    */
   protected boolean backCheck(TreeNode tarRoot, TreeNode selectTreeNode) {
      if (selectTreeNode != null) {
         Map<String, Object> data = (Map)selectTreeNode.getData();
         if (!Objects.equals(data.get("isNew"), true)) {
            throw new KDBizException(ResManager.loadKDString("不可移除非本次操作新增节点。", "MemberShareFormPlugin_8", "epm-epbs-formplugin", new Object[0]));
         }
      }

      return true;
   }

   /**
    * Removes each selected right-tree node from both the view control and the cached root, then
    * returns the removed nodes to the caller; click ignores the returned list.
    */
   protected List<TreeNode> back() {
      List<TreeNode> deleteNodes = new ArrayList(10);
      TreeView tarTree = (TreeView)this.getView().getControl("treeright");
      TreeNode tarRoot = AbstractTreeBuilder.getRootWithCache(tarTree);
      List<String> selectedNodeIds = tarTree.getTreeState().getSelectedNodeId();
      Iterator<String> iterator = selectedNodeIds.iterator();

      // The inner do-while repeats only while backCheck returns false, which lets an override skip
      // a node. The base backCheck either returns true or throws.
      while(true) {
         TreeNode selectTreeNode;
         do {
            if (!iterator.hasNext()) {
               // The message depends only on whether anything was removed: no selection, or only
               // ids not found under the root, gives a tip; otherwise a success notice is shown.
               if (deleteNodes.isEmpty()) {
                  this.getView().showTipNotification(ResManager.loadKDString("请选择需要移除的节点。", "DimSysImportBasePlugin_5", "epm-epbs-formplugin", new Object[0]));
               } else {
                  this.getView().showSuccessNotification(ResManager.loadKDString("移除成功。", "DimSysImportBasePlugin_4", "epm-epbs-formplugin", new Object[0]));
               }

               return deleteNodes;
            }

            String selectedNodeId = iterator.next();
            selectTreeNode = tarRoot.getTreeNode(selectedNodeId);
         } while(!this.backCheck(tarRoot, selectTreeNode));

         if (selectTreeNode != null) {
            tarTree.deleteNode(selectTreeNode.getId());
            tarRoot.deleteChildNode(selectTreeNode.getId());
            deleteNodes.add(selectTreeNode);
            AbstractTreeBuilder.cacheNode(tarTree, tarRoot);
         }
      }
   }

   /**
    * Ignores the selection and removes every descendant flagged isNew, then writes the cache once.
    * For example, a root with two existing children and one imported child loses one node and
    * shows the success message.
    */
   protected List<TreeNode> backAll() {
      List<TreeNode> deleteNodes = new ArrayList(10);
      TreeView tarTree = (TreeView)this.getView().getControl("treeright");
      TreeNode tarRoot = AbstractTreeBuilder.getRootWithCache(tarTree);
      List<TreeNode> allChildNodes = AbstractTreeBuilder.getAllChildNodes(tarRoot);
      Iterator<TreeNode> iterator = allChildNodes.iterator();

      while(iterator.hasNext()) {
         TreeNode childNode = iterator.next();
         Map<String, Object> data = (Map)childNode.getData();
         if (Objects.equals(data.get("isNew"), true)) {
            tarRoot.deleteChildNode(childNode.getId());
            tarTree.deleteNode(childNode.getId());
            deleteNodes.add(childNode);
         }
      }

      AbstractTreeBuilder.cacheNode(tarTree, tarRoot);
      if (deleteNodes.isEmpty()) {
         this.getView().showTipNotification(ResManager.loadKDString("没有可移除的节点。", "DimSysImportBasePlugin_6", "epm-epbs-formplugin", new Object[0]));
      } else {
         this.getView().showSuccessNotification(ResManager.loadKDString("移除成功。", "DimSysImportBasePlugin_4", "epm-epbs-formplugin", new Object[0]));
      }

      return deleteNodes;
   }

   /**
    * go() calls this after adding nodes, so the next import starts with no source nodes checked.
    */
   protected void clearLeft() {
      TreeView treeView = (TreeView)this.getView().getControl("treeleft");
      treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
   }

   protected void clearRight() {
      TreeView treeView = (TreeView)this.getView().getControl("treeright");
      treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
   }

   /**
    * Any KDBizException from a handler, such as validation in go, back, getTarViewId or saveData,
    * is shown as a tip instead of propagating. For the search buttons, the ...before keys pass
    * false and the ...next keys pass true to leftSearchNext.
    */
   public void click(EventObject evt) {
      super.click(evt);
      final Control control = (Control)evt.getSource();

      try {
         switch (control.getKey()) {
            case "btnupdate":
            default:
               break;
            case "btngo":
               this.go();
               break;
            case "btnallback":
               this.backAll();
               break;
            case "btnback":
               this.back();
               break;
            case "baritemconfirm":
               this.saveData();
               break;
            case "baritemcancel":
               this.getView().close();
               break;
            case "allclear":
               this.clearLeft();
               break;
            case "allclear1":
               this.clearRight();
               break;
            case "srcsearchbefore":
               TreeView treeView = (TreeView)this.getView().getControl("treeleft");
               this.leftSearchNext(treeView, false);
               break;
            case "srcsearchnext":
               treeView = (TreeView)this.getView().getControl("treeleft");
               this.leftSearchNext(treeView, true);
               break;
            case "tarsearchbefore":
               treeView = (TreeView)this.getView().getControl("treeright");
               this.leftSearchNext(treeView, false);
               break;
            case "tarsearchnext":
               treeView = (TreeView)this.getView().getControl("treeright");
               this.leftSearchNext(treeView, true);
         }
      } catch (KDBizException e) {
         this.getView().showTipNotification(e.getMessage());
      }

   }

   /**
    * Returns the selected node ids as strings; a null or empty selection raises the "select source
    * members" error.
    */
   protected List<?> getSrcSelectNodes() {
      TreeView tree = (TreeView)this.getView().getControl("treeleft");
      List<String> srcSelectNodes = tree.getTreeState().getSelectedNodeId();
      if (CollectionUtils.isEmpty(srcSelectNodes)) {
         throw new KDBizException(ResManager.loadKDString("请选择源成员。", "DimSysImportBasePlugin_3", "epm-epbs-formplugin", new Object[0]));
      } else {
         return srcSelectNodes;
      }
   }

   /**
    * Zero or several selected nodes both raise the same "select one target node" error.
    */
   protected String getTarTreeNode() {
      TreeView tree = (TreeView)this.getView().getControl("treeright");
      List<String> selectedNodeIds = tree.getTreeState().getSelectedNodeId();
      if (selectedNodeIds.size() != 1) {
         throw new KDBizException(ResManager.loadKDString("请选择一个目标节点。", "MemberShareFormPlugin_11", "epm-epbs-formplugin", new Object[0]));
      } else {
         return (String)selectedNodeIds.get(0);
      }
   }

   protected boolean isNewNode(TreeNode rightFocusNode) {
      return Objects.equals(this.getNodeProperty("isNew", rightFocusNode), true);
   }

   /**
    * Looks up the key as given and falls back to its upper-case form when the value is null; for
    * example, a missing "isNew" is retried as "ISNEW". Non-map data gives null. The cast is
    * unchecked, so a wrong T only fails where the caller assigns the result.
    */
   protected <T> T getNodeProperty(String key, TreeNode rightNode) {
      Object data = rightNode.getData();
      if (data instanceof Map) {
         Map<String, Object> nodeData = (Map)data;
         Object value = nodeData.get(key);
         return value != null ? (T)value : (T)nodeData.get(key.toUpperCase());
      } else {
         return null;
      }
   }

   /**
    * Nodes made by buildNewNode carry refmember, so they are rejected as shared members before the
    * isNew branch is reached. Only existing nodes go through MemberAddNewValidUtil, with the node
    * id parsed as a long.
    */
   protected void checkTargetNode(TreeNode tarNode) {
      if (tarNode == null) {
         throw new KDBizException(ResManager.loadKDString("请选择一个目标节点。", "MemberShareFormPlugin_11", "epm-epbs-formplugin", new Object[0]));
      } else {
         Map<String, Object> tarNodeData = (Map)tarNode.getData();
         Long memberId = (Long)tarNodeData.get("refmember");
         if (memberId != null) {
            throw new KDBizException(ResManager.loadKDString("共享成员不允许新增下级成员。", "MemberShareFormPlugin_3", "epm-epbs-formplugin", new Object[0]));
         } else {
            EpbsModelCache modelCache = (EpbsModelCache)EpbsModelCacheHelper.get(this.getModelId());
            Long dimensionId = (Long)this.getView().getFormShowParameter().getCustomParam("dimensionId");
            if (!this.isNewNode(tarNode)) {
               EpbsMemberCache epbsMemberCache = (EpbsMemberCache)EpbsMemberCacheHelper.get(this.getModelId(), dimensionId);
               MemberAddNewValidUtil.check(modelCache, epbsMemberCache, Long.parseLong(tarNode.getId()), true);
            }

         }
      }
   }

   protected abstract void saveData();

   public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
      super.closedCallBack(closedCallBackEvent);
   }

   /**
    * Resolves the dimension type from the model cache using the dimensionId custom parameter.
    */
   protected DimTypeBean getDimType() {
      Long dimensionId = (Long)this.getView().getFormShowParameter().getCustomParam("dimensionId");
      EpbsModelCache modelCache = (EpbsModelCache)EpbsModelCacheHelper.get(this.getModelId());
      return modelCache.getDimTypeByDimensionId(dimensionId);
   }

   protected abstract void initSrcViewTree();

   /**
    * Builds the right tree for the current target view, with multi-select on and no root selected
    * by default; getTarViewId throws if no target view is set.
    */
   protected void initTarViewTree() {
      Long dimensionId = (Long)this.getView().getFormShowParameter().getCustomParam("dimensionId");
      TreeView tarTreeView = (TreeView)this.getView().getControl("treeright");
      DimMemTreeContext context = new DimMemTreeContext(this.getModelId(), dimensionId, this.getTarViewId());
      context.addTreeBooleanProp(true, new TreePropEnum[]{TreePropEnum.TREEVIEW_Multi});
      context.addTreeBooleanProp(false, new TreePropEnum[]{TreePropEnum.DEFAULT_SELECT_ROOT});
      MemberShareTreeBuilder<?> builder = new MemberShareTreeBuilder(context);
      builder.buildTree(tarTreeView);
   }

   protected long getSrcViewId() {
      return (Long)this.getModel().getValue("srcview_id");
   }

   /**
    * A value of 0 means no target view was picked, so the user is asked to choose one.
    */
   protected long getTarViewId() {
      Long tarViewId = (Long)this.getModel().getValue("tarview_id");
      if (tarViewId == 0L) {
         throw new KDBizException(ResManager.loadKDString("请选择目标视图。", "DimSysImportBasePlugin_2", "epm-epbs-formplugin", new Object[0]));
      } else {
         return tarViewId;
      }
   }

   /**
    * Creates a blue child of tarNode with a fresh global id, and text formed from the source text
    * plus the imported suffix. For example, target longnumber "A!B" at level 2 with source number
    * "C" gives longnumber "A!B!C" at level 3. The source id must parse as a long, and the target
    * data must hold an Integer level.
    */
   protected TreeNode buildNewNode(TreeNode srcNode, TreeNode tarNode) {
      long id = GlobalIdUtil.genGlobalLongId();
      TreeNode newNode = new TreeNode(tarNode.getId(), String.valueOf(id), String.format(ResManager.loadKDString("%s （引入）", "DimSysImportBasePlugin_1", "epm-epbs-formplugin", new Object[0]), srcNode.getText()));
      newNode.setColor("blue");
      Map<String, Object> data = new HashMap(16);
      data.put("isNew", true);
      data.put("refmember", Long.parseLong(srcNode.getId()));
      Map<String, Object> srcNodeData = (Map)srcNode.getData();
      String number = (String)srcNodeData.get("number");
      data.put("number", number);
      Map<String, Object> tarNodeData = (Map)tarNode.getData();
      data.put("longnumber", tarNodeData.get("longnumber") + "!" + number);
      data.put("level", (Integer)tarNodeData.get("level") + 1);
      newNode.setData(data);
      return newNode;
   }
}
