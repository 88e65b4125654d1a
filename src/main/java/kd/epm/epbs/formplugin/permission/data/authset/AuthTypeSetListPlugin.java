/*
 * Drives a list of authorization business-set records: toolbar buttons either open an
 * authorization-setting dialog or export KSQL for the one selected record, and the list's appnum
 * column takes its options from AppTypeEnum. Each action first passes validate, which demands
 * exactly one selected row. getSelectRow then loads that row from epbs_auth_bizset to read its
 * appnum or id. Dialog results return through closedCallBack under action id authset, and export
 * choices return through confirmCallBack under exportksql. Selection-dialog behaviour comes from
 * IAuthSetF7Plugin, whose record formatting is overridden here to carry entity numbers.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.multilingual.MetadataKsqlBuilder;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;

/**
 * @description 其他授权设置
 */
public class AuthTypeSetListPlugin extends AbstractListPlugin implements IAuthSetF7Plugin {

    @Override
    public void initialize() {
        super.initialize();
        // Both the list base class and the interface define initialize, so the interface default
        // must be called by name; it adds the selector listeners on top of the list's own setup.
        IAuthSetF7Plugin.super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for clicks on the toolbar so itemClick receives its button keys.
        this.addClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if("btn_bizset".equals(evt.getItemKey()) || "btn_adminset".equals(evt.getItemKey())
                || "btn_dimset".equals(evt.getItemKey())){
            if(!validate()){
                return;
            }
            // Picks the first AuthTypeEnum constant, in declaration order, whose lower-cased name
            // occurs in the button key, and falls back to DIM; for example btn_adminset contains
            // admin and so yields ADMIN, unless an earlier constant's name also occurs in it.
            AuthTypeEnum authTypeEnum = Arrays.stream(AuthTypeEnum.values()).filter(e -> evt.getItemKey().contains(e.name().toLowerCase())).findFirst().orElseGet(()->AuthTypeEnum.DIM);
            // The dialog closes back into closedCallBack under action id authset; fromSource and
            // the selected row's appnum are passed to it as custom parameters.
            AuthSetUtils.openF7(getView(), new CloseCallBack(this, "authset"),
                    authTypeEnum,
                    e -> {
                        e.setCustomParam("fromSource", "1");
                        e.setCustomParam("appnum", getSelectRow().getString("appnum"));
                    });
        }
        else if("btn_exportksql".equals(evt.getItemKey())){
            // Only showing the confirm is guarded by validate; the Yes, No and Cancel answers are
            // handled in confirmCallBack under exportksql.
            if(validate())
            getView().showConfirm(ResManager.loadKDString("是否全量导出（是：按应用导出；否：按勾选记录导出）。", "AuthTypeSetListPlugin_1", "epm-epbs-formplugin", new Object[]{}), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("exportksql", this));
        }
    }

    private boolean validate() {
        BillList billList = (BillList) this.getControl("billlistap");

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Exactly one row must be selected: two or more, or none, each show a tip and return
        // false, so callers stop before getSelectRow reads the selection.
        if(selectedRows.size()>1){
            getView().showTipNotification(ResManager.loadKDString("不支持多选默认设置。", "AuthTypeSetListPlugin_2", "epm-epbs-formplugin", new Object[]{}));
            return false;
        }
        if(selectedRows.size()<=0){
            getView().showTipNotification(ResManager.loadKDString("请选择记录。", "AuthTypeSetListPlugin_3", "epm-epbs-formplugin", new Object[]{}));
            return false;
        }

        return true;
    }

    private DynamicObject getSelectRow(){
        BillList billList = (BillList) this.getControl("billlistap");

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Relies on validate having passed: it loads the first selected primary key from
        // epbs_auth_bizset, and callers read appnum or id from the loaded object.
        return BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], "epbs_auth_bizset");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if("exportksql".equals(event.getCallBackId())){
            MessageBoxResult res = event.getResult();
            if(MessageBoxResult.Cancel == res){
                return;
            }
            QFilter qf = null;
            // Yes exports by the row's app number and downloads twice: first the epbs_auth_set
            // records with model 0 for that app, then below the epbs_auth_bizset records of that
            // app.
            if(MessageBoxResult.Yes == res){
                qf = new QFilter("appnum", "=", getSelectRow().getString("appnum"));
                this.getView().download(new MetadataKsqlBuilder("epbs_auth_set")
                        .setFilter(new QFilter[]{new QFilter("model", "=", 0L)
                                ,qf}).genKsqlDownloadUrl());
            }else if(MessageBoxResult.No == res){
                // No exports only the selected epbs_auth_bizset record, matched by its id.
                qf = new QFilter("id", "=", getSelectRow().getLong("id"));
            }
            // Shared by both branches: with Yes it carries the appnum filter, with No the id
            // filter.
            this.getView().download(new MetadataKsqlBuilder("epbs_auth_bizset")
                    .setFilter(qf==null?null:qf.toArray())
                    .genKsqlDownloadUrl());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Non-null return data is taken as a completed save, and the list is refreshed to show it;
        // closing without data does nothing.
        if(event.getActionId().equals("authset") && event.getReturnData() != null){
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AuthTypeSetListPlugin_4", "epm-epbs-formplugin", new Object[]{}));
            BillList control = this.getControl("billlistap");
            control.refresh();
        }
    }

    @Override
    public Collection<AuthSetDetailBean> formatAuthSetRecord(ListSelectedRowCollection cols) {
        // Unlike the interface default, each bean is built from entitynumber, number and name of
        // the selected ids, read from the list's own bill form, rather than from the record id and
        // form id.
        return QueryServiceHelper.query(
                        ((ListView) this.getView()).getBillFormId(),
                        "id,name,number,entitynumber",
                        new QFilter[]{new QFilter("id", "in", cols.getPrimaryKeyValues())})
                .stream()
                .map(e -> new AuthSetDetailBean(
                        e.getString("entitynumber"),
                        e.getString("number"),
                        e.getString("name")
                ))
                .collect(Collectors.toList());
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        this.getView();
        // Replaces the list's data provider only to rewrite the appnum column's options before the
        // fields are set.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setListFields(List<ListField> listFields) {
                try {
                    // The appnum field's source property is cloned and emptied, then given one
                    // option per AppTypeEnum constant, built from its app number and localized
                    // description.
                    ListField listField = listFields.stream().filter(e -> Objects.equals("appnum", e.getKey())).findFirst().orElseGet(()->null);
                    ComboProp comboProp = (ComboProp) listField.getSrcFieldProp().clone();
                    comboProp.getComboItems().clear();
                    listField.setSrcFieldProp(comboProp);

                    for (AppTypeEnum value : AppTypeEnum.values()) {
                        comboProp.getComboItems().add(new ValueMapItem(null, value.getAppNum(), value.getDescWithLocale()));
                    }
                }catch (Exception ignored){}
                // Runs whether or not the option rewrite succeeded, so the list still receives its
                // fields.
                super.setListFields(listFields);
            }
        });
    }
}
