/*
 * Runs the editing form for a business data model and its field list, the "dimlist" entry. For an
 * unsaved model, the list is filled from the business domain's dimension references and, for union
 * models, from a serialized field list passed in as a custom parameter; a saved model's list is
 * filled from its stored field records. Clicking a row copies it into side-panel header fields,
 * and setRowData writes side-panel edits back to the row. Save checks the header and rows, then
 * buildBizModel and buildDimList turn the view into records. Child forms for adding, importing,
 * priorities and enabling return their results through closedCallBack. Base-data member ranges sit
 * in the page cache, keyed by field id, and are read by the side panel, checkList and
 * buildDimList.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.business.integratedmode.EpbsIntegratedModelHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelEnableTask;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelField;
import kd.epm.epbs.business.model.bizmodel.combination.UnionModelBean;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErClickRowCache;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.ModelErRefResponse;
import kd.epm.epbs.business.model.bizmodel.er.RelationViewBaseDatasBean;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.RelationFieldBaseDatasBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CloneHelper;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.jetbrains.annotations.NotNull;

/**
 *     模型
 */
public abstract class BizDataModelFormPlugin extends BizModelFormPlugin implements RowClickEventListener, HyperLinkClickListener, IBizRelationFrom, IRelationFieldInfoFrom, IBizDataModelEnableForm {

    /**
     * Toolbar item key handled in itemClick; confirmCallBack also acts on the same text as a
     * confirm callback id.
     */
    public static final String BTN_ENABLE = "btn_enable";

    /**
     * Toolbar item key for disabling; it goes through the same checks as enabling before
     * clickEnable runs.
     */
    public static final String BTN_DISABLE = "btn_disable";

    /**
     * Custom parameter key under which showPriorityEdit passes the current "priorityvalue" text to
     * the priority form.
     */
    public static final String PRIORITY_CACHE = "priority_cache";

    /**
     * Entry entity listing the base-data members of the selected field; setBaseDataMemberlistInfo
     * rebuilds it from the page cache on every row change.
     */
    public static final String BASEDATA_ENTRYENTITY = "basedataentryentity";

    /**
     * Toolbar item key that opens the union model form through openUnionModel.
     */
    public static final String BTN_UNIONMODEL = "btn_unionmodel";

    /**
     * Toolbar item key that asks for confirmation before data initialisation; the work itself runs
     * in confirmCallBack.
     */
    public static final String BTN_INITDATA = "btn_initdata";

    /**
     * Dimension types returned by getDefaultDimTypeList; Arrays.asList gives a fixed-size list, so
     * callers cannot add or remove entries.
     */
    public static final List<DimTypeEnum> defaultDimList = Arrays.asList(DimTypeEnum.Entity,DimTypeEnum.Account,DimTypeEnum.Year,DimTypeEnum.Period);

    /**
     * Adds the same "model equals current model id" filter to both enum pickers. The null checks
     * let registration skip either picker when the form does not contain that control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("priority");
        BasedataEdit a_enum = this.getControl("a_enum");
        if (a_enum != null) {
            // The filter is built inside the listener, so it uses the model id current at the
            // moment the picker opens, not at registration.
            a_enum.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", getModelId()));
            });
        }
        BasedataEdit enumBasedataEdit = this.getControl("enum");
        if (enumBasedataEdit != null) {
            enumBasedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", getModelId()));
                    }
            );
        }
    }

    /**
     * Maps the "modeltype" value to the enum and falls back to MUITL when no type matches; a null
     * "modeltype" value would fail on toString before the fallback is reached.
     */
    @Override
    protected BizModelTypeEnum getModelType() {
        BizModelTypeEnum bizModelType = BizModelTypeEnum.getBizModelType(this.getModel().getValue("modeltype").toString());
        if (bizModelType == null) {
            bizModelType = BizModelTypeEnum.MUITL;
        }
        return bizModelType;
    }

    /**
     * Seeds a new model from the form's custom parameters. The union values are written before the
     * storage type is chosen, because the isextmulti read at the storage step depends on the union
     * bean's isExtModel value set here. At the end the data-changed flag is cleared, so these
     * defaults do not count as unsaved edits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The bizModelType parameter has to map to a known type, because getValue is called on the
        // result without a null check.
        BizModelTypeEnum modelType = BizModelTypeEnum.getBizModelType((String) this.getFormCustomParam("bizModelType"));
        this.getModel().setValue("modeltype", modelType.getValue());
        // Objects.equals treats a missing isUnionModel parameter as false, so only an explicit
        // true takes the union path.
        Boolean isUnionModel = (Boolean) this.getFormCustomParam("isUnionModel");
        if (Objects.equals(isUnionModel, true)) {
            this.getModel().setValue("isUnion", true);
            UnionModelBean unionModelBean = (UnionModelBean) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("unionModelBean"));
            if (unionModelBean != null) {
                this.getModel().setValue("unionmodelid", unionModelBean.getId());
                this.getModel().setValue("isextmulti", unionModelBean.isExtModel());
                String number = unionModelBean.getNumber();
                // The union number is cut to its first 30 characters; a 35-character number keeps
                // characters 0 to 29, and a 12-character one is kept whole.
                number = number.length() > 30 ? number.substring(0, 30) : number;
                this.getModel().setValue("number", number);
                this.getModel().setValue("name", unionModelBean.getName());
            }
        }
        // The storage type is chosen only for a record that has no pkid yet: RELATION models get
        // the relation source type, extended multi-dimensional models get MDDX, and all others get
        // MDD.
        long pkId = this.getModel().getDataEntity().getLong("pkid");
        if (pkId == 0L) {
            if (modelType == BizModelTypeEnum.RELATION) {
                this.getModel().setValue("storagedbtype", DataSourceTypeEnum.RELATION.getNumber());
            } else if (this.getModel().getDataEntity().getBoolean("isextmulti")) {
                this.getModel().setValue("storagedbtype", DataSourceTypeEnum.MDDX.getNumber());
            } else {
                this.getModel().setValue("storagedbtype", DataSourceTypeEnum.MDD.getNumber());

            }
        }
        // The parent setup runs after the model type and storage type are in place; cubenumber is
        // then locked, since it is never typed in on this form.
        super.afterCreateNewData(e);
        this.getView().setEnable(false, "cubenumber");
        this.getModel().setDataChanged(false);
    }

    @Override
    protected List<DimTypeEnum> getDefaultDimTypeList() {
        return defaultDimList;
    }
    /**
     * After the parent load, the priority field display is rebuilt from "priorityvalue". The
     * data-changed flag is then cleared so the rebuild is not seen as a user edit.
     */
    @Override
    public void initData() {
        super.initData();
        BizModelServiceHelper.setPriorityValue(this, "priority", true);
        getModel().setDataChanged(false);
    }

    /**
     * Builds the list itself only for an unsaved model that belongs to a business domain; every
     * other case falls back to the parent's load of stored rows. The domain path loads the
     * domain's dimension references in "dseq" order, leaving out From and Route dimension types.
     * For multi-dimensional non-union models it then adds the missing default dimensions, and for
     * union models it appends one row for each union field.
     */
    @Override
    public void initDimList() {
        long id = this.getId();
        long doMainID = getBusinessdomainid();
        if (id == 0L && doMainID != 0L) {
            // From and Route dimension types are excluded here, just as loadDimList and
            // buildDimList drop them, so they never reach the field list.
            QFilter qFilter = (new QFilter("businessdomain", "=", doMainID))
                    .and("dimension.dtypeid.type", "not in", Arrays.asList(DimTypeEnum.From.getValue(), DimTypeEnum.Route.getValue()));
            DynamicObject[] dimRefs = BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(), "epbs_dimmodelref"), "dimension,aggoprttype,dimviews.view,createtype", qFilter.toArray(), "dseq");
            if (dimRefs.length > 0) {
                setDimListData(dimRefs);
            }

