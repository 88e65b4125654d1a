/*
 * Edits authorization settings as rows of the entryentity grid, where each row holds one group of
 * an AuthBizBean. formatEntryEntityRow flattens a bean into rows, storing the serialized bean, the
 * details as entity#dim pairs, their names joined by semicolons, the group id and a 1/0 permission
 * flag. genSaveData reverses this when saving. Rows are loaded at creation, added from the
 * business-set dialog through closedCallBack, and deleted after a confirmation when
 * AuthSetUtils.groupCheck flags the selected groups. getAuthType maps type DIM to BIZ for every
 * use on this form.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.business.permission.data.AuthSetSaveOp;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;

public class SampleAuthSetFormPlugin extends AbstractAuthSetFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    protected void initAfterCreateNewData(){
        // The fourth argument is 0 for a default set and 1 otherwise; rows are filled before the
        // parent's setup runs.
        List<AuthBizBean> tabList = AuthSetUtils.queryAuthSets(getAuthType(), getModelId(), getAppNum(), isDefaultSet()?0:1, null);
        for (AuthBizBean bizBean : tabList) {
            formatEntryEntityRow(bizBean, false);
        }
        super.initAfterCreateNewData();
    }

    /**
     * Creates one grid row per entry in the bean's datas map, keyed by group id; every row of the
     * same bean repeats the same serialized bean in authbean.
     */
    protected void formatEntryEntityRow(AuthBizBean bizBean, boolean isCreate){
        Map<Long, AuthSetRowBean> datas = bizBean.getDatas();
        String valueString = bizBean.toValueString();
        datas.forEach((groupId, rowBean)->{
            int rowIndex = this.getView().getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("authbean", valueString, rowIndex);
            // Example: details (e1, d1, A) and (e2, d2, B) give authsetvalue e1#d1,e2#d2 and
            // authbiztype A;B; both lists keep the details' order so genSaveData can pair them by
            // index.
            this.getModel().setValue("authsetvalue", rowBean.getDetails().stream().map(a->a.getEntityNumber()+"#"+a.getDimNumber()).collect(Collectors.joining(",")), rowIndex);
            this.getModel().setValue("group", groupId, rowIndex);
            // hasperm stores 1 or 0 and is read back as a boolean in genSaveData.
            this.getModel().setValue("hasperm", rowBean.isHasPerm()?"1":"0", rowIndex);

            String name = rowBean.getDetails().stream().map(a -> a.getName()).collect(Collectors.joining(";"));
            this.getModel().setValue("authbiztype", name, rowIndex);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof DeleteEntry){
            EntryGrid entryentity = this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();

            // Each selected row's group is read as a Long; for a default set the check below uses
            // model 0 instead of the current model.
            List<Object> group = Arrays.stream(selectRows).mapToObj(row -> (Long) this.getModel().getValue("group", row)).collect(Collectors.toList());
            // When the check returns true, the deletion is cancelled and only a Yes in
            // confirmCallBack deletes the rows; otherwise the DeleteEntry runs and
            // afterDoOperation marks the form changed.
            if(AuthSetUtils.groupCheck(getAppNum(), isDefaultSet() ? 0L : getModelId(), group)){
                args.setCancel(true);
                getView().showConfirm(
                        ResManager.loadKDString("删除授权设置记录后，权限记录同步被清除，将不再校验对应授权设置记录的数据权限，请确认是否删除。", "AuthSetFormPlugin_19", "epm-epbs-formplugin", new Object[]{}),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteRow", this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult callBackResult = evt.getResult();
        if(evt.getCallBackId().equals("deleteRow") && (callBackResult == MessageBoxResult.Yes)){
            EntryGrid entryentity = this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            // Deletes the rows still selected when the confirm is answered, then marks the form
            // changed.
            this.getModel().deleteEntryRows("entryentity", selectRows);
            setChanged(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if(args.getOperateKey().equals("deleteentry")){
            // Covers deletions that went through without the confirmation.
            this.setChanged(true);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if(evt.getItemKey().equals("bar_addrow")){
            // Opens the business-set selector, passing the detail numbers already in the grid; the
            // callback passed here does nothing.
            AuthSetF7Helper.showBizSetF7(this, getAuthBizNumbers(), e->{});
        }
    }

    /**
     * Duplicates collapse in the set, and a value without '#' is kept whole, since indexOf gives
     * -1 and the substring then starts at 0.
     */
    protected Collection<String> getAuthBizNumbers(){
        // The numbers of the rows' parts, lower-cased as the select dialog gives them: "e1#d1,e2#d2" gives "d1", "d2".
        return this.getModel().getEntryEntity("entryentity").stream().flatMap(e->Arrays.stream(e.getString("authsetvalue").split(",")).map(v->v.substring(v.indexOf('#') + 1).toLowerCase())).collect(Collectors.toSet());
    }

    /**
     * Loads every business-set record of the given app, with the columns closedCallBack needs to
     * match a number and build a bean.
     */
    private DynamicObjectCollection getBizDys(String appNum){
        QFilter qFilter = new QFilter("appnum", "=", appNum);
        return QueryServiceHelper.query("epbs_auth_bizset", "id,name,number,type,entitynumber,biztype", qFilter.toArray());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The returned data is a business-set number, matched case-insensitively against the app's
        // records; when nothing matches, no row is added.
        if(event.getActionId().equals("authtype_select") && event.getReturnData() != null){
            EpbsOperationResult<String> res = (EpbsOperationResult<String>) event.getReturnData();
            String authBizNumber = res.getData();
            String appNum = getAppNum();
            DynamicObjectCollection bizDys = getBizDys(appNum);
            // 取第一个维度类型（biztype 为 0）的实体编码
            String dimEntityNumber = bizDys.stream().filter(e -> e.getString("biztype").equals("0")).map(e -> e.getString("entitynumber")).findFirst().orElseGet(() -> null);
            Optional<DynamicObject> f = bizDys.stream().filter(e -> e.getString("number").equalsIgnoreCase(authBizNumber)).findFirst();

            if(f.isPresent()){
                DynamicObject dy = f.get();
                // ADMIN always uses the ADMIN_BIZ tab and a bean built from the record's type;
                // other types pick the tab by the record id and build the bean with the first
                // dimension entity number, which is null when the app has no biztype 0 record.
                AuthTypeTabEnum  tabEnum = getAuthType() == AuthTypeEnum.ADMIN ?
                        AuthTypeTabEnum.ADMIN_BIZ :
                        AuthTypeTabEnum.indexofBizAuthId(dy.getLong("id"));
                AuthBizBean bean = null;
                if(getAuthType() == AuthTypeEnum.ADMIN){
                    bean = AuthSetUtils.createBizBean(AuthTypeTabEnum.ADMIN_BIZ, "epbs_auth_bizset", dy.getString("type"));
                } else {
                    bean = AuthSetUtils.createBizBean2Biz(dy, tabEnum, dimEntityNumber);
                }

                // EPDM、EPML 应用直接以所选业务对象作为一条明细
                if(AppTypeEnum.EPDM.getAppNum().equals(appNum) || AppTypeEnum.EPML.getAppNum().equals(appNum)){
                    // The detail gets a freshly generated global id and is added under the
                    // detail's group id with hasPerm false.
                    AuthSetDetailBean authSetDetailBean = new AuthSetDetailBean(
                            GlobalIdUtil.genGlobalLongId(),
                            dy.getString("entitynumber"),
                            dy.getString("number"),
                            dy.getString("name")
                    );
                    bean.addData(authSetDetailBean.getGroupId(), authSetDetailBean, false);
                }
                // Appends rows for the new bean without touching existing ones, then marks the
                // form changed.
                formatEntryEntityRow(bean, true);
                setChanged(true);
            }
        }
    }

    @Override
    protected AuthSetSaveOp genSaveData(long modelId) {
        // Starts from the parent's save data and adds one AuthBizBean per grid row.
        AuthSetSaveOp authSetSaveOp = super.genSaveData(modelId);

        //数据转换
        List<AuthBizBean> collect = this.getModel().getEntryEntity("entryentity").stream().map(dy -> {
            // Each row rebuilds its own bean from authbean and adds only that row's details, so
            // rows that came from one bean are saved as separate beans.
            AuthBizBean bizBean = AuthBizBean.fromValueString(dy.getString("authbean"));

            String values = (String) dy.getString("authsetvalue");
            Long groupId = dy.getLong("group");
            boolean hasperm = dy.getBoolean("hasperm");

            if (StringUtils.isNotEmpty(values)) {
                String[] split = values.split(",");
                // The split limit keeps names aligned with values: with two values, A;B;C splits
                // into A and B;C, so the last name keeps any extra semicolons. Both columns must
                // hold the same count in the same order.
                String[] names = dy.getString("authbiztype").split(";", split.length);
                for (int j =0; j< split.length; j++) {
                    bizBean.addData(groupId, AuthSetDetailBean.createInstance(split[j], names[j]), hasperm);
                }
            }
            return bizBean;
        }).collect(Collectors.toList());

        // genDys receives the type after the DIM-to-BIZ mapping in getAuthType.
        authSetSaveOp.genDys(getAuthType(), collect);
        return authSetSaveOp;
    }

    @Override
    public AuthTypeEnum getAuthType() {
        // Every call through getAuthType on this form, including any the parent class makes
        // through this method, sees BIZ in place of DIM; other types pass unchanged.
        AuthTypeEnum authType = super.getAuthType();
        return authType==AuthTypeEnum.DIM?AuthTypeEnum.BIZ:authType;
    }


}
