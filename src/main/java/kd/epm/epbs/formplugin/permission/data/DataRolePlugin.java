/*
 * Backs the data-permission role editor: it loads a role named by the roleId parameter into the
 * role_ fields, gives a new role its number and group, takes a distributed edit lock, and saves
 * through DataRoleSaveOp. Before the role is saved, the embedded rights sub-form (its form id is
 * kept in the page cache) is told to save through sendMessage, and then the page cache is
 * persisted and registered again. The page cache holds the state shared across events: roleId for
 * user assignment, the key of the held lock, and a DATA_CHANGED flag that every field change sets
 * and that makes closing ask for confirmation. The lock is released on a close with no pending
 * change or when the page is released. Any operation is cancelled while the treeviewap tree has no
 * root or no children.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.DataRoleSaveOp;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.NumberGenHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.permission.data.f7.DataRoleF7Helper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
* @Description 数据权限
**/
public class DataRolePlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
        InetPluginProviderService<Map<String, Object>, DynamicObjectCollection> {

    private static final Log log = LogFactory.getLog(DataRolePlugin.class);

    /**
     * Key of the group basedata field. It is also the F7 source key that beforeF7Select checks.
     */
    private static final String ROLE_GROUP = "role_group";
    /**
     * Page-cache key holding the id locked by setPageLock. Its presence tells releaseLock that a
     * lock is held.
     */
    private static final String PAGE_LOCK = "epbs.pageLock";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar, so btn_save and the assign buttons reach itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
        BasedataEdit group = this.getControl(ROLE_GROUP);
        group.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_save":
                // The isExit value false is passed through to DataRoleSaveOp.save.
                actionSave(false);
                break;
            case "bar_assignuser":
                // getDataRoleId throws a KDBizException asking the user to save first when the
                // page cache has no roleId, so assignment needs a loaded or saved role.
                DataRoleF7Helper.openAssignUserForm(false, itemKey, this.getDataRoleId(), this);
                break;
            case "bar_assignusergrp":
                DataRoleF7Helper.openAssignUserForm(true, itemKey, this.getDataRoleId(), this);
                break;
            default:
                break;
        }
    }

    /**
    * @Description     日志
    **/
    protected void printPageLog() {
        // Only entries whose keys contain tab_dimension or tab_mange are logged. Each value is
        // deserialized from bytes and written as JSON, and an empty value is written as "[]".
        Map<String, String> all = getPageCache().getAll();
        log.info("数据权限父页面缓存pageclass："+getPageCache().toString());
        all.forEach((k, v) -> {
            if(k.contains("tab_dimension") || k.contains("tab_mange")) {
                log.info( "数据权限pageMap：" + (StringUtils.isEmpty(v) ? "[]" : ObjectSerialUtil.toJson(ObjectSerialUtil.deSerializedBytes(v))));
            }
        });
    }


    /**
     * @desc:
     * 手动触发保存子界面数据
     * 保存父角色信息，结果返回
     */
    protected boolean actionSave(boolean isExit) {
        String formId = getPageCache().get(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey());

        // The cache is logged before and after the sub-form save, so the two snapshots can be
        // compared.
        printPageLog();
        // When no sub-form id is cached, the role is saved directly. When one is cached, a failed
        // sub-form save returns false and the role is not saved.
        if (kd.epm.epbs.common.util.StringUtils.isNotEmpty(formId)) {
            if (!resetPageCache()) {
                return false;
            }
        }

        printPageLog();
        //保存角色数据
        return new DataRoleSaveOp(getView()).save(isExit);
    }

    public boolean resetPageCache() {
        boolean flag = true;
        //先通知子界面保存
        String formId = getPageCache().get(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey());
        if (kd.epm.epbs.common.util.StringUtils.isNotEmpty(formId)) {
            // Sends a "save" context to the sub-form, and its success becomes this method's
            // result.
            EpbsOperationResult result = sendMessage(new EpbsContext("save", null));
            flag = result.isSuccess();
            //更新缓存
            getPageCache().saveChanges();
            //刷新viewService中的页面缓存
            getView().addService(IPageCache.class, new PageCache(getView().getPageId()));
        }
        // The cache is saved and registered again even when the sub-form save fails. The result
        // stays true when no sub-form id is cached.
        return flag;
    }

    private long getDataRoleId() {
        String roleId = getPageCache().get("roleId");
        if (roleId == null) {
            throw new KDBizException(ResManager.loadKDString("请先保存角色。", "DataRolePlugin_1", "epm-epbs-formplugin"));
        }
        // NumberUtils.toLong gives 0 for cached text that is not a number.
        return NumberUtils.toLong(roleId);
    }

    /**
     * @return TreeView
     * @title getTreeView
     * @desc 获取树形控件
     */
    private TreeView getTreeView() {
        return (TreeView) this.getView().getControl("treeviewap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // initData runs for every status, so a role passed by roleId is loaded before the ADDNEW
        // defaults below are applied.
        this.initData();
        if (status == OperationStatus.ADDNEW) {
            // A new role gets a generated number, and the field is locked only when a number was
            // actually generated. Otherwise it stays open for manual entry.
            String codeNumber = new NumberGenHelper("epbs_dataperm_role").genCode();
            if (kd.epm.epbs.common.util.StringUtils.isNotEmpty(codeNumber)) {
                this.getModel().setValue("role_number", codeNumber);
                this.getView().setEnable(false, "role_number");
            }
            Object groupId = formShowParameter.getCustomParam("group");
            if (groupId != null) {
                this.getModel().setValue(ROLE_GROUP, groupId);
            }
        }

        String authTypeId = (String) this.getView().getFormShowParameter().getCustomParam("authTypeId");
        // indexOfVal maps the dataRoleType parameter to the enum. When it matches, type is set and
        // authTypeId is written into the field named by the lowercased enum constant, for example
        // USER to "user", and the two assign buttons are hidden.
        ModelUserTypeEnum dataRoleType = ModelUserTypeEnum.indexOfVal((String) this.getView().getFormShowParameter().getCustomParam("dataRoleType"));


        if (dataRoleType != null) {
            this.getModel().setValue("type", dataRoleType.getVal());
            this.getModel().setValue(dataRoleType.name().toLowerCase(Locale.ENGLISH), authTypeId);
            this.getView().setVisible(false, "bar_assignuser", "bar_assignusergrp");
        }

        // 复制，需要保留编码；编辑需要 禁用编码
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT
                && this.getView().getFormShowParameter().getCustomParam("isCopy") == null) {
            this.getView().setEnable(false, "role_number");
        }
        // The lock is taken after type has been set, because setPageLock reads type to choose its
        // key.
        setPageLock();
        // The values set above do not count as user changes: the model's changed flag and the
        // DATA_CHANGED cache entry are both cleared.
        this.getModel().setDataChanged(false);
        this.getPageCache().remove("DATA_CHANGED");
    }

    protected void setPageLock() {
        String type = (String) this.getModel().getValue("type");
        String pkId = null;
        // User and user-group roles are locked by authTypeId, and other roles by the roleId
        // parameter. A new role with no roleId takes no lock.
        if (kd.epm.epbs.common.util.StringUtils.equals(type, ModelUserTypeEnum.USER.getVal())
                || kd.epm.epbs.common.util.StringUtils.equals(type, ModelUserTypeEnum.USERGROUP.getVal())) {
            pkId = (String) this.getView().getFormShowParameter().getCustomParam("authTypeId");
        } else {
            if (this.getView().getFormShowParameter().getCustomParam("roleId") != null) {
                pkId = this.getView().getFormShowParameter().getCustomParam("roleId") + "";
            }
        }
        if (kd.epm.epbs.common.util.StringUtils.isNotEmpty(pkId)) {
            //防止多个用户在同一角色空间 编辑，加分布式锁
            Optional<String> require = MutexServiceHelper.requestMutex(pkId, "epbs_dataperm_role", "modify");
            if (require.isPresent()) {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().showErrorNotification(require.get());
            } else {
                this.getView().setStatus(OperationStatus.EDIT);
                this.getPageCache().put(PAGE_LOCK, pkId);
            }
        }
    }

    private void initData() {
        if (this.getView().getFormShowParameter().getCustomParam("roleId") != null) {
            long roleId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("roleId"));
            this.getPageCache().put("roleId", "" + roleId);
            // Each property of the queried row is copied into a field with the role_ prefix, for
            // example group to role_group, which is the ROLE_GROUP field.
            DynamicObject role = QueryServiceHelper.queryOne("epbs_dataperm_role", "number,name,group,description", new QFilter("id", QCP.equals, roleId).toArray());
            DataEntityPropertyCollection properties = role.getDataEntityType().getProperties();
            properties.forEach(property ->
                    this.getModel().setValue("role_" + property.getName(), property.getValueFast(role)));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control source = (Control) beforeF7SelectEvent.getSource();
        String key = source.getKey();
        if (ROLE_GROUP.equals(key)) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only the group F7 is changed: its list is sorted by createtime.
            listShowParameter.getListFilterParameter().setOrderBy("createtime");
        }
    }


    /**
     * 关闭保存提示
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When changes are pending, the close is cancelled and a Yes/No confirm is shown under the
        // callback id saveExit, and the lock stays held. A close with no pending change releases
        // the lock here.
        if ("1".equals(getPageCache().get("DATA_CHANGED"))) {
            e.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "DataRolePlugin_2", "epm-epbs-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("saveExit", this));
        }else {
            releaseLock();
        }
    }

    protected void releaseLock() {
        if (this.getPageCache().get(PAGE_LOCK) != null) {
            // The release uses the same entity and "modify" operation as the request, keyed by the
            // cached id.
            MutexServiceHelper.release(this.getPageCache().get(PAGE_LOCK), "epbs_dataperm_role", "modify");
            this.getPageCache().remove(PAGE_LOCK);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Calling this again does nothing once PAGE_LOCK has been removed, so a lock already
        // released in beforeClosed is not released twice.
        releaseLock();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        TreeView treeView = this.getTreeView();
        // The root is read from the tree's cache. A missing root, or a root without children,
        // cancels every operation on this form and shows a tip.
        TreeNode rootWithCache = AbstractTreeBuilder.getRootWithCache(treeView);
        if (rootWithCache == null || CollectionUtils.isEmpty(rootWithCache.getChildren())) {
            this.getView().showTipNotification(ResManager.loadKDString("体系数据不允许为空", "DataRolePlugin_3", "epm-epbs-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("saveExit".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The flag is cleared before close() so that beforeClosed sees a clean page,
                // releases the lock and lets the close go through.
                this.getPageCache().remove("DATA_CHANGED");
                this.getView().close();
            }
        }
    }

    /**
     * 打开角色编辑界面时，校验角色的使用权限，无权限则取消打开
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Only opens that carry a roleId are checked. checkRoleUseNoPerm returns a message when
        // the user lacks use permission, and that message cancels the open.
        if (e.getFormShowParameter().getCustomParam("roleId") != null) {
            long roleId = IDUtils.toLong(e.getFormShowParameter().getCustomParam("roleId"));
            Optional<String> optional = DataRoleF7Helper.checkRoleUseNoPerm(roleId);
            if (optional.isPresent()) {
                e.setCancel(true);
                e.setCancelMessage(optional.get());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change after the load marks the page dirty. A confirmed exit clears the flag.
        this.getView().getPageCache().put("DATA_CHANGED", "1");
    }

}