            // The view is refreshed before createLackDimList and the union rows run, so the rows
            // already set are the ones those steps build on.
            this.getView().updateView("dimlist");
            Boolean isUnionModel = (Boolean) this.getModel().getValue("isUnion");
            // Union models skip createLackDimList because their whole field set comes from the
            // union field list below.
            if (getModelType().isMuitlModel() && !Objects.equals(isUnionModel, true)) {
                createLackDimList();
            }
            EpbsModelCache modelCache = getModelCache();
            if (Objects.equals(isUnionModel, true)) {
                // When isUnion is true, the "unionBizModelFieldList" parameter must be present,
                // because isEmpty is called on it without a null check.
                Collection<UnionBizModelField> unionBizModelFieldList = (Collection) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("unionBizModelFieldList"));
                if (!unionBizModelFieldList.isEmpty()) {
                    // All rows are created in one batch; the counter i pairs the n-th union field
                    // with rows[n], in the collection's iteration order.
                    int[] rows = this.getModel().batchCreateNewEntryRow("dimlist", unionBizModelFieldList.size());
                    int i = 0;

                    for (UnionBizModelField unionBizModelField : unionBizModelFieldList) {
                        int row = rows[i++];
                        DynamicObject entry = this.getModel().getEntryRowEntity("dimlist", row);
                        BizModelFieldInfoBean bizModelFieldInfo = unionBizModelField.getBizModelFieldInfo();
                        // A union field taken from an existing business model is copied from that
                        // model's cached field bean. If that bean relates to a dimension library
                        // or a model, the row's type and dimension cells are locked. Fields
                        // without source info are built from the union field itself.
                        if (bizModelFieldInfo != null) {
                            BizModelFieldBean bizModelFieldBean = (BizModelFieldBean) EpbsModelCacheHelper.get(bizModelFieldInfo.getModeId()).getBizModelById(bizModelFieldInfo.getBizModelId()).getBizModelDim(bizModelFieldInfo.getFieldId());
                            this.setDimRow(bizModelFieldBean.beanToDynamicObject(modelCache), entry, row);
                            if (RelationTypeEnum.DIMLIB == bizModelFieldBean.getRelationType() || RelationTypeEnum.MODEL == bizModelFieldBean.getRelationType()) {
                                this.getView().setEnable(false, row, new String[]{"type", "dimension"});
                            }
                        } else {
                            this.setDimRow(unionBizModelField.beanToDynamicObject(modelCache), entry, row);
                        }
                    }

                }
            }
        } else {
            super.initDimList();
        }
    }

    /**
     * Copies the stored model's settings into the header. In copy mode cubenumber and enable are
     * not taken over, so the copy starts with no cube number and not enabled. With no stored
     * record, stepconsolidate defaults to whether the domain is a consolidation domain.
     */
    @Override
    protected void setBaseInfo(DynamicObject dynamicObject) {
        super.setBaseInfo(dynamicObject);
        boolean consolidation = isDomainConsolidation();
        if (dynamicObject != null) {
            this.getModel().setValue("uniquecheckvalue", dynamicObject.get("uniquecheck"));
            this.getModel().setValue("priorityvalue", dynamicObject.get("priority"));
            if (!this.isCopy()) {
                this.getModel().setValue("cubenumber", dynamicObject.get("cubenumber"));
                this.getModel().setValue("enable", dynamicObject.get("enable"));
            }

            this.getModel().setValue("stepconsolidate", dynamicObject.get("stepconsolidate"));
            this.getModel().setValue("storagedbtype", dynamicObject.get("storagedbtype"));
            // These values are set inside beginInit/endInit so they load as initialisation rather
            // than user edits, which keeps them apart from the propertyChanged handling of
            // isextmulti.
            this.getModel().beginInit();
            this.getModel().setValue("isextmulti", dynamicObject.get("isextmulti"));
            this.getModel().setValue("isUnion", dynamicObject.get("isUnion"));
            this.getModel().setValue("unionmodelid", dynamicObject.get("unionmodelid"));
            this.getModel().setValue("modelsource", dynamicObject.get("modelsource"));
            this.getModel().endInit();
            // Runs after "enable" is loaded, because the lock state of the editing controls is
            // read from it.
            this.lockViewByEnable();
        } else {
            this.getModel().setValue("stepconsolidate", consolidation);
        }
        this.getView().setVisible(false, new String[]{"baseinfoap"});
        boolean useMultiCube = this.isMultiModel();
        // The step-consolidation option is shown only when the model is multi-dimensional and the
        // domain is a consolidation domain.
        this.getView().setVisible(useMultiCube && consolidation, new String[]{"stepconsolidate"});
    }

    /**
     * Loads this business model's stored field records in "dseq" order. Rows with no dimension are
     * plain fields and are always kept; rows whose dimension type is From or Route are dropped. An
     * unsaved model (id 0) returns null.
     */
    @Override
    protected DynamicObject[] loadDimList() {
        long id = this.getId();
        if (id != 0L) {
            return Arrays.stream(BusinessDataServiceHelper.load(
                    getMetaDataEntity(this.getView(), "epbs_relationmodelentity"),
                    "id,number,name,description,type,createtype,dimension,dimension,selectmodelid,businessdomainid,basedataid," +
                            "ismustinput,datatye ,enum,fieldsize,mddimtype,dimmembers.view,isenable,aggoprttype," +
                            "dimbasedatas.bdvalue,dimbasedatas.bdobjectid,dimbasedatas.bdobjectname,dimbasedatas.bdfieldnumber," +
                            "dimbasedatas.bdfieldname,dimbasedatas.bdiscustom,dimbasedatas.bdenableflag,ismetric,isfromsource",
                    (new QFilter("bizmodel", "=", id)).toArray(), "dseq"))
                    .filter(o -> {
                        if (o.get("dimension") == null) {
                            return true;
                        }
                        DimTypeEnum dimTypeEnum = DimTypeCacheHelper.get().getDimTypeById(o.getLong("dimension.dtypeid.id")).getDimTypeEnum();
                        return DimTypeEnum.From != dimTypeEnum && DimTypeEnum.Route != dimTypeEnum;
                    }) .toArray(DynamicObject[]::new);
        } else {
            return null;
        }
    }

    @Override
    public void setDimListData(DynamicObject[] dimList) {
        super.setDimListData(dimList);
    }

    /**
     * Returns the comma-joined ids of the unique-check fields, in the format buildBizModel writes
     * to "uniquecheck".
     */
    protected String getUniqueCheckValueFromView() {
        return (String) this.getModel().getValue("uniquecheckvalue");
    }

    /**
     * In copy mode the storage type is chosen again, by the same rule as afterCreateNewData. If
     * unique-check ids exist, every row is cloned with a new id and the unique-check text is
     * remapped to the new ids. Without the remap, setDimRow would look for the source model's row
     * ids and no copied row would be flagged unique.
     */
    @Override
    protected DynamicObject[] cloneDimListDataWithCopyOp(DynamicObject[] dimList) {
        BizModelTypeEnum modelType = this.getModelType();
        if (modelType == BizModelTypeEnum.RELATION) {
            this.getModel().setValue("storagedbtype", DataSourceTypeEnum.RELATION.getNumber());
        } else if (this.getModel().getDataEntity().getBoolean("isextmulti")) {
            this.getModel().setValue("storagedbtype", DataSourceTypeEnum.MDDX.getNumber());
        } else {
            this.getModel().setValue("storagedbtype", DataSourceTypeEnum.MDD.getNumber());

        }
        String value = (String) this.getModel().getValue("uniquecheckvalue");
        if (StringUtils.isNotEmpty(value)) {
            Map<String, String> old2NewIds = new HashMap(16);
            dimList = CloneHelper.clone(dimList, (oldDy, newDy) -> {
                this.changeDimListDataIdWithCopy(newDy);
                old2NewIds.put(oldDy.getString("id"), newDy.getString("id"));
            });
            // An example of the remap: "101,102", with 101 becoming 501 and 102 becoming 502,
            // turns into "501,502". An old id that has no clone is dropped by the nonNull filter.
            String newValue = Arrays.stream(value.split(",")).map(old2NewIds::get).filter(Objects::nonNull).collect(Collectors.joining(","));
            this.getModel().setValue("uniquecheckvalue", newValue);
            return dimList;
        } else {
            return super.cloneDimListDataWithCopyOp(dimList);
        }
    }

    /**
     * Fills one list row from one of two sources. A domain dimension reference (record type
     * epbs_dimmodelref) always becomes a new required dimension-library row with a fresh global id
     * and issync false. Any other record is a stored field: it keeps its own id, and its values
     * are copied across one by one.
     */
    @Override
    public void setDimRow(DynamicObject dimRef, DynamicObject row, int rowIndex) {
        super.setDimRow(dimRef, row, rowIndex);
        if (dimRef.getDynamicObjectType().getName().equals(getMetaDataEntity(this.getView(), "epbs_dimmodelref"))) {
            DynamicObject dimension = dimRef.getDynamicObject("dimension");
            long entryId = GlobalIdUtil.genGlobalLongId();
            row.set("id",entryId);
            row.set("dimnumber", dimension.getString("number"));
            row.set("dimname", dimension.get("name"));
            row.set("type", RelationTypeEnum.DIMLIB.getType());
            row.set("ismustinput", true);
            // Only the CONSOLIDATION create type is carried over from a domain reference; every
            // other reference is recorded as BUSINESSDIM.
            if (BizModelCreateTypeEnum.CONSOLIDATION.getValue().equals(dimRef.getString("createtype"))) {
                row.set("createtype", BizModelCreateTypeEnum.CONSOLIDATION.getValue());
            } else {
                row.set("createtype", BizModelCreateTypeEnum.BUSINESSDIM.getValue());
            }

            row.set("dimension", dimension);
            row.set("mddimtype", MDDimTypeEnum.NORMAL.getType());
            row.set("issync", false);
        } else {

            String type = dimRef.getString("type");
            long id = dimRef.getLong("id");
            // A row is flagged unique when its id appears in the comma-joined "uniquecheckvalue"
            // text built by buildBizModel.
            if (getUniqueCheckValueFromView().contains(String.valueOf(id))) {
                row.set("isunique", true);
            }
            row.set("id",id);
            row.set("dimnumber", dimRef.get("number"));
            row.set("dimname", dimRef.get("name"));
            row.set("dimdescription", dimRef.getString("description"));
            row.set("dynamic_calc", BizModelStorageTypeEnum.DYNAMIC_CALC.getValue().equals(dimRef.getString("aggoprttype")));
            // Rows of MODEL type are shown as DIMLIB rows; every other type is kept as stored.
            if (RelationTypeEnum.DIMLIB.getType().equals(type)||RelationTypeEnum.MODEL.getType().equals(type)) {
                row.set("type", RelationTypeEnum.DIMLIB.getType());
            } else{
                row.set("type", type);
                // Base-data rows also need their member range in the page cache before the side
                // panel or checkList can read it.
                if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                    setBaseDataRow(dimRef,row);
                }
            }
            row.set("createtype", dimRef.get("createtype"));

            String createType = row.getString("createtype");
            DynamicObject dimension = dimRef.getDynamicObject("dimension");
            // If the stored name is empty, the dimension's name is always used. If it is not
            // empty, the dimension's name replaces it only for the four listed create types, and
            // the stored name stays for the rest.
            if (dimension != null ) {
                row.set("dimension", dimension);
                ILocaleString name = dimRef.getLocaleString("name");
                if (name != null && !name.isEmpty()) {
                    if (createType.equals(BizModelCreateTypeEnum.ADDDMIN.getValue()) || createType.equals(BizModelCreateTypeEnum.SELECTDIM.getValue()) || createType.equals(BizModelCreateTypeEnum.BUSINESSDIM.getValue())|| createType.equals(BizModelCreateTypeEnum.CONSOLIDATION.getValue())) {
                        row.set("dimname", dimension.get("name"));
                    }
                } else {
                    row.set("dimname", dimension.get("name"));
                }
            }
            row.set("ismustinput", dimRef.get("ismustinput"));
            // The stored property "datatye" feeds the row's "datatype" cell; buildDimList writes
            // it back the same way.
            row.set("datatype", dimRef.get("datatye"));
            row.set("enum", dimRef.get("enum"));
            row.set("fieldsize", dimRef.get("fieldsize"));
            row.set("mddimtype", dimRef.get("mddimtype"));
            // The row's "issync" flag comes from the stored "isenable"; beforeDeleteRow and
            // fieldDddClose use it to treat the field as already synced.
            row.set("issync", dimRef.get("isenable"));
            row.set("ismetric", dimRef.get("ismetric"));
            row.set("isfromsource", dimRef.get("isfromsource"));
        }
    }

    /**
     * Rebuilds a base-data field's member range into the page cache, keyed by the field id. Each
     * stored member gets a freshly generated string id and vflag "1", and the LinkedHashMap keeps
     * stored order. The base-data object and display-field settings are then taken from the first
     * member only.
     */
    protected void setBaseDataRow(DynamicObject dimRef, DynamicObject row) {
        DynamicObjectCollection dimbasedatas = dimRef.getDynamicObjectCollection("dimbasedatas");
        long id = dimRef.getLong("id");
        Map<String,RelationViewBaseDatasBean> baseData = new LinkedHashMap<>(dimbasedatas.size());
        for (DynamicObject dimbasedata : dimbasedatas) {
            RelationViewBaseDatasBean relationFieldBaseDatasBean = new RelationViewBaseDatasBean();
            String vid = GlobalIdUtil.genStringId();
            String bdvalue = dimbasedata.getString("bdvalue");
            relationFieldBaseDatasBean.setBdValue(bdvalue);
            relationFieldBaseDatasBean.setBdVid(vid);
            relationFieldBaseDatasBean.setBdVflag("1");
            relationFieldBaseDatasBean.setBdEnableFlag(dimbasedata.getBoolean("bdenableflag"));
            baseData.put(vid, relationFieldBaseDatasBean);
        }
        // The cache write also happens when the field has no members, so it replaces any earlier
        // range for this id with an empty map.
        this.cacheBaseDataMember(this.getPageCache(), baseData, id);
        if (!dimbasedatas.isEmpty()) {
            DynamicObject dy = (DynamicObject) dimbasedatas.get(0);
            // The object name is looked up live from epbs_basedataobject; the stored bdobjectname
            // is used only when that lookup finds nothing.
            DynamicObject objectNameDyc  = QueryServiceHelper.queryOne("epbs_basedataobject", "name",
                    new QFilter("id", "=", dy.getLong("bdobjectid")).toArray());
            if (objectNameDyc!=null){
                row.set("bdobjectname_l", objectNameDyc.getString("name"));
            }else{
                row.set("bdobjectname_l", dy.getString("bdobjectname"));
            }
            boolean bdiscustomL = dy.getBoolean("bdiscustom");
            row.set("bdobjectid_l",dy.get("bdobjectid"));
            row.set("bdiscustom_l",bdiscustomL);
            String bdfieldnumber = dy.getString("bdfieldnumber");
            // The shown field number is prefixed by whether the field is custom: custom field
            // "code" becomes "c.code", and a non-custom one becomes "z.code".
            row.set("bdshowfieldnumber_l", bdiscustomL? "c."+bdfieldnumber:"z."+bdfieldnumber);
            row.set("bdfieldnumber_l", bdfieldnumber);
            row.set("bdfieldname_l", dy.getString("bdfieldname"));
        }
        // A set "basedataid" takes precedence over the object id taken from the first member.
        DynamicObject basedata = dimRef.getDynamicObject("basedataid");
        if (basedata!=null){
            row.set("bdobjectid_l",basedata.get("id"));
        }
    }


    /**
     * Shows the cached member range of the given field in the member entry. The entry is emptied
     * first, and it stays empty when the field has nothing cached.
     */
    public void setBaseDataMemberlistInfo(Long id) {
        this.getModel().deleteEntryData(BASEDATA_ENTRYENTITY);
        Map<String,RelationViewBaseDatasBean> mapData = this.getBaseDataMember(this.getPageCache(),  id);
        if (mapData == null || mapData.isEmpty()) {
            return;
        }
        // The counter starts at 0 and matches the batch-created rows only because the entry was
        // emptied just before; rows follow the map's insertion order.
        int i = 0;
            this.getModel().batchCreateNewEntryRow(BASEDATA_ENTRYENTITY, mapData.size());
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(BASEDATA_ENTRYENTITY);
            for (Map.Entry<String,RelationViewBaseDatasBean> mapEntry : mapData.entrySet()) {
                DynamicObject entry = dynamicObjects.get(i);
                entry.set("vid_bd", mapEntry.getKey());
                entry.set("vflag_bd", mapEntry.getValue().getBdVflag());
                entry.set("enableflag_bd", mapEntry.getValue().getBdEnableFlag());
                entry.set("basedataval", mapEntry.getValue().getBdValue());
                i++;
            }
        this.getView().updateView(BASEDATA_ENTRYENTITY);
    }

    /**
     * Reacts to header and row edits. Changing "ismetric" recomputes the current multi-dimensional
     * type. Blanking "priority" also blanks "priorityvalue". Turning off "isextmulti" is refused
     * while any row has the NEW_FIELD create type. Dimension, type and model-type changes go to
     * their own handlers.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("ismetric".equals(name)) {
            String type = getModel().getValue("type").toString();
            // The multi-dimensional type depends on both the field type and the metric flag, so it
            // is recomputed whenever the flag changes.
            getModel().setValue("mddimtype", MDDimTypeEnum.getMDDimTypeEnum(type, (Boolean) getModel().getValue("ismetric")).getType());
        } else if ("priority".equals(name)) {
            Object newData = e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newData)) {
                getView().getModel().setValue("priorityvalue", "");
            }
        } else if ("isextmulti".equals(name)) {
            if (!(Boolean) getModel().getValue("isextmulti") && getModel().getEntryEntity("dimlist").stream().anyMatch(o -> o.getString("createtype").equals(BizModelCreateTypeEnum.NEW_FIELD.getValue()))) {
                getView().showTipNotification(ResManager.loadKDString("已存在新增字段，不允许关闭拓展多维。","BizDataModelFormPlugin_1", "epm-epbs-formplugin",new Object[0]));
                // Setting the value back to true re-enters propertyChanged, but the guard above
                // only acts when the value is false, so this does not loop.
                getModel().setValue("isextmulti", true);
            }
        } else if ("dimension".equals(name)) {
            this.dimensionChange(e.getChangeSet()[0].getRowIndex());
        } else if ("type".equals(name)) {
            this.typeChange(e.getChangeSet()[0].getRowIndex());
        } else if ("modeltype".equals(name)) {
            this.modeTypeChange();
        }

    }

    /**
     * Uses the same rule as the "isextmulti" guard: once any row has the NEW_FIELD create type,
     * changing the model type forces extended multi-dimensional storage on.
     */
    protected void modeTypeChange() {
        if (getModel().getEntryEntity("dimlist").stream().anyMatch(o -> o.getString("createtype").equals(BizModelCreateTypeEnum.NEW_FIELD.getValue()))) {
            getModel().setValue("isextmulti", true);
        }
    }

    /**
     * Copies the newly chosen dimension's short number into "shortnumber", clearing it when the
     * dimension is removed, then re-applies the row's lock state. The lock uses a cache fetched
     * through getCacheClearThreadOnlyForBuildModel.
     */
    protected void dimensionChange(int index) {

        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(getModelId());
        DynamicObject entryRowEntity = (DynamicObject) this.getModel().getEntryRowEntity("dimlist", index);
        DynamicObject dimension = entryRowEntity.getDynamicObject("dimension");
        if (dimension!=null) {
            getModel().setValue("shortnumber",  dimension.get("shortnumber"));
        }else{
            getModel().setValue("shortnumber",  null);
        }
        this.lockDimRow(modelCache,entryRowEntity, index);
    }

    /**
     * A type change is handled by re-running the row-click logic for that row, so the side panel
     * is rebuilt for the new type.
     */
    protected void typeChange(int index) {
        this.clickRow(index);
    }


    /**
     * Only the side-panel fields in mulistList and dimListFields report that they need writing
     * back to the row.
     */
    @Override
    public boolean needSetRowData(String field) {
        return mulistList.contains(field) || dimListFields.contains(field);
    }

    @Override
    public boolean needSetDimInfo(String field) {
        return false;
    }

    @Override
    protected String getBizModelEntity() {
        return this.getModelCache().getMetaDataEntity("epbs_bizmodel");
    }

    /**
     * Save-type operations first check for repeated ER members; checkErMemberRepeat cancels the
     * operation itself, and returning here keeps further checks from adding more messages. Save
     * and save-and-enable then check the required header fields and the rows. Deleting entry rows
     * is checked separately in beforeDeleteRow.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operation = ((FormOperate) args.getSource()).getOperateKey();
        if(checkErMemberRepeat(args,operation)){
            return;
        }
        if ("save".equals(operation) || "saveandenable".equals(operation)) {
            if (beforeCheckNullView()) {
                args.setCancel(true);
                return;
            }
            this.preSaveData(args);
        }
        if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            String operateKey = deleteEntry.getOperateKey();
            if ("deleteentry".equals(operateKey)) {
                beforeDeleteRow(args);
            }
        }
    }


    /**
     * Runs two passes over the selected rows. The first collects every inherited row (createtype
     * "3", as tested by isFromDomain) and reports them together. Only if none is found, the second
     * pass asks the ER helper about each synced row: having data or being referenced cancels at
     * the first such row.
     */
    protected void beforeDeleteRow(BeforeDoOperationEventArgs args){
        long id = this.getId();
        EntryGrid entryGrid = this.getControl("dimlist");
        int[] selectRows = entryGrid.getSelectRows();
        List<String> errorMsgInheritList = Lists.newArrayListWithExpectedSize(16);

        if (selectRows.length > 0) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimlist");
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRow);
                if (isFromDomain(dynamicObject)) {
                    errorMsgInheritList.add(dynamicObject.getString("dimname"));
                }
            }
            if (CollectionUtils.isNotEmpty(errorMsgInheritList)) {
                // Inherited names are joined with "、", so selecting inherited rows A and B gives a
                // single message listing "A、B".
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("“%s”是从业务模型继承的维度，不可删除。", "BizModelMuitlFormPlugin_5", "epm-epbs-formplugin", new Object[0])
                                , String.join("、", errorMsgInheritList))
                );
                args.setCancel(true);
                return;
            }
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRow);
                if (dynamicObject.getBoolean("issync")) {
                    // Synced rows are checked against the cached business model of this form's id,
                    // so only fields that were already enabled reach the ER reference check.
                    BizModelBean bizModelBean = getModelCache().getBizModelById(id);
                    ModelErRefResponse modelErRefResponse = BizModelErServiceHelper.checkHasRefCommon(dynamicObject.getLong("id"), bizModelBean);
                    if (modelErRefResponse.getErrorFlag()) {
                        if (modelErRefResponse.getHasData()) {
                            this.getView().showTipNotification(ResManager.loadKDString("数据表存在数据，不允许删除维度，如确实需要删除，请联系数据库管理员清空数据后再进行字段删除操作。", "BizDataModelFormPlugin_5", "epm-epbs-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                        if (modelErRefResponse.getHasRef()) {
                            this.getView().showTipNotification(String.format(
                                    ResManager.loadKDString("“%1$s”字段已被%2$s引用，不允许删除。", "BizModelRelationFormPlugin_3", "epm-epbs-formplugin", new Object[0])
                                    , dynamicObject.getString("dimname")
                                    , modelErRefResponse.getRefTypeName()
                            ));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only for the dowd, save and saveandenable operations. When the shared repeat check
     * finds a repeat, it cancels the operation and returns true so the caller stops.
     */
    public boolean checkErMemberRepeat(BeforeDoOperationEventArgs args,String operation){
        if (!"dowd".equals(operation) && !"save".equals(operation) && !"saveandenable".equals(operation)){
            return false;
        }
        boolean hasRepeat =this.checkCommonMemberRepeat(true);
        if (hasRepeat) {
            args.setCancel(true);
        }
        return hasRepeat;
    }

    /**
     * Toolbar version of the repeat check, for close, disable and enable. With no operation
     * arguments to cancel, it only returns the result, and itemClick returns on true.
     */
    public boolean checkErMemberRepeatItemClick(String operation){
        if (!"btn_close".equals(operation) && !"btn_disable".equals(operation) && !"btn_enable".equals(operation)){
            return false;
        }
        return this.checkCommonMemberRepeat(true);
    }

    /**
     * Returns true and shows a message when the header or rows stop a save. A single message names
     * all missing header fields, and each piece ends in "、". With number and name both blank, the
     * detail is two pieces, and the substring drops the final "、" before it fills the %s. A null
     * name is caught by the empty check before its length is read. Names over 50 characters are
     * then refused, and the rows go through checkList.
     */
    private boolean beforeCheckNullView() {
        String number = (String) this.getModel().getValue("number");
        String name = ((OrmLocaleValue) this.getModel().getValue("name")).getDefaultItem();
        String errorMsg = ResManager.loadKDString("请按要求填写%s。", "BizModelRelationFormPlugin_4", "epm-epbs-formplugin", new Object[0]);
        String errorMsgDetail = "";
        if (StringUtils.isBlank(number)) {
            errorMsgDetail = errorMsgDetail + ResManager.loadKDString("“编码”、", "BizModelRelationFormPlugin_5", "epm-epbs-formplugin", new Object[0]);
        }

        if (ObjectUtils.isEmpty(name)) {
            errorMsgDetail = errorMsgDetail + ResManager.loadKDString("“名称”、", "BizModelRelationFormPlugin_6", "epm-epbs-formplugin", new Object[0]);
        }

        if (StringUtils.isBlank(errorMsgDetail)) {
            errorMsg = "";
        } else {
            errorMsg = String.format(errorMsg, errorMsgDetail.substring(0, errorMsgDetail.length() - 1));
        }

        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            return true;
        } else if (name.length() > 50) {
            this.getView().showTipNotification(ResManager.loadKDString("名称最多可录入50个字，请修改后重试。", "BizModelRelationFormPlugin_9", "epm-epbs-formplugin", new Object[0]));
            return true;
        }
        // The data entity is fetched fresh here so that checkList sees current row values.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("dimlist");
        return this.checkList(entryEntity);
    }

    /**
     * The case-insensitive number check and the reserved-number check may each cancel the
     * operation but do not stop it, so checkList still runs and can add its own message.
     */
    private void preSaveData(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        this.checkIngoreNumber(entryEntity, args);
        if (this.checkList(entryEntity)) {
            args.setCancel(true);
        }
    }

    /**
     * Returns true at the first invalid row, after showing why. MODEL rows need a business domain
     * or business model id. DIMLIB rows need a dimension view. Both kinds need a dimension.
     * BASICDATA rows need a non-empty member range in the page cache. A null collection counts as
     * valid.
     */
    private Boolean checkList(DynamicObjectCollection entryEntity) {
        Boolean flag = false;
        if (entryEntity == null) {
            return flag;
        }
        for (DynamicObject dim : entryEntity) {
            String number = dim.getString("dimnumber");
            String type= dim.get("type").toString();
            if (RelationTypeEnum.DIMLIB.getType().equals(type) || RelationTypeEnum.MODEL.getType().equals(type)) {
                if (RelationTypeEnum.MODEL.getType().equals(type)) {
                    long businessdomainidL = dim.getLong("businessdomainid");
                    long bizmodelL = dim.getLong("bizmodel");
                    if (bizmodelL == 0L && businessdomainidL == 0L) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("编码“%s”的模型不能为空。", "BizModelRelationFormPlugin_10", "epm-epbs-formplugin", new Object[0]), number));
                        return true;
                    }
                } else {
                    if (StringUtils.isEmpty(dim.getString("dimview"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("维度视图不能为空。", "BizModelRelationFormPlugin_11", "epm-epbs-formplugin", new Object[0]));
                        return true;
                    }
                }

                long dimensionL = dim.getLong("dimension_id");
                if (dimensionL == 0L) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("编码“%s”的维度不能为空。", "BizModelRelationFormPlugin_12", "epm-epbs-formplugin", new Object[0]), number));
                    return true;
                }
            }  else if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                long id= dim.getLong("id");
                Map<String,RelationViewBaseDatasBean> listData =  this.getBaseDataMember(this.getPageCache(), id);
                if (listData == null || listData.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("基础资料成员可选范围不能为空。", "BizModelRelationFormPlugin_36", "epm-epbs-formplugin", new Object[0]));
                    return true;
                }
            }
        }

        return flag;
    }

    /**
     * Groups row numbers by their lower-case form and keeps each group's original spellings
     * comma-joined. For example, "Amount" and "amount" end up under key "amount" as
     * "Amount,amount", and that group is reported as a duplicate. Numbers that match
     * system-reserved column codes are then reported too. Either case cancels the operation
     * without returning, so both messages can appear.
     */
    private void checkIngoreNumber(DynamicObjectCollection entryEntity, BeforeDoOperationEventArgs args) {
        Map<String, String> existMaps = new HashMap(entryEntity.size());

        for (DynamicObject dim : entryEntity) {
            String number = dim.getString("dimnumber");
            if (existMaps.containsKey(number.toLowerCase())) {
                String repeatCode = (String) existMaps.get(number.toLowerCase());
                repeatCode = repeatCode + "," + number;
                existMaps.put(number.toLowerCase(Locale.ENGLISH), repeatCode);
            } else {
                existMaps.put(number.toLowerCase(Locale.ENGLISH), number);
            }
        }
        List<String> errorMsg = new ArrayList<>();
        for (Map.Entry<String, String> mapEntry : existMaps.entrySet()) {
            String[] array = mapEntry.getValue().split(",");
            if (array.length > 1) {
                errorMsg.add(mapEntry.getValue());
            }
        }
        if (CollectionUtils.isNotEmpty(errorMsg)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("编码“%s”大小写不能重复。", "BizModelRelationFormPlugin_14", "epm-epbs-formplugin", new Object[0]), String.join(";", errorMsg)));
            args.setCancel(true);
        }
        List<String> matchNumberList = new ArrayList<>(entryEntity.size());
        for (DynamicObject dim : entryEntity) {
            String  number = dim.getString("dimnumber");
            matchNumberList.add(number);
        }
        String preCol = ErTableColEnum.getMatchingCodes(matchNumberList);
        if (StringUtils.isNotBlank(preCol)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("编码“%s”为系统预置字段，不能重复，请更换编码。", "BizModelRelationFormPlugin_15", "epm-epbs-formplugin", new Object[0]), preCol));
            args.setCancel(true);
        }
    }
    /**
     * Does nothing after a failed operation. The multi-save, save-and-enable and entry-delete keys
     * hand off to the matching routine, and import and field-add open their child forms. After a
     * row delete, the side panel and the priority display are rebuilt, because the removed rows
     * may have been shown there.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("savemulti".equals(operateKey)) {
            this.save(true);
        } else if ("saveandenable".equals(operateKey)) {
            this.saveAndEnable(true);
        } else if ("deleteentry".equals(operateKey)) {
            this.setDimInfo();
            BizModelServiceHelper.setPriorityValue(this, "priority", true);
        } else if ("dim_import".equals(operateKey)) {
            fieldImport();
        } else if ("field_add".equals(operateKey)) {
            fieldAdd();
        }
        // This check is a separate if, so "saveenablemulti" is tested even after the chain above
        // has run.
        if ("saveenablemulti".equals(operateKey)) {
            this.saveAndEnable(true);
        }


    }

    /**
     * When "modelsource" is "1", it opens a modal multi-select lookup over the full dimension data
     * list; its result comes back as "fah_field_add". In every other case it opens the
     * field-select form with this model's context, including the comma-joined numbers already in
     * the list, and that result comes back as "field_add".
     */
    protected void fieldAdd() {
        if ("1".equals(this.getModel().getValue("modelsource"))) {
            ListShowParameter listShowParameter = new ListShowParameter();
            String formId = "fah_ck_fulldimdata";
            listShowParameter.setBillFormId(formId);
            listShowParameter.setLookUp(true);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
            // The list form id is the configured F7 list form when a list config exists; otherwise
            // the bill form id itself is used.
            listShowParameter.setFormId(formConfig == null ? formId : formConfig.getF7ListFormId());
            listShowParameter.setF7Style(0);
            listShowParameter.setMultiSelect(false);
            listShowParameter.setShowTitle(false);
            listShowParameter.setHasRight(true);
            // The later setMultiSelect(true) is the one in effect.
            listShowParameter.setMultiSelect(true);
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("schemeid", "in", Arrays.asList(10000001L, -1L)));
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "fah_field_add"));
            // If the lookup form cannot be opened, the exception becomes a tip notification
            // instead of an error.
            try {
                this.getView().showForm(listShowParameter);
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("打开会计事件库维度表单失败，请升级会计事件库。", "BizDataModelFormPlugin_8", "epm-epbs-formplugin", new Object[0]));
            }
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(getMetaDataEntity(this.getView(), "epbs_relationmodel_select"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "field_add"));
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setCustomParam("businessdomainid", getBusinessdomainid());
            formShowParameter.setCustomParam("number_cache", String.join(",", getAllDimNum()));
            formShowParameter.setCustomParam("isUseMultiCube", isMultiModel());
            formShowParameter.setCustomParam("modelType", getModelType().getValue());
            formShowParameter.setCustomParam("isextmulti", getModel().getValue("isextmulti"));
            formShowParameter.setCustomParam("id", getId());
            formShowParameter.setCaption(ResManager.loadKDString("新增字段", "BizModelRelationFormPlugin_16", "epm-epbs-formplugin", new Object[0]));
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * Collects the numbers of all rows from a freshly fetched data entity; rows with the same
     * number collapse into one entry.
     */
    public Set<String> getAllDimNum(){
        Set<String> numberSet = new HashSet<>();
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("dimlist");
        for(DynamicObject dynamicObject : entryEntity){
            String numberL = dynamicObject.getString("dimnumber");
            numberSet.add(numberL);
        }
        return numberSet;
    }


    /**
     * Adds the header values to the parent's model record. "uniquecheck" is the comma-joined ids
     * of the rows flagged unique, in row order: if rows 501 and 503 are flagged, it becomes
     * "501,503". setDimRow and cloneDimListDataWithCopyOp read this same format back.
     */
    @Override
    public DynamicObject buildBizModel() {
        DynamicObject bizModel = super.buildBizModel();
        bizModel.set("number", this.getModel().getValue("number"));
        long businessdomainid = this.getBusinessdomainid();
        bizModel.set("businessdomainid", businessdomainid);
        bizModel.set("businessdomainid_id", businessdomainid);
        bizModel.set("model", this.getModelId());
        bizModel.set("name", this.getModel().getValue("name"));
        List<String> uniqueCheckValueList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimlist");
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getBoolean("isunique")) {
                uniqueCheckValueList.add(dynamicObject.getString("id"));
            }
        }
        bizModel.set("uniquecheck", String.join(",", uniqueCheckValueList));
        bizModel.set("priority", this.getModel().getValue("priorityvalue"));
        bizModel.set("type", this.getModel().getValue("modeltype"));
        bizModel.set("isextmulti", this.getModel().getValue("isextmulti"));
        bizModel.set("isUnion", this.getModel().getValue("isUnion"));
        bizModel.set("unionmodelid", this.getModel().getValue("unionmodelid"));
        bizModel.set("modelsource", this.getModel().getValue("modelsource"));
        bizModel.set("stepconsolidate", this.getModel().getValue("stepconsolidate"));
        bizModel.set("storagedbtype", this.getModel().getValue("storagedbtype"));
        return bizModel;
    }

    /**
     * Clicking the priority control opens the priority editor; its key is also used as the close
     * callback id.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("priority".equals(key)) {
            this.showPriorityEdit(key);
        }
    }

    /**
     * Enable and disable run only when the repeat check and the header and row checks both pass,
     * in that order. clickEnable then handles the actual switch.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ENABLE:
            case BTN_DISABLE:
                if(checkErMemberRepeatItemClick(key)){
                    return;
                }
                if (beforeCheckNullView()) {
                    return;
                }
                clickEnable(this, key);
                break;
            case BTN_UNIONMODEL:
                this.openUnionModel();
                break;
            case BTN_INITDATA:
                initFahData();
                break;
            default:
                break;
        }
    }

    /**
     * Only asks for confirmation; the "initFahData" callback id is handled in confirmCallBack,
     * which runs the initialisation only on Yes.
     */
    protected void initFahData() {
        this.getView().showConfirm(ResManager.loadKDString("数据初始化会清空表数据，是否确认数据初始化？", "BizDataModelFormPlugin_6", "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("initFahData", this));
    }

    /**
     * Passes the stored union model id as a Long together with this model's context.
     */
    protected void openUnionModel() {
        EpbsIntegratedModelHelper.openForm(this, (Long) this.getModel().getValue("unionmodelid"), this.getModelId(), this.getBusinessdomainid());
    }

    /**
     * Runs inside a transaction. Enabling sets the "syncEnableModel" page flag and starts a
     * background job running BizModelEnableTask, filtered to this model's id; its outcome is
     * handled in enableClose through "enable_close". Disabling runs synchronously through
     * batchEnable(false): an empty result map means success and is logged, and otherwise the
     * message kept for this model's id is shown. Both branches reload the form through initData.
     */
    @Override
    public void enableData(boolean isEnable) {
        TXUtils.required((txhandle) -> {
            Long id = this.getId();
            if (isEnable) {
                this.getView().getPageCache().put("syncEnableModel", "1");
                RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
                realTimeJobBuilder.setShowClose(false).setJobTitle(ResManager.loadKDString("模型启用", "BizDataModelFormPlugin_3", "epm-epbs-formplugin", new Object[0])).setTaskClassName(BizModelEnableTask.class.getName()).setContext(this.getBizModelService()).addCustomParams("qFilter", (new QFilter("id", "=", id)).toSerializedString()).showForm(this, new CloseCallBack(this, "enable_close"));
            } else {
                EpbsModelCache modelCache = this.getModelCache();
                String appNum = ((ModelBean) modelCache.getModel()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, modelCache.getMetaDataEntity("epbs_bizmodel"));
                Map<Long, String> resultMap = this.getBizModelService().batchEnable(false, new DynamicObject[]{dynamicObject});
                if (resultMap.isEmpty()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "BizModelServiceHelper_3", "epm-epbs-business", new Object[0]));
                    OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.DISABLE, OperationMsgUtil.getDisableSucWithNumber((String) this.getView().getModel().getValue("number")));
                } else {
                    this.getView().showTipNotification((String) resultMap.get(dynamicObject.getLong("id")));
                }
            }

            this.initData();
        });
    }


    /**
     * Acts only on Yes. The enable and disable ids save and then switch enabled state, and
     * "initFahData" starts the data initialisation for this model.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes == evt.getResult()) {
            switch (evt.getCallBackId()) {
                case "btn_enable":
                    this.saveAndEnable(true);
                    break;
                case "btn_disable":
                    this.saveAndEnable(false);
                    break;
                case "initFahData":
                    BizModelServiceHelper.initFahData(this.getModelId(), this.getId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("已开启数据初始化。", "BizDataModelFormPlugin_7", "epm-epbs-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Turns the list rows into field records to be saved. Stored records are loaded by row id, and
     * the first one wins if ids repeat. A row with no stored record gets a new record carrying the
     * row id, so ids stay stable between the view and storage. Rows whose dimension type is From
     * or Route are skipped. Each kept row gets its position as "dseq".
     */
    @Override
    public List<DynamicObject> buildDimList() {
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(this.getModelId());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        Object[] ids = entryEntity.stream().map(o -> o.getLong("id")).toArray();
        DynamicObject[] dimRefs = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(getMetaDataEntity(this.getView(), "epbs_relationmodelentity")));
        Map<Long, DynamicObject> dimRefMap = Arrays.stream(dimRefs).collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));
        int i = 0;
        List<DynamicObject> dimRefList = new ArrayList<>(10);
        for (DynamicObject dim : entryEntity) {
            long dimId = dim.getLong("dimension_id");
            long id = dim.getLong("id");
            DynamicObject dimRef = dimRefMap.get(id);
            if (dimRef == null) {
                dimRef = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(this.getView(), "epbs_relationmodelentity"));
                dimRef.set("id", id);
            }

            String type = dim.get("type").toString();
            if (dim.getLong("dimension_id") != 0) {

                DimTypeEnum dimTypeEnum = modelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum();

                // Skipped rows do not advance i, so rows [Entity, a From dimension, a custom
                // field] get dseq 0 and 1.
                if(dimTypeEnum==DimTypeEnum.From || dimTypeEnum==DimTypeEnum.Route){
                    continue;
                }

                // Dimension rows get their view list rebuilt from scratch, so views removed in the
                // view do not survive in the record.
                DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimmembers");
                dimviews.clear();
                for (Long viewId : getViewIds(modelCache, dim)) {
                    DynamicObject viewRef = dimviews.addNew();
                    viewRef.set("view", viewId);
                    viewRef.set("view_id", viewId);
                }
            } else if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                // The saved field bean is looked up only for a saved model. Without it,
                // "bdenableflag" on each new member is not set.
                BizModelBean bizModelBean = null;
                if (getId() != 0L) {
                     bizModelBean = modelCache.getBizModelById(getId());
                }
                DynamicObjectCollection dimbasedatas =  dimRef.getDynamicObjectCollection("dimbasedatas");
                dimbasedatas.clear();
                 // On the save path, checkList has already refused a save when this cache entry is
                 // empty.
                 Map<String, RelationViewBaseDatasBean> baseDataMember = getBaseDataMember(this.getPageCache(), id);
                for (Map.Entry<String, RelationViewBaseDatasBean> mapEntry : baseDataMember.entrySet()) {
                    DynamicObject baseDataRef = new DynamicObject(dimbasedatas.getDynamicObjectType());
                    RelationViewBaseDatasBean relationViewBaseDatasBean = mapEntry.getValue();
                    baseDataRef.set("bdvalue", relationViewBaseDatasBean.getBdValue());
                    baseDataRef.set("bdobjectid", dim.get("bdobjectid_l"));
                    baseDataRef.set("bdfieldnumber", dim.get("bdfieldnumber_l"));
                    boolean bdiscustomL = dim.getBoolean("bdiscustom_l");
                    baseDataRef.set("bdiscustom", bdiscustomL? 1:0);
                    if (bizModelBean !=null ) {
                        Map<Long, BizModelFieldBean> relationFieldBeanMap = bizModelBean.getBizModelFieldMap();
                        if (relationFieldBeanMap != null) {
                            BizModelFieldBean relationFieldBean = relationFieldBeanMap.get(id);
                            if (relationFieldBean != null) {
                                List<RelationFieldBaseDatasBean> relationFieldDimsBeanList = relationFieldBean.getBaseDataMembers();
                                // A member is flagged enabled only when the saved field already
                                // has an enabled member with the same value; members new to the
                                // range are written as not enabled.
                                Optional <RelationFieldBaseDatasBean> optional =  relationFieldDimsBeanList.stream()
                                        .filter(q -> q.getBdEnableFlag()&&q.getBdValue().equals(relationViewBaseDatasBean.getBdValue()))
                                        .findFirst();
                                if(optional.isPresent()){
                                    baseDataRef.set("bdenableflag", true);
                                }else{
                                    baseDataRef.set("bdenableflag", false);
                                }
                            }
                        }
                    }
                    dimbasedatas.add(baseDataRef);
                }

            }
            dimRef.set("model", this.getModelId());
            // Every record is written with "bizmodel" 0; the link to the business model is not set
            // here.
            dimRef.set("bizmodel", 0L);
            dimRef.set("number", dim.get("dimnumber"));
            dimRef.set("name", dim.get("dimname"));
            dimRef.set("description", dim.get("dimdescription"));
            dimRef.set("type", type);
            dimRef.set("createtype", dim.get("createtype"));
            dimRef.set("basedataid", dim.getLong("bdobjectid_l"));
            dimRef.set("dimension", dim.getLong("dimension_id"));
            dimRef.set("dimension_id", dim.getLong("dimension_id"));
            dimRef.set("ismustinput", dim.get("ismustinput"));
            dimRef.set("aggoprttype", dim.getBoolean("dynamic_calc") ? BizModelStorageTypeEnum.DYNAMIC_CALC.getValue() : BizModelStorageTypeEnum.STORED.getValue());
            // Only NOTHING-type fields keep the chosen data type; dimension, base-data and other
            // relation fields are always stored with the STRING code.
            if (RelationTypeEnum.NOTHING.getType().equals(type)) {
                dimRef.set("datatye", dim.get("datatype"));
            } else {
                dimRef.set("datatye", BizModelErDataTypeEnum.STRING.getCode());
            }

            dimRef.set("enum", dim.get("enum"));
            dimRef.set("fieldsize", dim.get("fieldsize"));
            dimRef.set("dseq", i);
            dimRef.set("isfromsource", dim.getBoolean("isfromsource"));
            dimRef.set("ismetric", dim.getBoolean("ismetric"));
            ++i;
            dimRefList.add(dimRef);
        }

        return dimRefList;
    }

    /**
     * Handles the results of the child forms. The priority form's "selectData" becomes
     * "priorityvalue", with "" when absent. "field_add" covers both the field-select form and the
     * import form. "to_integrated_model" is passed on only when its result is a Map.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("priority".equals(actionId)) {
            Map<String,Object> returnData = (Map<String,Object>) closedCallBackEvent.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            String _cacheStr= returnData.get("selectData")==null?"": (String) returnData.get("selectData");
            this.getModel().setValue("priorityvalue", _cacheStr);
            BizModelServiceHelper.setPriorityValue(this, "priority", true);
        } else if ("field_add".equals(actionId)) {
            fieldDddClose((List) closedCallBackEvent.getReturnData());
        } else if ("fah_field_add".equals(actionId)) {
            fahFieldDddClose(closedCallBackEvent);
        } else if ("enable_close".equals(actionId)) {
            enableClose(closedCallBackEvent);
        } else if ("to_integrated_model".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null || !(closedCallBackEvent.getReturnData() instanceof Map)) {
                return;
            }
            EpbsIntegratedModelHelper.showIMForm(this, (Map) closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Acts only while enableData's "syncEnableModel" flag is "1", and the finally block always
     * removes the flag so later closes are ignored. If the job has not ended, if it returned a
     * string error, or if it returned a non-empty map, a message is shown. Only an empty or null
     * result map counts as success, which is logged. Every exception in this path ends as a tip
     * notification carrying its message.
     */
    protected void enableClose(ClosedCallBackEvent closedCallBackEvent) {
        if ("1".equals(this.getView().getPageCache().get("syncEnableModel"))) {
            try {
                Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
                if (!Objects.equals(returnData.get("taskend"), "true")) {
                    throw new KDBizException(ResManager.loadKDString("模型启用中，请稍后刷新查看。", "BizDataModelFormPlugin_2", "epm-epbs-formplugin", new Object[0]));
                } else {
                    EpbsModelCache modelCache = this.getModelCache();
                    String appNum = ((ModelBean) modelCache.getModel()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                    Object resultData = RealTimeJobBuilder.getResultData(returnData);
                    if (resultData instanceof String) {
                        throw new KDBizException(resultData.toString());
                    } else {
                        Map<String, String> _resultData = (Map) resultData;
                        if (_resultData != null && !_resultData.isEmpty()) {
                            this.getView().showTipNotification((String) _resultData.get(String.valueOf(this.getId())));
                        } else {
                            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "BizModelServiceHelper_2", "epm-epbs-business", new Object[0]));
                            OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber((String) this.getView().getModel().getValue("number")));
                        }

                        // The form reloads only after the job finished without a string error, so
                        // the enabled state on screen follows the task's result.
                        this.initData();
                    }
                }
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
            } finally {
                this.getView().getPageCache().remove("syncEnableModel");
            }
        }
    }

    /**
     * Converts the fields picked from the full dimension list into the map shape the field-select
     * form returns, then merges them through fieldDddClose. Each one becomes a NOTHING-type STRING
     * field flagged as from source. For a dimension category other than "8" or "9", the number is
     * "dim" plus the registration sequence, so sequence 7 gives "dim7". For those two categories
     * it is the source number with its first "f" removed, so "f01" gives "01".
     */
    protected void fahFieldDddClose(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
            if (!listSelectedRowCollection.isEmpty()) {
                Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fah_ck_fulldimdata", "id,srcdimnumber,srcdimname,srcdimalias,regseq,dimcategory", (new QFilter("id", "in", primaryKeyValues)).toArray());
                List<Map<String, Object>> list = new ArrayList(dynamicObjects.length);

                for (DynamicObject dynamicObject : dynamicObjects) {
                    Map<String, Object> map = new HashMap(10);
                    map.put("type", RelationTypeEnum.NOTHING.getType());
                    map.put("datatype", BizModelErDataTypeEnum.STRING.getCode());
                    String dimCategory = dynamicObject.getString("dimcategory");
                    if (!"8".equals(dimCategory) && !"9".equals(dimCategory)) {
                        map.put("dimnumber", "dim" + dynamicObject.getString("regseq"));
                    } else {
                        map.put("dimnumber", dynamicObject.getString("srcdimnumber").replaceFirst("f", ""));
                    }

                    map.put("dimname", dynamicObject.get("srcdimname"));
                    map.put("isfromsource", true);
                    list.add(map);
                }

                this.fieldDddClose(list);
            }
        }
    }


    /**
     * A null or missing value in the map leaves the row's current value untouched.
     */
    protected void setValueIfNotNull(DynamicObject dynamicObject, String propertyName, Map<String, Object> data) {
        if (data.get(propertyName) != null) {
            dynamicObject.set(propertyName, data.get(propertyName));
        }
    }

    /**
     * Merges returned field maps into the list by number. If two rows already share a number, the
     * later row is the one the map keeps. For an existing row, only the non-null values are
     * applied: the data type only while the field is not yet synced, and the name only for
     * NEW_FIELD rows. Unmatched maps become new NEW_FIELD rows. The last new row, or else the
     * current row, is then clicked, selected and cached.
     */
    protected void fieldDddClose(List<Map<String, Object>> returnData) {
        if (returnData == null) {
            return;
        }
        int clickRow = 0;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimlist");
        Map<String, DynamicObject> rowMap = entryEntity.stream().collect(Collectors.toMap(o2 -> o2.getString("dimnumber"), o2 -> o2, (o11, o2) -> o2));
        List<Map<String, Object>> newFieldList = new ArrayList<>(10);
        returnData.forEach(o2 -> {
            DynamicObject dynamicObject = rowMap.get(o2.get("dimnumber"));
            if (dynamicObject != null) {
                setValueIfNotNull(dynamicObject, "dimdescription", o2);
                if (!dynamicObject.getBoolean("issync")) {
                    setValueIfNotNull(dynamicObject,"datatype",o2);
                }
                setValueIfNotNull(dynamicObject,"ismustinput",o2);
                setValueIfNotNull(dynamicObject,"dynamic_calc",o2);
                setValueIfNotNull(dynamicObject,"ismetric",o2);
                if (BizModelCreateTypeEnum.NEW_FIELD.getValue().equals(dynamicObject.getString("createtype"))) {
                    setValueIfNotNull(dynamicObject, "dimname",o2);
                }
                setValueIfNotNull(dynamicObject, "isfromsource",o2);
            } else {
                newFieldList.add(o2);
            }
        });
        if (!newFieldList.isEmpty()) {
            int[] rows = getModel().batchCreateNewEntryRow("dimlist", newFieldList.size());

            long modelId = this.getModelId();
            EpbsModelCache modelCache = this.getModelCache();
            for (int i = 0; i < newFieldList.size(); i++) {
                // rows[i] is the row created for the i-th unmatched map, so maps and rows are
                // paired by position.
                Map<String, Object> map = newFieldList.get(i);
                int row = rows[i];

                DynamicObject entryRowEntity = (DynamicObject) getModel().getEntryRowEntity("dimlist", row);
                long id = GlobalIdUtil.genGlobalLongId();
                entryRowEntity.set("id", id);
                String type = map.get("type").toString();
                if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                    // For BASICDATA maps, "basedataval" must be a non-null list of strings. Each
                    // new member gets vflag "0" and starts not enabled.
                    List<String> member = (List<String>) map.get("basedataval");
                    Map<String,RelationViewBaseDatasBean> dbMemberhashMap = new LinkedHashMap<>(member.size());
                    for (String s : member) {
                        RelationViewBaseDatasBean relationViewBaseDatasBean = new RelationViewBaseDatasBean();
                        String vid = GlobalIdUtil.genStringId();
                        relationViewBaseDatasBean.setBdVid(vid);
                        relationViewBaseDatasBean.setBdValue(s);
                        relationViewBaseDatasBean.setBdEnableFlag(false);
                        relationViewBaseDatasBean.setBdVflag("0");
                        dbMemberhashMap.put(vid,relationViewBaseDatasBean);
                    }
                    if (!member.isEmpty()) {
                        // An empty member list is not cached, so checkList will refuse saving this
                        // field until members are chosen.
                        this.cacheBaseDataMember(this.getPageCache(), dbMemberhashMap, id);
                    }
                    SelectedBaseData selectedBaseData = new SelectedBaseData();
                    selectedBaseData.setId((Long) map.get("bdobjectid"));
                    selectedBaseData.setName((String) map.get("bdfieldname"));
                    List<FieldF7DyInfo> fieldF7DyInfoList = RelationPluginHelper.initCombo(this, selectedBaseData, "basedatafield");
                    this.setComboxPagCache(id, fieldF7DyInfoList);
                    map.put("fieldsize", 100);
                    map.put("datatype", BizModelErDataTypeEnum.STRING.getCode());
                } else if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                    QFilter qFilter;
                    // The dimension is found by id when the map has one; otherwise it is found by
                    // this model plus the field number.
                    if (map.get("dimension") != null) {
                        qFilter = new QFilter("id", "=", map.get("dimension"));
                    } else {
                        qFilter = (new QFilter("model", "=", modelId)).and("number", "=", map.get("dimnumber"));
                    }
                    DynamicObject dimension = BusinessDataServiceHelper.loadSingle(getMetaDataEntity(getView(), "epbs_dimension"), "id,number,shortnumber,name,description,dtypeid.name,dtypeid.shortnumber,dtypeid.type", qFilter.toArray());
                    if (dimension != null) {

                        // The DIMLIB branch replaces the id generated above; no member cache was
                        // keyed by that id in this branch.
                        entryRowEntity.set("id", GlobalIdUtil.genGlobalLongId());
                        entryRowEntity.set("dimension", dimension);
                        entryRowEntity.set("dimension_id", dimension.getLong("id"));
                        entryRowEntity.set("shortnumber", dimension.get("shortnumber"));
                        entryRowEntity.set("dimtype", dimension.get("dtypeid.name"));
                        entryRowEntity.set("ismustinput",true);
                        Object dimView = map.get("dimview");
                        if (dimView != null) {
                            getModel().setValue("dimview", Arrays.stream(dimView.toString().split(",")).map(IDUtils::toLong).toArray(), row);
                        } else {
                            setDefaultView(entryRowEntity, row, modelCache, dimension.getLong("id"));
                        }
                    }

                    map.put("fieldsize", 100);
                    map.put("datatype", BizModelErDataTypeEnum.STRING.getCode());
                }
                // Field size follows the data type: ENUMTP gets 100, non-STRING types get 0, and
                // STRING keeps a size set earlier (100 for base-data or dimension rows) or
                // otherwise gets 50. A NOTHING field with STRING type and no size therefore gets
                // 50, and a number-type field gets 0.
                BizModelErDataTypeEnum datatype = BizModelErDataTypeEnum.getBizModelErTypeEnum((String) map.get("datatype"));
                if (datatype == BizModelErDataTypeEnum.ENUMTP) {
                    map.put("fieldsize", 100);
                } else if (datatype != BizModelErDataTypeEnum.STRING) {
                    map.put("fieldsize", 0);
                }
                map.putIfAbsent("fieldsize", 50);
                Arrays.asList("dynamic_calc", "ismustinput", "datatype", "dimnumber","ismetric", "dimname", "type", "dimdescription", "fieldsize","isfromsource")
                        .forEach(o2 -> entryRowEntity.set(o2, map.get(o2)));
                // Base-data keys are copied into their "_l" columns, so "bdfieldname" lands in
                // "bdfieldname_l".
                Arrays.asList("bdobjectid", "bdshowfieldnumber", "bdfieldname", "bdobjectname", "basedataval","bdfieldnumber","bdiscustom")
                        .forEach(o2 -> entryRowEntity.set(o2 + "_l", map.get(o2)));

                getModel().setValue("enum", map.get("enum"), row);
                getModel().setValue("createtype", BizModelCreateTypeEnum.NEW_FIELD.getValue(), row);
                MDDimTypeEnum mdDimTypeEnum = MDDimTypeEnum.getMDDimTypeEnum(type, entryRowEntity.getBoolean("ismetric"));
                entryRowEntity.set("mddimtype",mdDimTypeEnum.getType());
                // EXDEND fields never calculate dynamically, whatever the map asked for.
                if (mdDimTypeEnum == MDDimTypeEnum.EXDEND) {
                    entryRowEntity.set("dynamic_calc",false);
                }
                clickRow = row;
            }
        } else {
            clickRow = getModel().getEntryCurrentRowIndex("dimlist");
        }

        this.getView().updateView("dimlist");
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("dimlist");
        entryGrid.entryRowClick(clickRow);
        entryGrid.selectRows(clickRow);
        setDimInfo();
        // The locks and the click cache are refreshed after the side panel, so they match the
        // newly selected row.
        this.lockDimList();
        lockDim();
        this.cacheClickField();
    }

    /**
     * Opens the import form with the model id and a map of the existing fields keyed by number; if
     * numbers repeat, the first row wins. "ismetric" is passed in string form. The "field_add"
     * callback sends imported fields through fieldDddClose, the same merge used for added fields.
     */
    protected void fieldImport() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(getMetaDataEntity(this.getView(), "epbs_re_field_import"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", this.getModelId());
        CloseCallBack callBack = new CloseCallBack(this.getPlugin(), "field_add");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimlist");
        Map<String, Map<String, Object>> fieldMap = entryEntity.stream().collect(Collectors.toMap(o -> o.getString("dimnumber"), o -> {
            Map<String, Object> field = new HashMap<>(16);
            field.put("isenable", o.getBoolean("issync"));
            field.put("type", o.getString("type"));
            field.put("datatype", o.getString("datatype"));
            field.put("ismetric", o.getString("ismetric"));
            return field;
        }, (o1, o2) -> o1));
        showParameter.setCustomParam("fieldMap", fieldMap);
        showParameter.setCustomParam("isUseMultiCube", this.isMultiModel());
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * For field-list clicks, rebuilds the side panel. For DIMLIB and BASICDATA rows it also
     * records the clicked field id in the page cache.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entryGridKey = ((EntryGrid) evt.getSource()).getKey();
        if ("dimlist".equals(entryGridKey)) {
            DynamicObject entryRowEntity = getDimListCurrentDy();
            String type = entryRowEntity.getString("type");
            this.setDimInfo();
            if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                this.cacheClickField();
            }else if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                this.cacheClickField();
            }
        }
    }

    protected void setDimInfo() {
        super.setDimInfo();
        this.lockDim();
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
    }

    /**
     * Needs a saved model. It opens dimension management in a new tab, passing this model's id
     * under several parameter names and optionally a dimension to focus on. Adding the model id to
     * the page id gives each model its own page.
     */
    @Override
    public void showDoWdKu(Long focusNodeId) {
        Long id = getId();
        if(IDUtils.isNull(id)){
            getView().showTipNotification(ResManager.loadKDString("请先保存模型。","BizModelDomainFormPlugin_11","epm-epbs-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId( getMetaDataEntity(this.getView(), "epbs_dimension_manager"));
        formShowParameter.setPageId(getView().getPageId() + formShowParameter.getFormId() +id);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
        formShowParameter.setCustomParam("bizModelId", id);
        formShowParameter.setCustomParam("bizModelIdOrBusId", id);
        if (focusNodeId != null) {
            formShowParameter.setCustomParam("dimensionId", focusNodeId);
            formShowParameter.setCustomParam("focusNodeId", focusNodeId);
        }
        formShowParameter.setCustomParam("refBizModelId", id);
        formShowParameter.setCustomParam("isRelationJumpFlag", true);
        OrmLocaleValue tilte = (OrmLocaleValue) getModel().getValue("name");
        formShowParameter.setCaption(ResManager.loadKDString(String.format(ResManager.loadKDString("维度管理-%s模型","BizModelDomainFormPlugin_21","epm-epbs-formplugin", new Object[0]),tilte.getDefaultItem()),"BizModelDomainFormPlugin_8","epm-epbs-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Copies the given row into the side panel; when no row is given, both detail entries are
     * cleared. A missing data type is shown as the NUMBER code. For base-data rows, inside
     * beginInit/endInit, the display-field combo is filled from the page cache, or built through
     * initCombo and cached on the first visit. The shown field is selected, the member entry is
     * rebuilt, and the matching field info is cached, or null when none matches.
     */
    @Override
    protected void setDimInfo(DynamicObject entryRowEntity) {
        super.setDimInfo(entryRowEntity);
        if (entryRowEntity != null) {
            String type = entryRowEntity.getString("type");
            this.getModel().setValue("a_type", entryRowEntity.getString("type"));
            String datatype = entryRowEntity.getString("datatype");
            if (datatype == null) {
                datatype = BizModelErDataTypeEnum.NUMBER.getCode();
            }

            this.getModel().setValue("a_datatype", datatype);
            this.getModel().setValue("a_enum", entryRowEntity.get("enum"));
            this.getModel().setValue("a_fieldsize", entryRowEntity.get("fieldsize"));
            this.getModel().setValue("a_issync", entryRowEntity.get("issync"));
            this.getModel().beginInit();
            if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                this.getModel().setValue("basedata", entryRowEntity.get("bdobjectname_l"));
                long fieldId = entryRowEntity.getLong("id");
                List<FieldF7DyInfo> fieldF7DyInfoList = this.getComboxPagCache(fieldId);
                if (fieldF7DyInfoList != null) {
                    List<ComboItem> apps = new ArrayList<>(fieldF7DyInfoList.size());
                    ComboEdit comboEdit = this.getControl("basedatafield");

                    for (FieldF7DyInfo fieldF7DyInfo : fieldF7DyInfoList) {
                        apps.add(new ComboItem(new LocaleString(fieldF7DyInfo.getFieldName()), fieldF7DyInfo.getShowFieldNumber()));
                    }

                    comboEdit.setComboItems(apps);
                } else {
                    SelectedBaseData selectedBaseData = new SelectedBaseData();
                    selectedBaseData.setId(entryRowEntity.getLong("bdobjectid_l"));
                    selectedBaseData.setName(entryRowEntity.getString("bdfieldname_l"));
                    fieldF7DyInfoList = RelationPluginHelper.initCombo(this, selectedBaseData, "basedatafield");
                    this.setComboxPagCache(fieldId, fieldF7DyInfoList);
                }
                String basedatafield = entryRowEntity.getString("bdshowfieldnumber_l");
                this.getModel().setValue("basedatafield", basedatafield);
                this.setBaseDataMemberlistInfo(fieldId);
                // The list from initCombo is used directly here, so it has to be non-null on the
                // first visit.
                FieldF7DyInfo fieldF7DyInfo = fieldF7DyInfoList.stream().filter(q -> q.getShowFieldNumber().equals(basedatafield)).findFirst().orElse(null);
                this.cacheFieldF7DyInfo(fieldF7DyInfo);
            }
            this.getModel().endInit();
        } else {
            getModel().deleteEntryData("entryentity");
            getModel().deleteEntryData(BASEDATA_ENTRYENTITY);
        }
    }

    /**
     * The form counts as enabled only when the string form of "enable" is "1". In that state
     * saving, enabling and editing the header and field list are disabled and only disabling is
     * allowed; otherwise the reverse.
     */
    private void lockViewByEnable() {
        boolean enable = "1".equals(String.valueOf(this.getModel().getValue("enable")));
        this.getView().setEnable(!enable, new String[]{"btn_multisave", "saveandenable", "btn_save", "btn_enable", "baseinfoap", "dimlist"});
        this.getView().setEnable(enable, new String[]{"btn_disable"});
    }

    public boolean isMultiModel() {
        return this.getModelType().isMuitlModel();
    }

    private void lockDim(){
    }

    /**
     * Rows whose create type is "3" are treated as inherited, and beforeDeleteRow refuses to
     * delete them.
     */
    private boolean isFromDomain(DynamicObject dynamicObject) {
        return "3".equals(dynamicObject.getString("createtype"));
    }

    @Override
    protected void lockDimList() {
        super.lockDimList();
    }

    /**
     * Side-panel fields whose empty value is not written back to the row.
     */
    private static final List<String> mulistList = Arrays.asList("a_dimname", "basedata", "basedatafield");
    private static final List<String> dimListFields = Arrays.asList("a_datatype", "a_fieldsize", "a_enum");
    /**
     * Side-panel fields that setRowData writes into the row column with the same name plus "_l".
     */
    private static final List<String> baseDataFields = Arrays.asList("bdshowfieldnumber", "bdfieldname", "bdobjectname","bdfieldnumber","bdiscustom","basedataval","bdobjectid");
    /**
     * Page cache key for the serialized BizModelErClickRowCache of the last clicked field.
     */
    private static final String CLICK_CACHE = "CLICK_CACHE";

    /**
     * Writes a side-panel edit back to the current row and ignores all other fields. An empty
     * value for a mulistList field is skipped, so clearing the side panel does not blank the row.
     * Base-data fields go to their suffixed column, for example "bdfieldname" to "bdfieldname_l",
     * and the rest go to the parent.
     */
    @Override
    protected void setRowData(String field) {
        if (!mulistList.contains(field) && !dimListFields.contains(field) && !baseDataFields.contains(field)) {
            return;
        }
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimlist");
        DynamicObject entryRowEntity = getDimListCurrentDy();
        if (entryRowEntity != null) {
            if (mulistList.contains(field)) {
                Object value = this.getModel().getValue(field);
                if (ObjectUtils.isEmpty(value)) {
                    return;
                }
            }
            if (baseDataFields.contains(field)) {
                this.getModel().setValue(field+"_l", this.getModel().getValue(field), entryCurrentRowIndex);
            } else {
                super.setRowData(field);
            }
        }
    }

    /**
     * New dimension rows are required and of NORMAL multi-dimensional type; in multi-dimensional
     * models they also start as dynamically calculated.
     */
    @Override
    protected void initNewDimRow(DynamicObject entryRowEntity, DynamicObject dimension) {
        super.initNewDimRow(entryRowEntity, dimension);
        entryRowEntity.set("ismustinput", true);
        entryRowEntity.set("mddimtype",MDDimTypeEnum.NORMAL.getType());
        if (isMultiModel()) {
            entryRowEntity.set("dynamic_calc", true);
        }
    }


    /**
     * Reads a cache entry stored as Base64-serialized, GZIP-compressed JSON by undoing each layer
     * in reverse order. A missing or empty entry yields a new empty map. The parse is to a raw
     * LinkedHashMap, so the value type is not checked at runtime.
     */
    protected LinkedHashMap<String, List<String>> getSelectedIdsFromCache(@NotNull IPageCache pageCache, String keyCache) {
        String _cacheStr = pageCache.get(keyCache);
        LinkedHashMap<String, List<String>> selectDatas ;
        if (StringUtils.isNotEmpty(_cacheStr)) {
            _cacheStr = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
            selectDatas = JSON.parseObject(_cacheStr, LinkedHashMap.class);
        } else {
            selectDatas = new LinkedHashMap<>();
        }
        return selectDatas;
    }

    /**
     * Stores the current row's id as JSON under CLICK_CACHE. A row whose id is still 0 leaves the
     * previous entry in place.
     */
    public void cacheClickField() {
        int rowIndex = getModel().getEntryCurrentRowIndex("dimlist");
        DynamicObject listRowEntity = (DynamicObject) getModel().getEntryRowEntity("dimlist", rowIndex);
        String filedId = String.valueOf(listRowEntity.get("id"));
        if (!"0".equals(filedId)) {
            BizModelErClickRowCache cache = new BizModelErClickRowCache();
            cache.setFiledId(filedId);
            getPageCache().put(CLICK_CACHE, SerializationUtils.toJsonString(cache));
        }
    }

    /**
     * Opens the priority editor with the eligible dimensions as JSON and the current
     * "priorityvalue". The close callback id is the clicked control's key, which matches the
     * "priority" branch of closedCallBack.
     */
    private void showPriorityEdit(String key) {
        String jsonString = SerializationUtils.toJsonString(createPriorityDimMap());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(getMetaDataEntity(this.getView(), "epbs_priorityref"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.setCustomParam("dimlist", jsonString);
        formShowParameter.setCustomParam(PRIORITY_CACHE, this.getModel().getValue("priorityvalue"));
        formShowParameter.setPageId(getView().getPageId() + formShowParameter.getFormId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Lists only rows that have a dimension whose type reports hasDataType, each as a map of row
     * values with "_l"-suffixed keys plus the dimension id.
     */
    private List<Map<String, String>> createPriorityDimMap() {
        List<Map<String, String>> result = new ArrayList<>();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimlist");
        for (DynamicObject dim : entryEntity) {
            if (dim.getLong("dimension_id") != 0 && DimTypeCacheHelper.get().getDimTypeById(dim.getLong("dimension.dtypeid_id")).getDimTypeEnum().hasDataType()) {
                Map<String, String> map = new HashMap<>();
                map.put("id", dim.getString("dimension_id"));
                map.put("dimnumber_l", dim.getString("dimnumber"));
                map.put("dimname_l", dim.getString("dimname"));
                map.put("dimtype_l", dim.getString("dimtype"));
                map.put("dimdescription_l", dim.getString("dimdescription"));
                map.put("source_l", dim.getString("source"));
                result.add(map);
            }
        }
        return result;
    }

    /**
     * Narrows the parent's dimension picker filter so it leaves out numbers already in the list.
     * When this business model already has data stored, it also limits the choice to dimension
     * types of the model's source app that have status "1" and belong to existCubeTypeList. If no
     * such type is found, no type limit is added at all.
     */
    @Override
    protected QFilter getDimSelectQfiter() {
        QFilter qFilter =  super.getDimSelectQfiter();
        qFilter.and(new QFilter("number", "not in",getModel().getEntryEntity("dimlist").stream().map(o->o.getString("dimnumber")).collect(Collectors.toList())));
        boolean existCube = BizModelServiceHelper.isBizModelExistDataInDb(this.getModelId(), this.getId());
        EpbsModelCache modelCache = this.getModelCache();
        if (existCube) {
            BaseModelBean model = modelCache.getModel();
            QFilter _qFilter = new QFilter("appnumber", "=", model.getSrcAppNum())
                    .and("status", "=", "1")
                    .and("type", "in", BizModelServiceHelper.existCubeTypeList);
            Set<Long> typeSet = (Set<Long>) QueryServiceHelper.query("epbs_dimtype",
                            "id", _qFilter.toArray())
                    .stream()
                    .map(c -> c.getLong("id"))
                    .collect(Collectors.toSet());
            if (!typeSet.isEmpty()) {
                qFilter.and(new QFilter("dtypeid", "in", typeSet));
            }
        }
        return qFilter;
    }
}
