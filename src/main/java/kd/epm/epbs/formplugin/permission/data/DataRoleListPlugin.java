/*
 * Drives the data-permission role list: a left tree of role groups beside a bill list of roles,
 * with toolbar actions for the role editor, user and user-group assignment, copy, delete and two
 * authorization-setting pickers. The list filter keeps only roles of type "0", and when a group is
 * selected only that group's roles. Clicking a tree node clears the selection and reloads the
 * list. Each action that opens another form passes its toolbar key as the callback id, so
 * closedCallBack can tell which form closed and refresh the list after new, copy or edit. The
 * selected role is read from the list's focused row and is 0 when nothing is selected.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.DataPermRoleHelper;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.formplugin.grouptree.BaseTreeWithGroupListPlugin;
import kd.epm.epbs.formplugin.permission.data.f7.DataRoleF7Helper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description, 数据权限角色列表界面
 **/

public class DataRoleListPlugin extends BaseTreeWithGroupListPlugin {

    @Override
    protected String getLeftEntity() {
        return "epbs_dataperm_rolegroup";
    }

    @Override
    protected String getRightEntity() {
        return "epbs_dataperm_role";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers setFilter on the list control, so its filter is applied each time the list
        // loads or refreshes.
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // validateModelAdmin is inherited and runs with the same event after the parent's own
        // check.
        validateModelAdmin(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_new":
                // The editor receives the current tree group as "group" and the focused role id as
                // "parent", which is 0 when no row is selected. The item key becomes the callback
                // id, so closing the editor reaches closedCallBack as "bar_new".
                DataPermRoleHelper.openDataPermRoleEdit(this, itemKey, null, showParam->{
                    showParam.setCustomParam("group", getGroupId());
                    showParam.setCustomParam("parent", getRightSelectId());
                });
                break;
            case "bar_assignuser":
                DataRoleF7Helper.openAssignUserForm(false, itemKey, this.getRightSelectId(), this);
                break;
            case "bar_assignusergrp":
                DataRoleF7Helper.openAssignUserForm(true, itemKey, this.getRightSelectId(), this);
                break;
            case "bar_copy":
                Long rightSelectId0 = getRightSelectId();
                // The id is unboxed for this comparison. getRightSelectId returns 0 when no row is
                // selected or focused, so the copy stops here with a tip.
                if (rightSelectId0 == (0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的角色。", "DataRoleListPlugin_1", "epm-epbs-formplugin"));
                    return;
                }
                Long roleId = getRightSelectId();
                // The copy is made only when checkRoleUsePerm returns true. copyRole creates the
                // new role first, and the editor then opens that new id in EDIT status with isCopy
                // "1", which keeps DataRolePlugin from disabling the role number field.
                if (DataRoleF7Helper.checkRoleUsePerm(roleId, getView())) {
                    Long newRoleId = DataPermRoleHelper.copyRole(roleId);
                    DataPermRoleHelper.openDataPermRoleEdit(this, itemKey, null, showParam->{
                        showParam.setCustomParam("roleId", newRoleId);
                        showParam.setStatus(OperationStatus.EDIT);
                        showParam.setCustomParam("isCopy", "1");
                    });
                }
                break;
            case "bar_useset":
                // Both settings pickers use a CloseCallBack keyed by the toolbar item, and
                // closedCallBack shows a success message only when the picker returns data.
                AuthSetUtils.openF7(this.getView(), new CloseCallBack(this, itemKey), AuthTypeEnum.DIM);
                break;
            case "bar_adminset":
                AuthSetUtils.openF7(this.getView(), new CloseCallBack(this, itemKey), AuthTypeEnum.ADMIN);
                break;
            default:
                // Any other item, such as a delete request, is handled by the base tree-with-group
                // plugin.
                super.itemClick(evt);
        }
    }

    @Override
    protected void rightEdit(Long editId) {
        // The edit uses the callback id "bar_edit", so closing the editor refreshes the list. The
        // roleId parameter tells DataRolePlugin which role to load.
        DataPermRoleHelper.openDataPermRoleEdit(this, "bar_edit", editId, showParam->{
            showParam.setStatus(OperationStatus.EDIT);
            showParam.setCustomParam("roleId", editId);
        });
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // super is not called. Any node click just reloads the list, and setFilter then reads the
        // newly selected group.
        this.refreshBillList();
    }

    /**
     * 按角色类型及左树选中的分组过滤列表数据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter qFilter = new QFilter("type", QCP.equals, "0"); //过滤 非用户、用户组的角色，
        // A null or non-positive group id, for example when no tree node is selected, adds no
        // group condition, so every type "0" role is listed.
        Long groupId = this.getGroupId();
        if (groupId != null && groupId > 0L) {
            qFilter.and(new QFilter("group", QCP.equals, groupId));
        }
        // The condition is added to the filters the parent has already set, so all of them apply.
        e.getQFilters().add(qFilter);
    }

    /**
     * 刷新数据
     */
    private void refreshBillList() {
        BillList billList = this.getControl("billlistap");
        // Clearing the selection first means getRightSelectId returns 0 until the user picks a row
        // again.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();

        // The focused primary key is converted through its string form, and NumberUtils.toLong
        // gives 0 for text that is not a number.
        Long pkValue = NumberUtils.toLong(billList.getFocusRowPkId().toString());

        // The "tblupdate" permission check runs before the editor opens. The link's default
        // handling is then cancelled, so only this editor opens.
        checkOperationPerm("tblupdate");
        rightEdit(pkValue);
        args.setCancel(true);
    }

    @Override
    protected Long getRightSelectId() {
        BillList billList = this.getControl("billlistap");
        // A non-empty selection and a focused row are both required. A focused row with nothing
        // selected returns 0.
        if (CollectionUtils.isNotEmpty(billList.getSelectedRows()) && billList.getFocusRowPkId() != null) {
            return NumberUtils.toLong(billList.getFocusRowPkId().toString());
        }
        return (0L);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();

        // getAuthSetTitleName receives true for the admin picker and false for the dimension
        // picker, which chooses the title shown in the message.
        if (actionId.equals("bar_useset") || actionId.equals("bar_adminset")) {
            if (closedCallBackEvent.getReturnData() != null) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s保存成功。", "DataRoleListPlugin_2", "epm-epbs-formplugin"), AuthSetUtils.getAuthSetTitleName("bar_adminset".equals(actionId))));
            }
        }

        // These three ids come from editor openings and only refresh the list. Every other id,
        // including the two settings ids after their message, goes to the parent.
        if (actionId.equals("bar_new") || actionId.equals("bar_copy") || actionId.equals("bar_edit")) {
            this.refreshBillList();
        } else {
            super.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("bar_delete".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                // Logs and deletes the current selection, then refreshes and returns so the parent
                // handler does not process bar_delete again.
                writeLog("epbs_dataperm_role",
                        OperationTypeEnum.DELETE,
                        new Object[]{this.getRightSelectId()});
                DataPermRoleHelper.delete(Collections.singleton(this.getRightSelectId()));
                this.refreshBillList();
                return;
            }
        }
        // Any other callback, or an answer other than Yes to the delete, is handled by the parent.
        super.confirmCallBack(messageBoxClosedEvent);
    }

}
