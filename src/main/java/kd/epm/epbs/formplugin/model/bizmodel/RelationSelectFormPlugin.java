/*
 * Backs a dialog for defining one relation field of a business model and returning it to the
 * parent form. New data is seeded from the form's custom parameters, and the enum picker is
 * limited to the current model. On a "donothing" operation, beforeDoOperation runs its checks in
 * order and cancels at the first failure: number format, duplicate number, repeated common
 * members, then a required dimension view or base data range depending on type. After a successful
 * "btnok", createRelationData reads the same model fields into one map, reusing createViewMap and
 * getBaseDataEntryentity so the returned values match what was validated.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public abstract class RelationSelectFormPlugin extends RelationBaseInfoFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The form may have no "enum" field, so the listener is only added when getControl finds
        // the control.
        BasedataEdit enumControl = (BasedataEdit) this.getControl("enum");

        if (enumControl != null) {
            enumControl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                // getModelId() is called each time the picker opens, so only enums belonging to
                // the current model can be chosen.
                beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", getModelId()));
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // "modelType" is stored on the data because beforeDoOperation later reads it to pick the
        // number rules.
        this.getModel().setValue("modelType", this.getFormCustomParam("modelType"));
        this.getModel().setValue("isextmulti", this.getFormCustomParam("isextmulti"));

    }

    /**
     * 获取参数的id
     *
     * @return
     */
    @Override
    public long getId() {
        Object id = this.getFormCustomParam("id");
        // Any value that is not a Long, including an absent parameter or an Integer, gives 0L.
        return id instanceof Long ? (Long) id : 0L;
    }

    private Long getDimensionId() {
        return (Long) this.getModel().getValue("dimension_id");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Pushes the values just entered on the client into the model, so the checks below read
        // the user's current input rather than stale values.
        getView().getModel().updateCache();//更新前端数据到后端

        FormOperate op = (FormOperate) args.getSource();
        String opType = op.getType();
        // Only "donothing"-type operations are validated; every other operation type passes
        // through untouched.
        if ("donothing".equals(opType)) {
            String number = (String) this.getModel().getValue("number");
            //校验编码
            try {
                // The flag is true only when modelType equals the MUITL value. A KDBizException
                // from the check becomes a tip, and the operation is cancelled.
                BizModelServiceHelper.checkFieldNumber(BizModelTypeEnum.MUITL.getValue().equals(this.getModel().getValue("modelType")), number);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
                args.setCancel(true);
                return;
            }

            //校验维度编码重复
            Object numberCache = this.getView().getFormShowParameter().getCustomParam("number_cache");
            if (!ObjectUtils.isEmpty(numberCache)) {
                // The comparison ignores case. For example, a cache of "Entity,Account" becomes
                // {entity, account}, and the number "ACCOUNT" lowercases to "account", so it is
                // reported as a duplicate.
                HashSet<String> set = new HashSet<>(Arrays.asList(numberCache.toString().toLowerCase(Locale.ENGLISH).split(",")));
                if (set.contains(number.toLowerCase(Locale.ENGLISH))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”编码重复。", "ManageObjectPlugin_5", "epm-epbs-formplugin", new Object[0]), number));
                    args.setCancel(true);
                    return;
                }
            }

            //校验公共维度有重复
            if (this.checkCommonMemberRepeat(true)) {
                args.setCancel(true);
                return;
            }

            Object type1 = this.getModel().getValue("type");
            if (!ObjectUtils.isEmpty(type1)) {
                // For a DIMLIB type the decision moves to "sourcedim"; a non-empty dimension view
                // is required only when sourcedim is DIMLIB as well.
                if (RelationTypeEnum.DIMLIB.getType().equals(type1)) {
                    type1 = this.getModel().getValue("sourcedim");
                    if (RelationTypeEnum.DIMLIB.getType().equals(type1)) {
                        String memberMap = this.createViewMap();
                        if (StringUtils.isEmpty(memberMap)) {
                            this.getView().showTipNotification(ResManager.loadKDString("维度视图不能为空。", "RelationSelectFormPlugin_7",
                                    "epm-epbs-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }

                    }
                } else if (RelationTypeEnum.BASICDATA.getType().equals(type1)) {
                    // A BASICDATA relation needs at least one non-blank basedataval row; blank
                    // rows are dropped before this emptiness check.
                    List<String> baseDataEntryentity = getBaseDataEntryentity();
                    if (CollectionUtils.isEmpty(baseDataEntryentity)) {
                        this.getView().showTipNotification(ResManager.loadKDString("基础资料成员可选范围不能为空。", "RelationSelectFormPlugin_5",
                                "epm-epbs-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }

    }


    /**
     * 确定后将关联定义数据返回给父页面
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result counts as success; only an explicitly failed result stops the data from
        // being returned.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("btnok".equals(operateKey)) {
            // The parent always receives a list holding exactly one relation map.
            List<Map<String, Object>> returnData = new ArrayList<>(16);
            returnData.add(createRelationData());
            this.getView().returnDataToParent(returnData);

        }
    }

    private Map<String, Object> createRelationData() {
        Map<String, Object> resultMap = new HashMap<>(16);
        DynamicObject modelobj = this.getModel().getDataEntity();

        String number = modelobj.getString("number");
        Object name = modelobj.get("name");
        Object description = modelobj.get("description");
        long dimensionId = getDimensionId();
        long refdimensionId = modelobj.getLong("dimensionref_id");

        resultMap.put("dimname", name);
        resultMap.put("dimdescription", description);
        resultMap.put("dimnumber", number);

        String type = modelobj.getString("type");

        // dimension_id is written first, and a non-zero dimensionref_id then overwrites it. With
        // ids 10 and 20, "dimension" ends up as 20; when both are 0, the key is not set.
        if (dimensionId != 0L) {
            resultMap.put("dimension", dimensionId);
        }

        if (refdimensionId != 0L) {
            resultMap.put("dimension", refdimensionId);
        }

        resultMap.put("ismustinput", modelobj.getString("ismustinput"));
        resultMap.put("datatype", modelobj.getString("datatye"));
        resultMap.put("type", type);
        resultMap.put("ismetric", modelobj.getBoolean("ismetric"));

        // For DIMLIB, type is replaced by sourcedim, so the branch below dispatches on the source.
        // For example, type DIMLIB with sourcedim MODEL takes dimtable from dimensionref.
        // dynamic_calc comes from "dynamic_calc" on this path and from "metric_dynamic_calc"
        // otherwise.
        if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
            type = modelobj.getString("sourcedim");
            resultMap.put("sourcedim", type);
            resultMap.put("dynamic_calc", modelobj.getBoolean("dynamic_calc"));
        } else {
            resultMap.put("dynamic_calc", modelobj.getBoolean("metric_dynamic_calc"));
        }

        //如果选择的是公共维度，则取公共维度
        if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
            // A common dimension contributes its number as dimtable and the comma-joined ids of
            // the selected views as dimview.
            DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
            resultMap.put("dimtable", dimension.get("number"));
            resultMap.put("dimview", createViewMap());
        } else if (RelationTypeEnum.MODEL.getType().equals(type)) {
            DynamicObject dimensionref = (DynamicObject) getModel().getValue("dimensionref");
            resultMap.put("dimtable", dimensionref.get("number"));
        } else if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
            // The base data branch also writes sourcedim and overwrites the dynamic_calc set above
            // with the "dynamic_calc" field.
            List<String> basedatavalList = getBaseDataEntryentity();
            resultMap.put("basedataval", basedatavalList);

            FieldF7DyInfo fieldF7DyInfo = getFieldF7DyInfo();
            resultMap.put("bdfieldname", fieldF7DyInfo.getFieldName());
            resultMap.put("bdfieldnumber", fieldF7DyInfo.getFieldNumber());
            resultMap.put("bdshowfieldnumber", fieldF7DyInfo.getShowFieldNumber());
            resultMap.put("bdiscustom", fieldF7DyInfo.getIsCustom());
            resultMap.put("bdobjectid", fieldF7DyInfo.getObjectId());
            resultMap.put("bdobjectname", fieldF7DyInfo.getObjectName());

            type = modelobj.getString("sourcedim");
            resultMap.put("sourcedim", type);
            resultMap.put("dynamic_calc", modelobj.getBoolean("dynamic_calc"));


        } else if (RelationTypeEnum.NOTHING.getType().equals(type)) {
            // With no relation, dimtable is an empty string, and the enum id and field size are
            // passed instead.
            resultMap.put("dimtable", "");
            resultMap.put("enum", this.getModel().getValue("enum_id"));
            resultMap.put("fieldsize", this.getModel().getValue("fieldsize"));
        }
        return resultMap;
    }

    @NotNull
    private List<String> getBaseDataEntryentity() {
        // Blank basedataval rows are skipped, so the list is empty, never null, when no row holds
        // a value.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("basedataentryentity");
        List<String> basedatavalList = new ArrayList<>(entryEntity.size());
        for (DynamicObject dim : entryEntity) {
            String basedataval = dim.getString("basedataval");
            if (StringUtils.isNotBlank(basedataval)) {
                basedatavalList.add(basedataval);
            }
        }
        return basedatavalList;
    }

    /**
     * 获取公共维度关联的id列表
     *
     * @return
     */
    private String createViewMap() {
        MulBasedataDynamicObjectCollection dys = (MulBasedataDynamicObjectCollection) this.getModel().getValue("dimview");
        // Joins the fbasedataid_id of each selected view with commas, giving an empty string when
        // none is selected; beforeDoOperation treats that as a missing view.
        return dys.stream().map(e -> e.getString("fbasedataid_id")).collect(Collectors.joining(","));
    }

}
