/*
 * Drives the left-hand tree of the authorization-setting page and the form shown beside it, with
 * the page cache holding all state between requests. At creation the page queries the map from app
 * number to authorization businesses, caches it in serialized form, builds the tree with
 * AuthSetTreeBuilder and triggers the first node click. Each node click closes the
 * "{app}_authset_inh" form of the node cached as "selectModelId" and opens the one for the clicked
 * node in the right panel. When the cache flags unsaved edits, the switch waits for a
 * Yes/No/Cancel dialog whose answer comes back through confirmCallBack. The OK button validates
 * and saves through sendMessage, then returns a success result to the parent and closes.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.permission.data.AuthTypeBizBean;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

public class AuthSetLeftTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, InetPluginProviderService {
    /**
     * Page-cache key for the serialized map from app number to authorization businesses, written
     * once when the tree is built.
     */
    public static final String APP_AUTHTYPE_CACHE = "app_authtype_cache";
    /**
     * Page-cache key holding the node the user clicked while the save dialog is open; it is read
     * by confirmCallBack and removed after the switch.
     */
    public static final String WILL_SELECT_MODEL_CACHE = "willSelectModelId";
    /**
     * Page-cache key whose value "1" marks unsaved edits, which makes a node switch ask before
     * leaving.
     */
    public static final String DATA_CHANGED = "authdatachanged";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initLeftTree();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");

        // The listener routes every tree click to treeNodeClick(TreeNodeEvent), which hands the
        // node id to treeNodeClick(String).
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
    }

    /**
     *  左侧树表初始化
     */
    private void initLeftTree(){
        TreeView treeviewap = this.getControl("treeviewap");
        treeviewap.addTreeNodeClickListener(this);
        //获取应用类型,以管理员还是业务授权界面状态 查询业务体系信息
        Map<String,List< AuthTypeBizBean>> appNum2AuthTypeMap = AuthSetUtils.queryAuthBizs2AppNum(AuthTypeEnum.ADMIN == AuthSetF7Helper.getAuthType(this.getView()));
        // The map is cached before the tree is built so later requests can read it back without
        // querying again.
        getView().getPageCache().put(APP_AUTHTYPE_CACHE, ObjectSerialUtil.toByteSerialized(appNum2AuthTypeMap));
        // The builder's context asks for the first child to be clicked, so nodeClick makes the
        // first selection and a right-hand form opens without user input.
        new AuthSetTreeBuilder(appNum2AuthTypeMap).buildTree(treeviewap).nodeClick();
    }



    /**
     * 选择模型ID 执行加载授权项列表逻辑
     * @param nodeId
     */
    protected void treeNodeClick(String nodeId) {
        String lastModelId  = getView().getPageCache().get("selectModelId");
        // Clicking the node that is already shown does nothing, so its open form and edits are
        // kept.
        if(nodeId.equals(lastModelId)){
            return;
        }
        //如果切换到别的树节点 需要判空是否修改了授权项操作，没有就直接切换，有就弹框提示
        if("1".equals(getPageCache().get(DATA_CHANGED))){
            getPageCache().put(WILL_SELECT_MODEL_CACHE,nodeId);
            Map<Integer,String> btnNames = new HashMap<>(16);
            TreeView TreeView = this.getControl("treeviewap");
            TreeNode root = AbstractTreeBuilder.getRootWithCache(TreeView);
            // This is the node being left, so both placeholders in the message show its name.
            TreeNode treeNode =root.getTreeNode(lastModelId);
            String notSaveExit = ResManager.loadKDString("不保存", "AuthSetFormPlugin_1", "epm-epbs-formplugin", new Object[0]);
            String save = ResManager.loadKDString("保存", "AuthSetFormPlugin_2", "epm-epbs-formplugin", new Object[0]);
            btnNames.put(7,notSaveExit);
            btnNames.put(6,save);
            // The "switchModelId" callback id is how confirmCallBack recognizes the answer to this
            // dialog.
            this.getView().showConfirm(
                    ResManager.loadKDString("体系“%1$s”的数据有更改，是否保存对体系“%2$s”的更改？“保存”则保存更改并切换，“不保存”则不保存更改并切换，“取消”则停留原体系页面不做变动。","AuthSetFormPlugin_3","epm-epbs-formplugin", new Object[]{treeNode.getText(),treeNode.getText()}),"",
                    MessageBoxOptions.YesNoCancel,
                                       ConfirmTypes.Default,
                                       new ConfirmCallBackListener("switchModelId", this),btnNames);
            return;
        }

        // The new id is cached before the old form is closed, but the old app number still comes
        // from lastModelId, read beforehand.
        cacheSelectModelId(nodeId);
        String lastAppNum = getSelectNodeAppNum(lastModelId);
        if(StringUtils.isNotEmpty(lastAppNum)){
            InteractivePageUtil.closePage(getView(),lastAppNum + "_authset_inh",true);
        }
        openFormShow(nodeId);
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        treeNodeClick((String) evt.getNodeId());
    }

    /**
     * 打开对应form
     * @param nodeId
     */
    protected void openFormShow(String nodeId) {

        String selectNodeAppNum = getSelectNodeAppNum(nodeId);
        // Nodes without an app type, such as the disabled "model" group, or whose id is not a
        // valid long open nothing.
        if(StringUtils.isEmpty(selectNodeAppNum) ||
                !LongUtil.isvalidLong(nodeId)){
            return;
        }
        // formId:{srcnum}_authset_inh
        String formId = selectNodeAppNum + "_authset_inh";
        FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(formId, ShowType.InContainer, null,
                null, this.getView().getPageId(), null);

        // The opened form learns the selected node through KEY_MODEL_ID and gets this page's
        // fromSource and authtype unchanged.
        formShowParameter.setCustomParam("KEY_MODEL_ID",nodeId);
        formShowParameter.setCustomParam("fromSource", this.getView().getFormShowParameter().getCustomParam("fromSource"));
        formShowParameter.setCustomParam("authtype", this.getView().getFormShowParameter().getCustomParam("authtype"));
        // The page id comes from InteractivePageUtil, which keys it in this page cache by form id.
        formShowParameter.setPageId(InteractivePageUtil.getPageIdAndCache(this.getPageCache(),formShowParameter.getFormId()));
        // The form is placed in the right panel container "rightflexpanelap".
        formShowParameter.getOpenStyle().setTargetKey("rightflexpanelap");
        this.getView().showForm(formShowParameter);
    }


    /**
     * 获取选择的树节点的拥有应用code
     * @param nodelId
     */
    protected String getSelectNodeAppNum(String nodelId) {
        if(StringUtils.isNotEmpty(nodelId)) {
            TreeView TreeView = this.getControl("treeviewap");
            TreeNode root = AbstractTreeBuilder.getRootWithCache(TreeView);
            TreeNode treeNode =root.getTreeNode(nodelId);
            // The node type holds the owning app number, set by AuthSetTreeBuilder; empty ids or
            // untyped nodes give null.
            if(treeNode.getType() != null){
                return treeNode.getType();
            }
        }
        return null;
    }

    /**
     * 缓存切换页面后的modelid
     * @param modelId
     */
    protected void cacheSelectModelId(String modelId){
        getPageCache().put("selectModelId",modelId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult callBackResult = evt.getResult();
        if (evt.getCallBackId().equals("switchModelId")) {
            if (callBackResult == MessageBoxResult.Yes) {
                //保存校验
                EpbsOperationResult result = sendMessage(new EpbsContext( "validateOrSaveOp", null));
                // If validation or saving fails the method returns before the refocus, so the old
                // form stays open and the pending target stays cached.
                if(!result.isSuccess()){
                    return;
                }
                // The form is closed under the still-cached old id; the cache is updated to the
                // new id only afterwards.
                InteractivePageUtil.closePage(getView(), getSelectNodeAppNum(getPageCache().get("selectModelId")) + "_authset_inh", true);
                cacheSelectModelId(getPageCache().get(WILL_SELECT_MODEL_CACHE));
                openFormShow(getPageCache().get(WILL_SELECT_MODEL_CACHE));
            } else if (callBackResult == MessageBoxResult.No) {
                InteractivePageUtil.closePage(getView(), getSelectNodeAppNum(getPageCache().get("selectModelId")) + "_authset_inh", true);
                cacheSelectModelId(getPageCache().get(WILL_SELECT_MODEL_CACHE));
                openFormShow(getPageCache().get(WILL_SELECT_MODEL_CACHE));
            }

            // This runs after Yes, No and Cancel alike. On Cancel "selectModelId" still names the
            // old node, so the tree highlight moves back to it.
            TreeView TreeView = this.getControl("treeviewap");
            TreeNode root = AbstractTreeBuilder.getRootWithCache(TreeView);
            TreeNode treeNode =root.getTreeNode(getView().getPageCache().get("selectModelId"));
            TreeView.focusNode(treeNode);
            // The node re-clicked here is the one cached as "selectModelId", so
            // treeNodeClick(String) would stop at its same-node check.
            TreeView.treeNodeClick(treeNode.getParentid(),treeNode.getId());
            getPageCache().remove(WILL_SELECT_MODEL_CACHE);
        }else if(evt.getCallBackId().startsWith("validateSave")){
            if(callBackResult == MessageBoxResult.Yes){
                if(evt.getCallBackId().equals("validateSave_0")){
                    saveWithExit();
                }else{
                    // The save result is not checked on this branch; the tree is refocused either
                    // way.
                    sendMessage(new EpbsContext( "saveOp", null));
                    TreeView TreeView = this.getControl("treeviewap");
                    TreeNode root = AbstractTreeBuilder.getRootWithCache(TreeView);
                    TreeNode treeNode =root.getTreeNode(getView().getPageCache().get("selectModelId"));
                    TreeView.focusNode(treeNode);
                    TreeView.treeNodeClick(treeNode.getParentid(),treeNode.getId());
                    getPageCache().remove(WILL_SELECT_MODEL_CACHE);
                }

            }
        }
    }

    /**
     * Saves, and only on success returns a success result to the parent and closes; on failure the
     * page stays open.
     */
    private void saveWithExit() {
        EpbsOperationResult result = sendMessage(new EpbsContext("saveOp", null));
        if(!result.isSuccess()){
            return;
        }
        getView().returnDataToParent(new EpbsOperationResult(true, null, null));
        getView().close();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // OK closes the page only when the validate-or-save operation succeeds; otherwise the user
        // stays on the page.
        if("btnok".equals(key)){
            //先校验
            EpbsOperationResult result = sendMessage(new EpbsContext("validateOrSaveOp", null));
            if(result.isSuccess()){
                getView().returnDataToParent(new EpbsOperationResult(true , null,null));
                getView().close();
            }
        }
    }
}
