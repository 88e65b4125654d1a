/*
 * Drives the form for creating or editing an enum item of a model. On load and on every field
 * change it shows the multi-select checkbox and separator only for the text data type. In edit
 * mode it locks the data type, and locks the number once it is set. Pressing the add button checks
 * the number rule, that number and name are unique within the model, and that multi-select goes
 * with text only. It then inserts or updates the record, writes an operation log and closes. The
 * model id comes from the form's custom parameter KEY_MODEL_ID.
 */
package kd.epm.epbs.formplugin.model.enumman;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.EnumManDataTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

/**
 * 枚举维度编辑插件
 */
public class EnumItemEditPlugin extends AbstractBasePlugIn implements IMetaDataEntity {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility is set from the bound data type before the edit-mode locks below, so both
        // reflect the loaded record.
        setViewMutilVisable();
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status)) {
            //编辑状态不能修改数据类型
            getView().setEnable(false, "datatype");
            // An existing item with an empty number may still receive one; any non-empty number is
            // locked.
            String number = (String) this.getModel().getValue("number");
            //编码为空时才可编辑
            getView().setEnable(StringUtils.isEmpty(number), "number");
        }
        boolean isAllowMulti = (boolean) this.getModel().getValue("isallowmulti");
        // The separator is editable only while multi-select is ticked; propertyChanged keeps this
        // in step afterwards.
        getView().setEnable(isAllowMulti, "multiseparator");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons are registered, and click treats every button other than
        // bar_cancel as the save action.
        this.addClickListeners("bar_cancel", "bar_add");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button) {
            if ("bar_cancel".equals(((Control) evt.getSource()).getKey())) {
                // When there are unsaved changes, this handler leaves the form open and does
                // nothing else.
                if (!getModel().getDataChanged()) {
                    this.getView().close();
                }
                return;
            }
            // The status picks insert or update below; with any other status nothing is saved, but
            // the change flag is still cleared and the form closes.
            OperationStatus status = this.getView().getFormShowParameter().getStatus();

            //模型id
            long modelId = this.getModelId();
            //枚举维度id
            Long enumItemId = LongUtil.toLong(this.getModel().getValue("id"));
            //名称
            OrmLocaleValue newName = (OrmLocaleValue) this.getModel().getValue("name");
            //编码
            String number = String.valueOf(this.getModel().getValue("number"));

            //校验编码规则
            if (!NumberRuleUtils.checkNumberV2(number)) {
                // The rule message stays visible for 5000 ms.
                this.getView().showTipNotification(NumberRuleUtils.getMessageV2(), 5000);
                return;
            }
            //名称、编码不能重复
            QFilter mFilter = new QFilter("model", "=", modelId);
            // Excluding the current id stops an edited item from clashing with its own stored
            // number or name.
            QFilter idFilter = new QFilter("id", "!=", enumItemId);
            // Only the current-locale text of the multilingual name is compared, so names in other
            // languages are not checked here.
            QFilter nameFilter = new QFilter("name", "=", newName.getLocaleValue());
            QFilter numberFilter = new QFilter("number", "=", number);

            // The number is checked before the name, so only the first conflict found is reported.
            if (QueryServiceHelper.exists(getMetaDataEntity(this.getView(), "epbs_enum_item"), new QFilter[]{mFilter, idFilter, numberFilter})) {
                this.getView().showTipNotification(ResManager.loadKDString("编码不能重复。", "EnumItemEditPlugin_0", "epm-epbs-formplugin"));
                return;
            }

            if (QueryServiceHelper.exists(getMetaDataEntity(this.getView(), "epbs_enum_item"), new QFilter[]{mFilter, idFilter, nameFilter})) {
                this.getView().showTipNotification(ResManager.loadKDString("名称不能重复。", "EnumItemEditPlugin_1", "epm-epbs-formplugin"));
                return;
            }
            String datatype = String.valueOf(this.getModel().getValue("datatype"));
            boolean isAllowMulti = (boolean) this.getModel().getValue("isallowmulti");
            // The text type is recognised by comparing the stored data type code with the TXT
            // enum's index string.
            if(isAllowMulti && !(EnumManDataTypeEnum.TXT.getOIndex().equals(datatype))){
                this.getView().showTipNotification(ResManager.loadKDString("数据类型仅为文本时，允许枚举值多选。","EnumItemEditPlugin_2","epm-epbs-formplugin"));
                return;
            }

            //应用编码
            String appNum = ModelCacheHelper.getModel(modelId).getSrcAppNum().toLowerCase(Locale.ENGLISH);

            //获取当前最大序号
            DynamicObjectCollection docs = QueryServiceHelper.query(getMetaDataEntity(this.getView(), "epbs_enum_item"), "dseq", mFilter.toArray(), "dseq desc");
            // The rows are sorted by dseq descending, so the first row holds the maximum. For
            // example, items with dseq 1, 2 and 5 give 5, and a new item gets 6. A model with no
            // items gives 0, so its first item gets 1.
            int maxSeq = docs.size() > 0 ? docs.get(0).getInt("dseq") : 0;

            //保存
            if (OperationStatus.ADDNEW == status) {
                //新增
                DynamicObject enumItem = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(this.getView(), "epbs_enum_item"));
                enumItem.set("number", number);
                enumItem.set("name", newName);
                enumItem.set("datatype", datatype);
                enumItem.set("model", modelId);
                enumItem.set("dseq", maxSeq + 1);
                enumItem.set("isonlyleaf", this.getModel().getValue("isonlyleaf"));
                enumItem.set("isallowmulti", this.getModel().getValue("isallowmulti"));
                enumItem.set("multiseparator", this.getModel().getValue("multiseparator"));
                enumItem.set("remark", this.getModel().getValue("remark"));
                // The same user is recorded as both creator and modifier of a new item.
                long currUserId = RequestContext.get().getCurrUserId();
                enumItem.set("creator", currUserId);
                enumItem.set("createtime", TimeServiceHelper.now());
                enumItem.set("modifier", currUserId);
                enumItem.set("modifytime", TimeServiceHelper.now());
                enumItem.set("selecttype",this.getModel().getValue("selecttype"));
                //提交
                SaveServiceHelper.save(new DynamicObject[]{enumItem});

                //日志
                OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.ADD, OperationMsgUtil.getSaveSucTipWithNumber(number));
                //提示
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EnumItemEditPlugin_3", "epm-epbs-formplugin"));
            } else if (OperationStatus.EDIT == status) {
                // The stored record is loaded by id, and the form's values are copied onto it.
                // Creator, create time and dseq keep their stored values.
                DynamicObject enumItem = BusinessDataServiceHelper.loadSingle(enumItemId, getMetaDataEntity(this.getView(), "epbs_enum_item"));
                enumItem.getString("name");
                Object dataType = this.getModel().getValue("datatype");
                enumItem.set("number", this.getModel().getValue("number"));
                //名称
                enumItem.set("name", this.getModel().getValue("name"));
                enumItem.set("datatype", dataType);
                enumItem.set("isonlyleaf", this.getModel().getValue("isonlyleaf"));
                enumItem.set("isallowmulti", this.getModel().getValue("isallowmulti"));
                enumItem.set("multiseparator", this.getModel().getValue("multiseparator"));
                enumItem.set("remark", this.getModel().getValue("remark"));
                enumItem.set("modifier", RequestContext.get().getCurrUserId());
                enumItem.set("modifytime", TimeServiceHelper.now());
                enumItem.set("selecttype",this.getModel().getValue("selecttype"));
                SaveServiceHelper.save(new DynamicObject[]{enumItem});

                //重新保存所属枚举值
                DynamicObject[] enumValue = BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(), "epbs_enum_val"), "name,datatype",
                        new QFilter("enumitemid", "=", enumItem.getLong("id")).toArray());
                SaveServiceHelper.save(enumValue);

                //日志
                OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.UPDATE, OperationMsgUtil.getSaveSucTipWithNumber(number));
                //提示
                this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "EnumItemEditPlugin_4", "epm-epbs-formplugin"));

                //只有修改的时候，清除缓存
                EpbsEnumCacheHelper.invalidate(enumItemId);
            }

            //清空控件变化标记
            getModel().setDataChanged(false);

            this.getView().close();
        }
    }

    /**
     * 模型ID
     */
    private long getModelId() {
        // A missing or unparsable parameter becomes whatever LongUtil.toLong returns for it.
        long model = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        EpbsModelCacheHelper.get(model);
        return model;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("isallowmulti".equals(e.getProperty().getName())){
            // Only the first entry of the change set is read, and the separator's enabled state
            // follows the checkbox's new value.
            if((boolean)e.getChangeSet()[0].getNewValue()){
                getView().setEnable(true, "multiseparator");
            }else{
                getView().setEnable(false, "multiseparator");
            }
        }
        // This runs after every property change, so switching the data type shows or hides the
        // multi-select fields at once.
        setViewMutilVisable();
    }

    private void setViewMutilVisable(){
        // Hiding the fields does not clear their values, so a ticked multi-select left on a
        // non-text type is still rejected at save time.
        String datatype = String.valueOf(this.getModel().getValue("datatype"));
        if (EnumManDataTypeEnum.TXT.getOIndex().equals(datatype)) {
            getView().setVisible(true, "isallowmulti","multiseparator");
        } else {
            // 非文本类型，隐藏多选标记和分隔符
            getView().setVisible(false, "isallowmulti","multiseparator");
        }
    }

}
