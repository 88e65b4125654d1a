/*
 * Drives the edit form of a base data object saved as "epbs_basedataobject", which can be of the
 * database, assistant-data or custom type. The type picks the source: a value-source entity, an
 * assistant type or neither. From that source the user picks fields into ENTRYENTITY, defines
 * custom fields in CENTRYENTITY, sets a filter in FILTERGRIDAP and can preview matching rows in
 * PENTRYENTITY. Handlers share state only through page-cache strings keyed by the constants below,
 * so the order of events matters: the picker, the filter and the preview read what earlier
 * handlers cached. On save, beforeDoOperation validates both grids and stamps audit fields.
 * afterDoOperation then keeps "epbs_basedatarelation" rows, which map each custom field id to a
 * "fieldN" column of "epbs_basedata".
 */
package kd.epm.epbs.formplugin.bd.manage;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.manage.EntityMetadata;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.BaseDataTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.control.EpbsControlUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @desc 业务对象
 */
public class ManageObjectPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Written to only by resetEntryEntity, when a picked property name has no metadata in the
     * source entity.
     */
    private static final Log logger = LogFactory.getLog(ManageObjectPlugin.class);
    private static final String TOOLBARAP = "toolbarap";
    private static final String ASSISTANTTYPE = "assistanttype";
    private static final String CATALOG = "catalog";
    private static final String VALUESOURCE = "valuesource";
    private static final String STRATEGY = "strategy";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String CADVCONTOOLBARAP = "cadvcontoolbarap";
    private static final String ENTRYENTITY = "entryentity";
    private static final String TYPE = "type";
    private static final String ZNUMBER = "znumber";
    private static final String ZNAME = "zname";
    private static final String CNUMBER = "cnumber";
    private static final String CNAME = "cname";
    private static final String SOURCE = "source";
    private static final String SOURCEFIELD = "sourcefield";
    private static final String PROPERTYEDIT = "propertyEdit";
    private static final String TABAP = "tabap";
    private static final String FIELDTAG = "fieldtag";
    private static final String FILTERTAG = "filtertag";
    private static final String PREVIEWTAG = "previewtag";
    private static final String EDIT = "edit";
    private static final String MOVEUP = "moveup";
    private static final String MOVEDOWN = "movedown";
    private static final String PENTRYENTITY = "pentryentity";
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String FILTERRULE = "filterrule";
    private static final String HYPERLINKAP = "hyperlinkap";
    private static final String SOURCENUMBER = "sourcenumber";
    private static final String HYPERLINKAPFLEX = "hyperlinkapflex";
    /**
     * Page-cache key for a JSON map from each picked field's source number to its edited code,
     * display name and number/name/parent/ref-parent flags. getSelectValue writes it before the
     * picker opens, and resetEntryEntity reads it back so that edits survive re-picking.
     */
    private static final String ENTRYENTITY_MAP_CACHE = "entryentity_map_cache";
    /**
     * Page-cache key for the serialized ModelEntryGrid of the last preview. createEntryGridModel
     * writes it and onGetControl reads it. It is dropped when the type, source or filter is reset
     * and after a successful save-and-new.
     */
    private static final String ENTRYGRIDMODEL = "entry_grid_model";
    /**
     * Page-cache key for a JSON snapshot of the field grid and filter condition taken when a
     * preview is built. previewtagEvent compares it with the current state to decide whether the
     * preview is stale.
     */
    private static final String FIELD_FILTER_CACHE = "field_filter_cache";
    /**
     * Set to "T" the first time setFiltergridap runs with a source selected. Later binds therefore
     * skip loading the stored filter rule into the grid again.
     */
    private static final String FLAG_CACHE = "flag_cache";
    private static final String CENTRYENTITY = "centryentity";
    private static final String CHECKFLEXPANELAP = "checkflexpanelap";
    /**
     * Page-cache key holding the JSON list of primary keys returned by the last successful save.
     * barClose hands them back to the parent form.
     */
    private static final String OBJECT_CLOSE_CACHE = "object_close_cache";
    private static final String BAR_CLOSE = "bar_close";
    /**
     * Page-cache key for the preview page size. It is captured from the grid on the first preview
     * and reused on every later one.
     */
    private static final String PAGEROW_CACHE = "pagerow_cache";
    private static final String ISPRIMARYKEY = "isprimarykey";
    /**
     * Page-cache key for the id of the custom-field row that was the primary key when an existing
     * record was loaded. preSaveDatabase uses it to detect a change of primary key.
     */
    private static final String PRIMARYKEY_CACHE = "primarykey_cache";
    /**
     * Page-cache key that setIsPrimaryKeyLock fills with the object id once "epbs_basedata" rows
     * exist for the object. addCustom then disables the primary-key box on the newest row.
     */
    private static final String ISPRIMARYKEY_CACHE = "isprimarykey_cache";
    private static final String ADDCUSTOM = "addcustom";
    private static final String DELCUSTOM = "delcustom";
    private static final String CALLBACKID_DELETE_CONFIRM = "callbackid_delete_confirm";
    private static final String CONVERSION = "conversion";
    /**
     * Page-cache key for a JSON set of ids of saved custom-field rows the user deleted.
     * maintainRelationships wipes their data columns after the next save.
     */
    private static final String DELCUSTOM_CACHE = "delCustom_cache";
    /**
     * Set to "T" by afterDoOperation after every operation, whatever its kind or result. barClose
     * reads it for copied records.
     */
    private static final String ISSAVE_CACHE = "issave_cache";
    private static final String SETTYPE_CACHE = "settype_cache";
    /**
     * Page-cache key for the catalog id as a string, taken from the custom parameter or the loaded
     * record. It is re-applied to the model on save and after save-and-new.
     */
    private static final String CATALOG_CACHE = "catalog_cache";
    private static final String ISNUMBER = "isnumber";
    private static final String ISNAME = "isname";
    private static final String ISPARENT = "isparent";
    private static final String ISREFPARENT = "isrefparent";
    private static final String CISNUMBER = "cisnumber";
    private static final String CISNAME = "cisname";
    /**
     * Page-cache key for how many rows carry the number flag, summed across both field grids
     * during one save. beforeDoOperation resets it at the start of each save.
     */
    private static final String ISNUMBER_CACHE = "isnumber_cache";
    /**
     * Page-cache key for how many rows carry the name flag, summed across both field grids during
     * one save. Like the number count, it is reset at the start of each save.
     */
    private static final String ISNAME_CACHE = "isname_cache";
    /**
     * Set to "F" by setIsPrimaryKeyLock when the object already has data. lockCentryEntity treats
     * any non-blank value as a reason to keep the primary-key box disabled.
     */
    private static final String ISPRIMARYKEY_LOCK_CACHE = "isprimarykey_lock_cache";

    @Override
    public void initialize() {
        super.initialize();
        // Registering PENTRYENTITY as a custom control makes the framework ask onGetControl for
        // it, where it is swapped for a ManagePreEntryGridControl.
        getView().addCustomControls(new String[]{PENTRYENTITY});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{TOOLBARAP});
        // Both F7 fields get beforeF7Select, which narrows the lookup list for each one.
        EpbsControlUtils.addF7SelectListener(this.getView(), this, new String[]{VALUESOURCE, ASSISTANTTYPE});
        this.addItemClickListeners(new String[]{ADVCONTOOLBARAP, CADVCONTOOLBARAP});
        this.addClickListeners(new String[]{HYPERLINKAP});
        EpbsControlUtils.addTabSelectListener(this.getView(), this, new String[]{TABAP});
    }

    /**
     * Runs for a brand-new record. The catalog passed by the caller goes into both the model and
     * CATALOG_CACHE, because save later reapplies the cached value. The value source starts
     * mandatory, and the preview and filter controls start hidden. lockCtrls changes nothing here
     * unless the form status is EDIT.
     */
    public void afterCreateNewData(final EventObject e) {
        final Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        final Object catalog = map.get(CATALOG);
        if (!StringUtils.isBlank(catalog)) {
            this.getModel().setValue("catalog", catalog);
            this.getPageCache().put(CATALOG_CACHE, catalog.toString());
        }
        final FieldEdit valueSourceEdit = getControl(VALUESOURCE);
        valueSourceEdit.setMustInput(true);
        final FieldEdit assistantTypeEdit = getControl(ASSISTANTTYPE);
        assistantTypeEdit.setMustInput(false);
        this.getView().setVisible(Boolean.FALSE, new String[]{PENTRYENTITY, FILTERGRIDAP});
        this.lockCtrls();
        // Hiding the column also clears the primary-key flag on any existing custom rows.
        setIsPrimaryKeyVisible(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer to the data-loss prompt raised in delCustom removes the focused custom
        // row.
        if (CALLBACKID_DELETE_CONFIRM.equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            this.delete();
        }
    }

    /**
     * Builds the preview grid control each time the framework asks for PENTRYENTITY; other keys
     * are left to the default handling. The control gets the ModelEntryGrid cached by the last
     * preview, or an empty one if there is none. The cached JSON has its "filters" entry removed
     * before deserialization, so the control's model carries no filters object. Columns of the
     * designer grid are copied over so the replacement shows the same items.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (!StringUtils.equals(e.getKey(), PENTRYENTITY)) {
            return;
        }
        ManagePreEntryGridControl entryGrid = new ManagePreEntryGridControl();
        entryGrid.setView(this.getView());
        entryGrid.setKey(PENTRYENTITY);
        entryGrid.setEntryKey(PENTRYENTITY);
        final String entryGridModelStr = this.getPageCache().get(ENTRYGRIDMODEL);
        ModelEntryGrid entryGridModel = new ModelEntryGrid();
        if (StringUtils.isNotEmpty(entryGridModelStr)) {
            JSONObject jsonObject = JSONObject.parseObject(entryGridModelStr);
            jsonObject.remove("filters");
            entryGridModel = SerializationUtils.fromJsonString(jsonObject.toJSONString(), ModelEntryGrid.class);
        }
        entryGrid.entryGridModel = entryGridModel;
        Control oldGrid = e.getControl();
        // The event may carry no control yet; in that case the grid is looked up by key through
        // ManageHelper.
        if (oldGrid == null) {
            oldGrid = ManageHelper.findControl(PENTRYENTITY, this);
        }
        if (oldGrid instanceof EntryGrid) {
            entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
        }
        e.setControl(entryGrid);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propertyName = e.getProperty().getName();
        // Only the first change in the set is used, so the handlers below act on one changed value
        // or row.
        final Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case TYPE:
                this.basicDataTypeChange(newValue);
                // SETTYPE_CACHE is removed only after the type-driven reset has finished.
                this.getPageCache().remove(SETTYPE_CACHE);
                break;
            case VALUESOURCE:
            case ASSISTANTTYPE:
                // Changing the assistant type always points the field source at the assistant-data
                // detail entity. Changing the value source uses the chosen entity's primary key,
                // or "" when the value was cleared, which basicDataSourceChanged treats as no
                // entity.
                String newData = "bos_assistantdata_detail";
                if (StringUtils.equals(propertyName, VALUESOURCE)) {
                    final DynamicObject dynamicObject = (DynamicObject) newValue;
                    newData = dynamicObject == null ? "" : (String) dynamicObject.getPkValue();
                }
                this.basicDataSourceChanged(newData);
                break;
            case ISPRIMARYKEY:
                // Keeps at most one custom row marked as primary key.
                this.changeOtherIsprimarykey(e.getChangeSet()[0]);
                break;
            case ISNUMBER:
            case CISNUMBER:
            case ISNAME:
            case CISNAME:
            case ISPARENT:
            case ISREFPARENT:
                // Keeps each flag exclusive, and keeps the number and name flags exclusive across
                // the two field grids as well.
                this.changeOtherNumberOrName(e.getChangeSet()[0], propertyName);
                break;
            default:
                break;
        }
    }

    /**
     * Only acts when a flag was just turned on; turning a flag off changes nothing else. The flag
     * is first cleared on every other row of the same grid. For the number and name flags, the
     * matching flag is then cleared on every row of the other grid. Example: ticking cisnumber on
     * custom row 2 clears cisnumber on all other custom rows and isnumber on all picked-field
     * rows. Parent and ref-parent have no counterpart, so they are only exclusive within
     * ENTRYENTITY.
     */
    private void changeOtherNumberOrName(final ChangeData changeData, String propertyName) {
        String primaryLock = getPageCache().get(ISPRIMARYKEY_LOCK_CACHE);
        // Only the two custom-grid flags live in CENTRYENTITY; every other flag handled here
        // belongs to the picked-field grid.
        String entityName = CISNUMBER.equals(propertyName) || CISNAME.equals(propertyName) ? CENTRYENTITY : ENTRYENTITY;
        final int rowIndex = changeData.getRowIndex();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
        DynamicObject entryEntityData = (DynamicObject) entryEntity.get(rowIndex);
        
        if (entryEntityData.getBoolean(propertyName)) {
            if (!entryEntity.isEmpty()) {
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                    if (i != rowIndex) {
                        dynamicObject.set(propertyName, false);
                    }
                    // While iterating custom rows, the primary-key and must-input locks are
                    // applied again to each row.
                    if (CENTRYENTITY.equals(entityName)) {
                        lockCentryEntity(dynamicObject,i,primaryLock);
                    }
                }
                getView().updateView(entityName);
            }

            // Switches to the opposite grid, whose counterpart flag has to be cleared.
            entityName = (CENTRYENTITY.equals(entityName)) ?ENTRYENTITY:CENTRYENTITY;
            String otherPropertyName = null;
            if (ISNUMBER.equals(propertyName)) {
                otherPropertyName = CISNUMBER;
            } else if (CISNUMBER.equals(propertyName)) {
                otherPropertyName = ISNUMBER;
            } else if (ISNAME.equals(propertyName)) {
                otherPropertyName = CISNAME;
            } else if (CISNAME.equals(propertyName)) {
                otherPropertyName = ISNAME;
            }

            if (otherPropertyName != null) {
                DynamicObjectCollection entryRows = getModel().getEntryEntity(entityName);
                int i = 0;
                for (DynamicObject row : entryRows) {
                    row.set(otherPropertyName, false);
                    if (CENTRYENTITY.equals(entityName)) {
                        lockCentryEntity(row,i,primaryLock);
                    }
                    i++;
                }
                getView().updateView(entityName);
            }

        }
    }

    /**
     * Disables the primary-key box on row i whenever primaryLock is non-blank. Separately, it
     * disables the must-input box when the row is itself the primary key, so a key field stays
     * mandatory.
     */
    protected void lockCentryEntity(DynamicObject dynamicObject,int i,String primaryLock ){
        if (StringUtils.isNotBlank(primaryLock)) {
            getView().setEnable(false, i, new String[]{ISPRIMARYKEY});
        }
        if (dynamicObject.getBoolean(ISPRIMARYKEY)) {
            getView().setEnable(false, i, new String[]{"mustinput"});
        }
    }

    /**
     * Checks permissions before any other validation. A Save on a new form, or any New operation,
     * requires the add right on "epbs_basedatalist". A Save on any other form requires the modify
     * right. A failed check cancels the operation with a notification.
     */
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final Object source = args.getSource();
        // The && binds tighter than ||, so New operations are checked no matter what the form
        // status is.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW && source instanceof Save
                || args.getSource() instanceof New) {
            if (!ModelPermHelper.checkPermission(0L,
                    AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId(),
                    "epbs_basedatalist", "47156aff000000ac")) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“基础资料”的“新增”权限，请联系管理员。", "ManageObjectPlugin_39", "epm-epbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (source instanceof Save && !ModelPermHelper.checkPermission(0L,
                AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId(), "epbs_basedatalist",
                "4715a0df000000ac")) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“基础资料”的“修改”权限，请联系管理员。", "ManageObjectPlugin_40", "epm-epbs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Every source reaching this point is cast to FormOperate, and its type string selects the
        // save path.
        final String opType = ((FormOperate) args.getSource()).getType();

        // The save checks run in a fixed order and stop at the first failure. Header fields come
        // first, then the number format, then uniqueness for new records. Next come the
        // picked-field grid and filter (database and assistant-data types only), then the custom
        // grid, then the audit fields. The number/name flag counts are judged last, because the
        // two grid checks above are what fill their caches.
        if ("save".equals(opType)){
            // The counts are cleared first so that each save counts the flags afresh instead of
            // adding to an earlier attempt.
            getPageCache().remove(ISNUMBER_CACHE);
            getPageCache().remove(ISNAME_CACHE);
            String number = (String) getModel().getValue("number");
            String type = (String) getModel().getValue(TYPE);
            if (!checkSave()) {
                args.setCancel(true);
                return;
            }
            if (!NumberRuleUtils.checkNumberV2(number)){
                this.getView()
                        .showTipNotification(NumberRuleUtils.getMessageV2());
                args.setCancel(true);
                return;
            }

            // Code uniqueness against existing objects is enforced only when the form was opened
            // as new; an edited record keeps its locked code.
            if(getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)
                    && QueryServiceHelper.exists("epbs_basedataobject", new QFilter[] { new QFilter("number", "=", String.valueOf(number)) })) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”编码重复。", "ManageObjectPlugin_5", "epm-epbs-formplugin", new Object[0]), number));
                args.setCancel(true);
                return;
            }

            if (BaseDataTypeEnum.DATABASE.getCode().equals(type) || BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(type)) {
                // Checks the picked fields and adds their number/name flag counts to the caches.
                if (!this.preSaveEntityCheck(type)) {
                    args.setCancel(true);
                    return;
                }
                // Writes the current filter grid, plus the group row for assistant data, into
                // FILTERRULE as JSON before the save goes ahead.
                this.preSaveFilterCheck(type);
                if (BaseDataTypeEnum.DATABASE.getCode().equals(type) && ManageHelper.isNotExistsTable((String) this.getModel().getValue("valuesource_id"), this.getView())) {
                    args.setCancel(true);
                    return;
                }
            }
            // The custom grid is checked for every type. An empty custom grid is accepted only for
            // the database and assistant-data types.
            if (!this.preSaveDatabase(CENTRYENTITY, type)) {
                args.setCancel(true);
                return;
            }
            // Creator and create time are stamped only for a new record; every save refreshes
            // modifier and modify time from the request user and the server clock.
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                this.getView().getModel().setValue("creator", Long.valueOf(Long.parseLong(RequestContext.get().getUserId())));
                this.getView().getModel().setValue("createtime", TimeServiceHelper.now());
                this.getView().getModel().setValue("modifier", Long.valueOf(Long.parseLong(RequestContext.get().getUserId())));
                this.getView().getModel().setValue("modifytime", TimeServiceHelper.now());
            } else {
                this.getView().getModel().setValue("modifier", Long.valueOf(Long.parseLong(RequestContext.get().getUserId())));
                this.getView().getModel().setValue("modifytime", TimeServiceHelper.now());
            }
            this.getView().getModel().setValue("mtype", "1");
            final String catalogStr = this.getPageCache().get(CATALOG_CACHE);
            // Restores the catalog captured at create or load time, in case the model value was
            // changed in the meantime.
            if (!StringUtils.isBlank(catalogStr)) {
                this.getView().getModel().setValue("catalog", Long.valueOf(Long.parseLong(catalogStr)));
            }

            // A missing count means no row in either grid was flagged as the code field. Example:
            // one isnumber row plus one cisnumber row gives "2", and the save is refused.
            String isnumberCacheStr = getPageCache().get(ISNUMBER_CACHE);
            if (!StringUtils.isNotBlank(isnumberCacheStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("请指定编码字段。", "ManageObjectPlugin_32", "epm-epbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }else if (Integer.parseInt(isnumberCacheStr)>1){
                this.getView().showTipNotification(ResManager.loadKDString("设置为编码的字段有且只能有一个,请重新选择。", "ManageObjectPlugin_30", "epm-epbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The same rule applies to the name flag: exactly one row across both grids must carry
            // it.
            String  isnameCacheStr = getPageCache().get(ISNAME_CACHE);
            if (StringUtils.isNotBlank(isnameCacheStr)) {
                if (Integer.parseInt(isnameCacheStr)>1){
                    this.getView().showTipNotification(ResManager.loadKDString("设置为名称的字段有且只能有一个,请重新选择。", "ManageObjectPlugin_31", "epm-epbs-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("请指定名称字段。", "ManageObjectPlugin_33", "epm-epbs-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (args.getSource() instanceof NewEntry && this.getModel().getEntryEntity(CENTRYENTITY).size() >= 30) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义字段不能大于30,请重新选择。", "ManageObjectPlugin_7", "epm-epbs-formplugin", new Object[0]));
            args.setCancel(true);
        }

    }

    /**
     * Checks the required header fields in the order code, name, type and creating organization,
     * and reports only the first one missing. The name is read from the default-language item of
     * the localized value.
     */
    private boolean checkSave() {
        IDataModel dataModel = this.getModel();
        String number = (String) dataModel.getValue("number");
        String type = (String) getModel().getValue(TYPE);
        final Object orgfield = dataModel.getValue("orgfield");
        String name = ((OrmLocaleValue) this.getModel().getValue("name")).getDefaultItem();
        if (Strings.isNullOrEmpty(number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码不能为空。", "ManageObjectPlugin_34", "epm-epbs-formplugin", new Object[0]));
            return false;
        }
        if (Strings.isNullOrEmpty(name)) {
            this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "ManageObjectPlugin_35", "epm-epbs-formplugin", new Object[0]));
            return false;
        } else if (Strings.isNullOrEmpty(type)) {
            this.getView().showErrorNotification(ResManager.loadKDString("类型不能为空。", "ManageObjectPlugin_36", "epm-epbs-formplugin", new Object[0]));
            return false;
        } else if (orgfield == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("创建组织不能为空。", "ManageObjectPlugin_37", "epm-epbs-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * ISSAVE_CACHE is set after every operation, even a failed one. After a successful Save, the
     * new primary keys are cached and handed to the parent, and relation rows are updated for the
     * first id. The preview link is then shown again and the preview rows are dropped. After a
     * successful save-and-new, the catalog is restored, the key fields are unlocked and the cached
     * preview model is discarded.
     */
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        getPageCache().put(ISSAVE_CACHE, "T");
        if (e.getSource() instanceof Save && e.getOperationResult().getValidateResult().isSuccess()) {
            final List<Object> ids = (List<Object>) e.getOperationResult().getSuccessPkIds();
            this.getPageCache().put(OBJECT_CLOSE_CACHE, SerializationUtils.toJsonString(ids));
            this.getView().returnDataToParent(ids);
            // Relations are kept only after the save has succeeded, because doRelationships
            // queries the custom-field rows as stored.
            this.maintainRelationships(ids);
            this.setCtrlPreview(true);
            DynamicObject billObj = this.getModel().getDataEntity(true);
            DynamicObjectCollection rows = billObj.getDynamicObjectCollection(PENTRYENTITY);
            rows.clear();
        }
        if (e.getSource() instanceof SaveAndNew && e.getOperationResult().getValidateResult().isSuccess()) {
            String catalogStr = getPageCache().get(CATALOG_CACHE);
            if (!StringUtils.isBlank(catalogStr)) {
                this.getView().getModel().setValue(CATALOG, Long.valueOf(Long.parseLong(catalogStr)));
            }
            this.unlockCtrls();
            this.getPageCache().remove(ENTRYGRIDMODEL);
        }
    }

    /**
     * Sets must-input and visibility for the current type and loads the filter grid. It then marks
     * the model unchanged, because setDisplay clears fields through setValue, which would
     * otherwise count as an edit.
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        this.setCtrlMustInput();
        String type = (String) this.getModel().getValue(TYPE);
        this.setDisplay(type);
        this.setFiltergridap();
        this.getModel().setDataChanged(false);
    }

    /**
     * Caches the loaded catalog id. Key fields are locked only when the isCopy parameter is
     * explicitly false; when it is absent, null differs from FALSE and the controls are unlocked.
     * For the custom type, primary-key locking is worked out and the primary-key column is shown;
     * for other types it is hidden and cleared.
     */
    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        Object catalog = getModel().getValue("catalog_id");
        if (!ObjectUtils.isEmpty(catalog)){
            getPageCache().put(CATALOG_CACHE, catalog.toString());
        }

        final Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        final Object isCopy = map.get("isCopy");
        if (Objects.equals(isCopy, Boolean.FALSE)) {
            this.lockCtrls();
        } else {
            this.unlockCtrls();
        }
        final String code = (String) this.getModel().getValue(TYPE);
        if (BaseDataTypeEnum.CUSTOM.eqScene(code)) {
            this.setIsPrimaryKeyLock();
            this.setIsPrimaryKeyVisible(true);
        } else {
            this.setIsPrimaryKeyVisible(false);
        }
    }

    /**
     * Routes toolbar items to field editing, closing, and adding or deleting custom rows; other
     * item keys are ignored.
     */
    public void itemClick(final ItemClickEvent evt) {
        final String operationKy = evt.getItemKey();
        final String code = (String) this.getModel().getValue(TYPE);
        if (EDIT.equals(operationKy)) {
            this.edit(code);
        } else if (BAR_CLOSE.equals(operationKy)) {
            this.barClose();
        } else if (ADDCUSTOM.equals(operationKy)) {
            this.addCustom();
        } else if (DELCUSTOM.equals(operationKy)) {
            this.delCustom();
        }
    }

    /**
     * Clicking the hyperlink builds the preview.
     */
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        if (HYPERLINKAP.equals(key)) {
            this.hyperlinkapClick();
        }
    }

    /**
     * Handles the result of the field picker opened by edit. The returned "RefProps" list rebuilds
     * the picked-field grid, with edits cached by getSelectValue re-applied. The model is then
     * marked unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (PROPERTYEDIT.equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            List<String> refProps = (List<String>) returnData.get("RefProps");
            this.resetEntryEntity(getSourceNumber(), refProps);
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * The filter grid's columns are created before the base binding so that the grid can be bound.
     * For a copy opened as new, the code gets a "_copy" suffix and the name gets a localized
     * suffix, so "A01" becomes "A01_copy" and stays clear of the duplicate-code check.
     */
    public void beforeBindData(EventObject e) {
        createFilterGrid();
        super.beforeBindData(e);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW == status) {
            final Object isCopy = formShowParameter.getCustomParam("isCopy");
            if (Boolean.TRUE.equals(isCopy)) {
                final Object number = this.getModel().getValue("number");
                final Object name = this.getModel().getValue("name");
                this.getModel().setValue("number", String.format("%1$s_copy", number));
                this.getModel().setValue("name",
                        String.format(ResManager.loadKDString("%1$s_复制", "EPDMImportSchemePlugin_1", "epm-epbs-formplugin", new Object[0]), name));
            }
        }
    }

    /**
     * The value-source lookup lists only entities whose modeltype is "BaseFormModel". The
     * assistant-type lookup is limited to one fixed fbizcloudid value.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals(VALUESOURCE)) {
            beforeF7SelectEvent.addCustomQFilter(
                    new QFilter("modeltype", QCP.equals, "BaseFormModel")
            );
        } else if (key.equals(ASSISTANTTYPE)) {
            beforeF7SelectEvent.addCustomQFilter(
                    new QFilter("fbizcloudid", QCP.equals, "/NJ0YCXLS/5V")
            );

        }
    }

    /**
     * Shows only the source field that fits the type and blanks the one that does not, so a stale
     * source is not saved. Unknown types change no source field, but the preview grid is always
     * hidden.
     */
    private void setDisplay(final String type) {
        if (BaseDataTypeEnum.DATABASE.getCode().equals(type)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ASSISTANTTYPE});
            this.getView().setVisible(Boolean.TRUE, new String[]{VALUESOURCE, CHECKFLEXPANELAP});
            this.getView().getModel().setValue(ASSISTANTTYPE, "");
        } else if (BaseDataTypeEnum.CUSTOM.getCode().equals(type)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ASSISTANTTYPE, VALUESOURCE, CHECKFLEXPANELAP});
            this.getView().getModel().setValue(VALUESOURCE, "");
            this.getView().getModel().setValue(ASSISTANTTYPE, "");
        } else if (BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(type)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{ASSISTANTTYPE, CHECKFLEXPANELAP});
            this.getView().getModel().setValue(VALUESOURCE, "");
            this.getView().setVisible(Boolean.FALSE, new String[]{VALUESOURCE});
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{PENTRYENTITY});
    }

    /**
     * Re-enables the code, type and both source fields, for example for a copy or after
     * save-and-new.
     */
    private void unlockCtrls() {

        this.getView().setEnable(Boolean.TRUE, new String[]{"number", TYPE, VALUESOURCE, ASSISTANTTYPE});
    }

    /**
     * Only an existing record in EDIT status gets its code, type and source fields disabled,
     * because the picked fields, filter and stored data all depend on them.
     */
    private void lockCtrls() {
        final OperationStatus status = getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(false, new String[]{"number", TYPE, VALUESOURCE, ASSISTANTTYPE});
        }
    }

    /**
     * For the database and assistant-data types, a non-empty source rebuilds the picked-field grid
     * from getDefaultRefProps. That list is empty, so the grid ends up with no rows. If the source
     * table does not exist, the method returns before the filter, preview and FILTERRULE are
     * reset. In every other case the old filter rule and preview are dropped, since they belonged
     * to the previous source.
     */
    private void basicDataSourceChanged(String newData) {

        final String code = (String) this.getModel().getValue(TYPE);
        if (BaseDataTypeEnum.DATABASE.eqScene(code) || BaseDataTypeEnum.ASSISTANTDATA.eqScene(code)) {
            String entityName = "".equals(newData) ? null : newData;
            if (entityName != null) {
                if(ManageHelper.isNotExistsTable(entityName,getView())){
                    return;
                }
                resetEntryEntity(entityName, getDefaultRefProps());
            }
        }
        this.clearFilterAndPre();
        this.setCtrlMustInput();
        this.setCtrlPreview(true);
        this.getModel().setValue(FILTERRULE, null);
        this.getView().updateView();

    }

    /**
     * Always deletes every picked-field row first. A null entity or null list therefore only
     * clears the grid, and an empty list re-creates nothing. Each property is read from the entity
     * metadata. If the cache map is non-empty, the cached code, display name and flags for that
     * property override the defaults. If the cache is empty, a property named "name" gets isname
     * and one named "number" gets isnumber. Example: picking number, name and createtime with an
     * empty cache yields three rows, with the number flag on the first and the name flag on the
     * second.
     */
    private void resetEntryEntity(String entityNumber, List<String> refProps) {
        String entryentityMapStr = this.getPageCache().get(ENTRYENTITY_MAP_CACHE);
        Map<String, Map<String, String>> entryentityMap = new HashMap<>();
        if (StringUtils.isNotEmpty(entryentityMapStr)) {
            entryentityMap = SerializationUtils.fromJsonString(entryentityMapStr, Map.class);
        }
        String tableName = "";
        final DynamicObject value = this.getValue();
        if (value != null) {
            // The source column of every row shows the name of the selected value source or
            // assistant type, or "" when none is selected.
            tableName = value.getString("name");
        }
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (entityNumber != null && refProps != null) {
            // Stops after the rows have been deleted, leaving the grid empty when the source table
            // is missing.
            if(ManageHelper.isNotExistsTable(entityNumber,getView())){
                return;
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The rows are added as one batch between beginInit and endInit, then the grid view is
            // refreshed.
            model.beginInit();
            TableValueSetter valueSetter = new TableValueSetter(new String[0]);
            valueSetter.addField(ZNUMBER, new Object[0]);
            valueSetter.addField(ZNAME, new Object[0]);
            valueSetter.addField(SOURCE, new Object[0]);
            valueSetter.addField(SOURCEFIELD, new Object[0]);
            valueSetter.addField(SOURCENUMBER, new Object[0]);
            valueSetter.addField(CONVERSION, new Object[0]);
            valueSetter.addField(ISNUMBER, new Object[0]);
            valueSetter.addField(ISNAME, new Object[0]);
            valueSetter.addField(ISPARENT, new Object[0]);
            valueSetter.addField(ISREFPARENT, new Object[0]);
            EntityMetadata metadata = new EntityMetadata(entityNumber);
            for (String refProp : refProps) {
                EntityMetadata.RefFieldProp refFieldProp = metadata.getRefFieldProp(refProp);
                if (refFieldProp != null) {
                    String name = refFieldProp.getName();
                    String displayName = refFieldProp.getDisplayName();
                    String conversion = refFieldProp.getConversion();
                    String zname = name;
                    String zdisplayName = displayName;
                    boolean isnumber = false;
                    boolean isname = false;
                    boolean isparent = false;
                    boolean isRefParent = false;
                    // A non-empty cache without an entry for this property leaves all flags false.
                    // A newly added "number" field therefore gets no number flag once any edits
                    // are cached.
                    if (!entryentityMap.isEmpty()){
                        Map<String, String> map = entryentityMap.get(name);
                        if (map != null && !map.isEmpty()) {
                            zname = StringUtils.isEmpty(map.get("name")) ? name : map.get("name");
                            // When the cached display name is empty, the fallback is the property
                            // name, not its metadata display name.
                            zdisplayName = StringUtils.isEmpty(map.get("displayName")) ? name : map.get("displayName");
                            isnumber = StringUtils.isEmpty(map.get(ISNUMBER)) ? isnumber : "true".equals(map.get(ISNUMBER));
                            isname = StringUtils.isEmpty(map.get(ISNAME)) ? isname : "true".equals(map.get(ISNAME));
                            isparent = StringUtils.isEmpty(map.get(ISPARENT)) ? isparent : "true".equals(map.get(ISPARENT));
                            isRefParent = StringUtils.isEmpty(map.get(ISREFPARENT)) ? isRefParent : "true".equals(map.get(ISREFPARENT));
                        }
                    }else {
                        if("name".equals(name)){
                            isname = true;
                        }
                        if("number".equals(name)){
                            isnumber = true;
                        }
                    }
                    // Column order must match the addField calls above. sourcefield reads
                    // "Display(name)" and sourcenumber keeps the original property name, while
                    // znumber holds the editable code.
                    valueSetter.addRow(new Object[]{zname, zdisplayName, tableName, displayName + "(" + name + ")", name, conversion,isnumber,isname,isparent,isRefParent});
                } else {
                    logger.info(entityNumber + " not get RefFieldProp" + refProp);
                }
            }
            model.batchCreateNewEntryRow(ENTRYENTITY, valueSetter);
            model.endInit();
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Returns the source object for the current type: the value source for database, the assistant
     * type for assistant data, and null for the custom type or when nothing is selected.
     */
    private DynamicObject getValue() {
        DynamicObject value = null;
        String code = (String) getModel().getValue(TYPE);
        if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
            value = (DynamicObject) this.getView().getModel().getValue(VALUESOURCE);
        } else if (BaseDataTypeEnum.ASSISTANTDATA.eqScene(code)) {
            value = (DynamicObject) this.getView().getModel().getValue(ASSISTANTTYPE);
        }
        return value;
    }

    /**
     * Makes mandatory only the source field the current type uses; the custom type needs neither.
     */
    private void setCtrlMustInput() {
        String code = (String) getModel().getValue(TYPE);
        if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
            setMustInput(VALUESOURCE, true);//值来源非空
            setMustInput(ASSISTANTTYPE, false);
        } else if (BaseDataTypeEnum.ASSISTANTDATA.eqScene(code)) {
            setMustInput(VALUESOURCE, false);
            setMustInput(ASSISTANTTYPE, true);
        } else {
            setMustInput(VALUESOURCE, false);
            setMustInput(ASSISTANTTYPE, false);
        }
    }

    /**
     * true shows the preview hyperlink and hides the preview grid, which marks the preview as not
     * built or stale; false shows the grid and hides the link.
     */
    private void setCtrlPreview(boolean flag) {
        if (flag) {
            this.getView().setVisible(Boolean.FALSE, new String[]{PENTRYENTITY});
            this.getView().setVisible(Boolean.TRUE, new String[]{HYPERLINKAPFLEX});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{PENTRYENTITY});
            this.getView().setVisible(Boolean.FALSE, new String[]{HYPERLINKAPFLEX});
        }

    }

    /**
     * Assumes the key names a FieldEdit control; the cast result is used without a check.
     */
    private void setMustInput(final String key, final boolean mustInput) {
        FieldEdit edit = getControl(key);
        edit.setMustInput(mustInput);
    }

    /**
     * Returns an empty list, so callers end up with an empty picked-field grid rather than a null
     * result.
     */
    private List<String> getDefaultRefProps() {
        return Arrays.<String>asList(new String[0]);
    }

    /**
     * Returns the entity number behind the current type: the value source's id for database, the
     * assistant-data detail entity for assistant data, and "" otherwise. Callers treat "" as
     * having no source.
     */
    private String getSourceNumber() {
        String code = (String) getModel().getValue(TYPE);
        if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
            return (String) this.getModel().getValue("valuesource_id");
        }
        return BaseDataTypeEnum.ASSISTANTDATA.eqScene(code) ? "bos_assistantdata_detail" : "";
    }

    /**
     * Returns the source numbers of the picked rows in grid order; the field picker uses them as
     * its current selection. As a side effect, it caches each row's edited code, name and flags
     * keyed by source number. Boolean flags are stored through getString, and resetEntryEntity
     * later compares them with "true". If two rows share a source number, the later row's entry
     * wins.
     */
    private List getSelectValue() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        Map<String, Map<String, String>> entryentityMap = new HashMap<>();
        List<String> collect = entryEntity.stream().map(field -> {
            String sourcenumber = field.getString(SOURCENUMBER);
            Map<String, String> map = new HashMap<>();
            map.put("name", field.getString(ZNUMBER));
            map.put("displayName", field.getString(ZNAME));
            map.put(ISNUMBER, field.getString(ISNUMBER));
            map.put(ISNAME, field.getString(ISNAME));
            map.put(ISPARENT, field.getString(ISPARENT));
            map.put(ISREFPARENT, field.getString(ISREFPARENT));
            entryentityMap.put(sourcenumber, map);
            return sourcenumber;
        }).collect(Collectors.toList());
        this.getPageCache().remove(ENTRYENTITY_MAP_CACHE);
        this.getPageCache().put(ENTRYENTITY_MAP_CACHE, SerializationUtils.toJsonString(entryentityMap));
        return collect;
    }

    /**
     * The picked-field check is the shared grid check run against ENTRYENTITY.
     */
    private boolean preSaveEntityCheck(String type) {
        return preSaveDatabase(ENTRYENTITY,type);
    }

    /**
     * Validates one field grid and adds its number/name flag counts to the page cache;
     * beforeDoOperation calls it for the picked grid and then for the custom grid. Each grid uses
     * its own code and name columns. Codes must be non-blank, pass the number rule and be unique
     * within that grid, and no row may be both code and name. The custom grid also collects the
     * primary-key row. The first bad cell gets focus and the method returns false.
     */
    private boolean preSaveDatabase(String entryKey,String type) {
        Long pkId = 0L;
        boolean flag = false;
        DynamicObjectCollection entryRows = getModel().getEntryEntity(entryKey);
        String numberData = "number";
        String nameData = "name";
        if (ENTRYENTITY.equals(entryKey)) {
            if (CollectionUtils.isEmpty(entryRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("选入字段不能为空。", "ManageObjectPlugin_8", "epm-epbs-formplugin", new Object[0]));
                return false;
            }
            numberData = ZNUMBER;
            nameData = ZNAME;
        } else if(CENTRYENTITY.equals(entryKey)) {
            if (!BaseDataTypeEnum.DATABASE.getCode().equals(type) && !BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(type)) {
                if (CollectionUtils.isEmpty(entryRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("自定义字段设置不能为空。", "ManageObjectPlugin_9", "epm-epbs-formplugin", new Object[0]));
                    return false;
                }
            }
            numberData = CNUMBER;
            nameData = CNAME;
        }
        Set<Object> names = Sets.newHashSetWithExpectedSize(entryRows.size());
        Set<Object> numbers = Sets.newHashSetWithExpectedSize(entryRows.size());
        final String code = (String) getModel().getValue(TYPE);
        // The 30-row cap applies only when the object type is custom.
        if (entryRows.size() > 30 && BaseDataTypeEnum.CUSTOM.eqScene(code)) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义字段不能大于30,请重新选择。", "ManageObjectPlugin_7", "epm-epbs-formplugin", new Object[0]));
            return false;
        }
        int i = 0;
        EntryGrid entryGrid = (EntryGrid) getView().getControl(entryKey);
        Boolean isnumberData = false;
        Boolean isnameData = false;
        int numberCount = 0;
        int nameCount = 0;
        // Counts start from whatever the previous grid check cached, so the second call adds to
        // the first.
        String isnumberCacheStr = getPageCache().get(ISNUMBER_CACHE);
        if (StringUtils.isNotBlank(isnumberCacheStr)) {
            numberCount = Integer.parseInt(isnumberCacheStr);
        }
        String isnameCacheStr = getPageCache().get(ISNAME_CACHE);
        if (StringUtils.isNotBlank(isnameCacheStr)) {
            nameCount = Integer.parseInt(isnameCacheStr);
        }

        for (final DynamicObject row : entryRows) {
            final String number = row.getString(numberData);
            final String name = row.getString(nameData);
            if (StringUtils.isBlank(number) && StringUtils.isBlank(name)) {
                entryGrid.focusCell(i, nameData);
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“字段编码”、“字段名称”。", "ManageObjectPlugin_12", "epm-epbs-formplugin", new Object[0]));
                return false;
            }
            if (StringUtils.isBlank(number)) {
                entryGrid.focusCell(i, numberData);
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“字段编码”。", "ManageObjectPlugin_13", "epm-epbs-formplugin", new Object[0]));
                return false;
            }
            if (StringUtils.isBlank(name)) {
                entryGrid.focusCell(i, nameData);
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“字段名称”。", "ManageObjectPlugin_14", "epm-epbs-formplugin", new Object[0]));
                return false;
            }
            if(ENTRYENTITY.equals(entryKey)){
                if (!NumberRuleUtils.checkNumberV2(number)) {
                    entryGrid.focusCell(i, numberData);
                    this.getView().showTipNotification(ResManager.loadKDString("选入字段编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，以及多维库保留字段all、other、none（不区分大小写，最长50个字符），请修改后重试。", "ManageObjectPlugin_10", "epm-epbs-formplugin", new Object[0]));
                    return false;
                }
                if (!numbers.add(number)) {
                    entryGrid.focusCell(i, numberData);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("选入字段编码“%s”不能重复。", "ManageObjectPlugin_11", "epm-epbs-formplugin", new Object[0]), number));
                    return false;
                }
                isnumberData = row.getBoolean(ISNUMBER);
                isnameData = row.getBoolean(ISNAME);
            } else if(CENTRYENTITY.equals(entryKey)) {
                if (!NumberRuleUtils.checkNumberV2(number)){
                    entryGrid.focusCell(i, numberData);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("自定义字段编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，以及多维库保留字段all、other、none（不区分大小写，最长50个字符），请修改后重试。", "ManageObjectPlugin_15", "epm-epbs-formplugin", new Object[0])));
                    return false;
                }
                if (!numbers.add(number)) {
                    entryGrid.focusCell(i, numberData);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("自定义字段编码“%s”不能重复。", "ManageObjectPlugin_16", "epm-epbs-formplugin", new Object[0]), number));
                    return false;
                }
                // If several rows were flagged, the last flagged row's id is the one kept.
                if (row.getBoolean(ISPRIMARYKEY)) {
                    flag = true;
                    pkId = row.getLong("id");
                }
                isnumberData = row.getBoolean(CISNUMBER);
                isnameData = row.getBoolean(CISNAME);

            }
            if(isnumberData && isnameData){
                entryGrid.focusCell(i, CENTRYENTITY.equals(entryKey) ? CISNUMBER : ISNUMBER);
                this.getView().showTipNotification(ResManager.loadKDString("设置为编码和名称的字段不能为同一个,请重新选择。", "ManageObjectPlugin_29", "epm-epbs-formplugin", new Object[0]));
                return false;
            }
            if (isnumberData) {
                numberCount ++;
            }
            if (isnameData) {
                nameCount++;
            }
            i++;
        }
        // A custom object must have one primary-key field before it can be saved.
        if (!flag && BaseDataTypeEnum.CUSTOM.eqScene(code)) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义字段必须设置主键。", "ManageObjectPlugin_17", "epm-epbs-formplugin", new Object[0]));
            return false;
        }
        // On an existing custom object, moving the primary key away from the original row is
        // refused when that row already has stored data. Example: the key was on row id 1001 and
        // is now on 1002; getBasicData(1001) finds data, so the save fails.
        if (flag && BaseDataTypeEnum.CUSTOM.eqScene(code)) {
            final OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (status.equals(OperationStatus.EDIT)) {
                String primarykeyCache = this.getPageCache().get(PRIMARYKEY_CACHE);
                if (StringUtils.isNotEmpty(primarykeyCache)) {
                    final long primarykeyId = Long.parseLong(primarykeyCache);
                    if (primarykeyId != pkId) {
                        final DynamicObject basicData = this.getBasicData(primarykeyId);
                        if (basicData != null) {
                            this.getView().showTipNotification(ResManager.loadKDString("自定义字段主键已被维护,请勿重复维护。", "ManageObjectPlugin_18", "epm-epbs-formplugin", new Object[0]));
                            return false;
                        }
                    }
                }
            }

        }
        // The counts are written only when positive, so a missing cache entry later means zero.
        if(numberCount>0){
            this.getPageCache().put(ISNUMBER_CACHE, String.valueOf(numberCount));
        }

        if(nameCount>0){
            this.getPageCache().put(ISNAME_CACHE,String.valueOf(nameCount));
        }
        return true;
    }

    /**
     * Filter columns can only be built when the type has a source entity; for the custom type the
     * grid is left as it is.
     */
    private void createFilterGrid() {
        final String entityNumber = this.getSourceNumber();
        if (StringUtils.isNotBlank(entityNumber)) {
            this.filterGridSetFieldColumns(FILTERGRIDAP, entityNumber, true);
        }
    }

    /**
     * Loads the filterable fields of the source entity into the filter grid. For assistant data,
     * fields whose names contain "group" or "parent" are removed. The group condition is instead
     * added by code, through preSaveFilterCheck and getFilters. setBtnStatus runs only when
     * isAddedBtn is false, and the caller here passes true.
     */
    private void filterGridSetFieldColumns(String controlKey, final String entityNumber, final boolean isAddedBtn) {
        final FilterGrid filterGrid = getControl(controlKey);
        final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        filterGrid.setEntityNumber(entityType.getName());
        final String code = (String) this.getModel().getValue(TYPE);
        if ("bos_assistantdata_detail".equals(entityNumber) && BaseDataTypeEnum.ASSISTANTDATA.eqScene(code)) {

            final GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
            List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
            List<Map<String, Object>> newFilterColumns = filterColumns.stream().filter(c -> !c.get("fieldName").toString().contains("group")
                    && !c.get("fieldName").toString().contains("parent")).collect(Collectors.toList());
            filterGrid.setFilterColumns(newFilterColumns);
        } else {

            final GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
            List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
            filterGrid.setFilterColumns(filterColumns);
        }
        if (!isAddedBtn) {
            filterGrid.setBtnStatus();
        }
    }

    /**
     * Hides the filter grid when no source is selected. Otherwise, on the first pass only (guarded
     * by FLAG_CACHE), it loads the stored FILTERRULE into the grid. For assistant data, a leading
     * group.number row with id "1" is removed first, because the user does not edit it and
     * preSaveFilterCheck adds it back on save.
     */
    private void setFiltergridap() {
        final Object value = this.getValue();
        if (value == null) {
            getView().setVisible(Boolean.FALSE, new String[]{FILTERGRIDAP});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{FILTERGRIDAP});
            String filterjson =     (String) getModel().getValue(FILTERRULE);
            final FilterGrid filterGrid = getControl(FILTERGRIDAP);
            String flag = getPageCache().get(FLAG_CACHE);
            if (StringUtils.isNotBlank(filterjson) && !"T" .equals(flag)) {
                FlexBDValueCondition conditionData = SerializationUtils.fromJsonString(filterjson, FlexBDValueCondition.class);
                if (BaseDataTypeEnum.ASSISTANTDATA.eq(getModel().getValue(TYPE))) {
                    if (conditionData.getFilterCondition().getFilterRow().size() > 0) {
                        SimpleFilterRow simpleFilterRow = (SimpleFilterRow) conditionData.getFilterCondition().getFilterRow().get(0);
                        if (simpleFilterRow.getFieldName().equals("group.number") && simpleFilterRow.getId().equals("1")) {
                            conditionData.getFilterCondition().getFilterRow().remove(0);
                        }

                    }
                }
                FilterCondition filterCondition = conditionData.getFilterCondition();
                filterGrid.SetValue(filterCondition);
            }
            // The flag is set even when there was no rule to load, so later binds never overwrite
            // what the user entered.
            this.getPageCache().put(FLAG_CACHE, "T");
        }
    }

    /**
     * Builds the filter condition from the grid and stores it as JSON in FILTERRULE. For assistant
     * data, a group.number row with id "1" is put first unless the first row already is that row.
     * Its value is the assistant type's number, and its base-data id is that type's id. This ties
     * the rule to the chosen assistant type.
     */
    private void preSaveFilterCheck(String type) {
        FlexBDValueCondition flexBDValueCondition = getFlexBDValueCondition();
        if (BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(type)) {
            if (flexBDValueCondition.getFilterCondition().getFilterRow().isEmpty()
                    || (!((SimpleFilterRow) flexBDValueCondition.getFilterCondition().getFilterRow().get(0)).getId().equals("1")
                    || !((SimpleFilterRow) flexBDValueCondition.getFilterCondition().getFilterRow().get(0)).getFieldName().equals("group.number"))) {
                FilterValue filterVNumber = new FilterValue();
                filterVNumber.setValue(((DynamicObject) this.getModel().getValue(ASSISTANTTYPE)).getString("number"));
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(IDUtils.toLong2(this.getModel().getValue(ASSISTANTTYPE)) + "");
                SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", "67", "group.number", "", "0", Collections.singletonList(filterVNumber));
                simpleFilterRow.setId("1");
                simpleFilterRow.setBaseDataIds(Collections.singletonList(filterValue));
                flexBDValueCondition.getFilterCondition().getFilterRow().add(0, simpleFilterRow);
            }
        }
        String condition = SerializationUtils.toJsonString(flexBDValueCondition);
        this.getModel().setValue(FILTERRULE, condition);
    }

    /**
     * Wraps the grid's current condition in a FlexBDValueCondition. The description is the first
     * filter-group text produced by a FilterBuilder over the same condition and source entity.
     */
    private FlexBDValueCondition getFlexBDValueCondition() {
        final FilterGrid filterGrid = getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        final FilterCondition filterCondition = filterGridState.getFilterCondition();
        final FilterBuilder filterBuilder = this.getCommonFilters();
        final String filter = filterBuilder.getFilterObject().getFilterResult().getFilterGroup()[0];
        FlexBDValueCondition flexPropertyCon = new FlexBDValueCondition();
        flexPropertyCon.setDescription(new LocaleString(filter));
        flexPropertyCon.setFilterCondition(filterCondition);
        return flexPropertyCon;
    }

    /**
     * Runs when the type changes. Display, picked fields, filter and preview are cleared first.
     * Assistant data then rebuilds the picked-field grid from the default props, which is an empty
     * list. Only the custom type shows the primary-key column; other types hide it and clear the
     * flag.
     */
    private void basicDataTypeChange(final Object newValue) {
        final String type = (String) newValue;
        this.clearOldValue(type);
        switch (BaseDataTypeEnum.getEnum(type)) {
            case ASSISTANTDATA:
                this.resetEntryEntity("bos_assistantdata_detail", this.getDefaultRefProps());
                this.setIsPrimaryKeyVisible(false);
                break;
            case CUSTOM:
                this.setIsPrimaryKeyVisible(true);
                break;
            default:
                this.setIsPrimaryKeyVisible(false);
                break;
        }
        this.setCtrlPreview(true);
        this.setCtrlMustInput();
    }


    /**
     * Applies the new type's visibility, empties the picked-field grid, clears the filter and
     * preview model, and refreshes the whole view.
     */
    private void clearOldValue(final String type) {
        this.setDisplay(type);
        this.resetEntryEntity(null, getDefaultRefProps());
        this.clearFilterAndPre();
        this.getView().updateView();
    }

    /**
     * Drops the cached preview model and sets an empty condition on the filter grid.
     */
    private void clearFilterAndPre() {
        this.getPageCache().remove(ENTRYGRIDMODEL);
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        filterGrid.SetValue(new FilterCondition());
    }

    /**
     * Builds the first page of the preview. The grid model is created and cached first, and it
     * supplies the serialized filter. Building it can throw when more fields are picked than the
     * grid has columns. Rows are counted with count(1), and the page size comes from the cache or,
     * on the first run, from the grid. The first page is filled and the entry state is set for
     * paging, so 250 matches with a page size of 50 show rows 1 to 50 of 250. Returns false, with
     * nothing built, when the source table is missing.
     */
    private boolean createDocumentBody(String entityName) {
        int rowCount = 0;
        final ManagePreEntryGridControl grid = (ManagePreEntryGridControl) this.getView().getControl(PENTRYENTITY);
        final ModelEntryGrid entryGridModel = this.createEntryGridModel(entityName, grid);
        QFilter[] filters = new QFilter[0];
        if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
            final QFilter filter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
            if (filter != null) {
                filters = filter.toArray();
            }
        }
        if(ManageHelper.isNotExistsTable(entityName,this.getView())){
            return false;
        }
        final DynamicObject totalObject = QueryServiceHelper.queryOne(entityName,
                "count(1) as totalNumber", filters);
        if (!Objects.isNull(totalObject)) {
            rowCount = totalObject.getInt("totalNumber");
        }
        int pageRow = grid.getPageRow();
        final String pagerowCacheStr = this.getPageCache().get(PAGEROW_CACHE);
        if (StringUtils.isBlank(pagerowCacheStr)) {
            this.getPageCache().put(PAGEROW_CACHE, String.valueOf(pageRow));
        } else {
            pageRow = Integer.parseInt(pagerowCacheStr);
        }
        final DynamicObject billObj = this.getModel().getDataEntity(true);
        final DynamicObjectCollection rows = billObj.getDynamicObjectCollection(PENTRYENTITY);
        rows.clear();
        ManageHelper.createPreEntryGrid(entryGridModel, 0, pageRow, rows);
        billObj.getDataEntityState().setEntryRowCount(PENTRYENTITY, rowCount);
        billObj.getDataEntityState().setEntryPageSize(PENTRYENTITY, pageRow);
        billObj.getDataEntityState().setEntryStartRowIndex(PENTRYENTITY, 0);
        this.getView().updateView();
        return true;
    }

    /**
     * Collects the entity, selected columns, strategy, organization, filter rule and value
     * conversions into a ModelEntryGrid. The model is cached under ENTRYGRIDMODEL, which
     * onGetControl later reads.
     */
    private ModelEntryGrid createEntryGridModel(final String entityName, final ManagePreEntryGridControl grid) {
        final Object strategy = this.getModel().getValue(STRATEGY);
        final Object orgfield = this.getModel().getValue("orgfield");
        final ModelEntryGrid entryGridModel = new ModelEntryGrid();
        entryGridModel.setEntityName(entityName);
        final String selectFields = this.getSelectFields(grid);
        entryGridModel.setSelectFields(selectFields);
        if (strategy != null) {
            entryGridModel.setStrategy(strategy.toString());
        }
        if (orgfield != null) {
            entryGridModel.setOrgfield(Long.parseLong(this.getModel().getValue("orgfield_id").toString()));
        }
        String filters =  this.getFilters();
        ManageHelper.getFilterRule(entryGridModel, "", filters,entityName,"");
        entryGridModel.setConversionMap(this.getConversionMapData());
        entryGridModel.setOrderBys("");
        this.getPageCache().remove(ENTRYGRIDMODEL);
        this.getPageCache().put(ENTRYGRIDMODEL, SerializationUtils.toJsonString(entryGridModel));
        return entryGridModel;
    }

    /**
     * Conversion settings come from the picked-field rows together with the current source entity.
     */
    private Map<String, HashMap<String, String>> getConversionMapData() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        String entityName = this.getSourceNumber();
        return ManageHelper.getConversionMapData(entryEntity, entityName);
    }

    /**
     * Builds the comma-separated list of source numbers and lays the preview columns out as a0,
     * a1, and so on. Each used column gets the row's display name as header and is shown; the
     * remaining columns are hidden. Example: two picked fields and ten columns give "number,name",
     * with a0 and a1 shown and a2 to a9 hidden. More picked fields than columns raises an error
     * that names the column limit.
     */
    private String getSelectFields(final ManagePreEntryGridControl grid) {
        StringBuilder selectFields = new StringBuilder();
        List<FieldEdit> fieldEdits = grid.getFieldEdits();
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (entryEntity.size() > fieldEdits.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("选入字段不能大于“%s”，请重新选择。", "ManageObjectPlugin_19", "epm-epbs-formplugin", new Object[0])
                    , fieldEdits.size()));
        }
        int i = 0;
        for (; i < entryEntity.size(); i++) {
            DynamicObject field = (DynamicObject) entryEntity.get(i);
            final String sourcenumber = field.getString(SOURCENUMBER);
            selectFields.append(sourcenumber);
            if (i < entryEntity.size() - 1) {
                selectFields.append(",");
            }
            grid.setColumnProperty("a" + i, "header", new LocaleString(field.getString(ZNAME)));
            FieldEdit fieldEdit = fieldEdits.get(i);
            fieldEdit.setVisible("a" + i, true);
        }
        for (; i < fieldEdits.size(); i++) {
            FieldEdit fieldEdit = fieldEdits.get(i);
            fieldEdit.setVisible("a" + i, false);
        }
        return selectFields.toString();
    }

    /**
     * Converts the filter grid's condition into a FilterBuilder for the current source entity
     * through ManageHelper.
     */
    private FilterBuilder getCommonFilters() {
        FilterGrid filterGrid = getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        final String formId = this.getSourceNumber();
        final FilterBuilder filterBuilder = ManageHelper.getFilterBuilder(formId, filterCondition);
        return filterBuilder;
    }

    /**
     * For assistant data, the grid filter is ANDed with group.id equal to the chosen assistant
     * type, so the preview only shows that type's entries. A null filter is serialized as "".
     */
    private String getFilters() {
        QFilter filter = this.getCommonFilters().getQFilter();
        if (BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(getModel().getValue(TYPE))) {
            filter = new QFilter("group.id", QCP.equals, IDUtils.toLong2(this.getModel().getValue(ASSISTANTTYPE))).and(filter);
        }
        return filter == null ? "" : filter.toSerializedString();
    }

    /**
     * Takes the snapshot that previewtagEvent compares against; it is taken each time a preview is
     * requested.
     */
    private void createFieldAndFilterCache() {
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        final FlexBDValueCondition flexBDValueCondition = this.getFlexBDValueCondition();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("entryEntity", entryEntity);
        map.put("flexBDValueCondition", flexBDValueCondition);
        this.getPageCache().remove(FIELD_FILTER_CACHE);
        this.getPageCache().put(FIELD_FILTER_CACHE, SerializationUtils.toJsonString(map));
    }

    /**
     * Runs when the preview tab is selected. If the picked fields or the filter now serialize
     * differently from the snapshot, the grid goes back to the hyperlink so a stale preview is not
     * shown. With no snapshot, nothing changes.
     */
    private void previewtagEvent() {
        String entryentityMapStr = this.getPageCache().get(FIELD_FILTER_CACHE);
        if (StringUtils.isNotEmpty(entryentityMapStr)) {
            DynamicObjectCollection newEntryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            FlexBDValueCondition newFlexBDValueCondition = this.getFlexBDValueCondition();
            Map<String, Object> newMap = Maps.newHashMapWithExpectedSize(2);
            newMap.put("entryEntity", newEntryEntity);
            newMap.put("flexBDValueCondition", newFlexBDValueCondition);
            if (!ObjectUtils.nullSafeEquals(entryentityMapStr, SerializationUtils.toJsonString(newMap))) {
                this.setCtrlPreview(true);
            }
        }
    }


    /**
     * The preview needs a selected source and at least one picked field. Any type other than
     * database that lacks a source gets the assistant-source message. The grid is shown only when
     * createDocumentBody succeeds.
     */
    private void hyperlinkapClick() {
        String code = (String) getModel().getValue(TYPE);
        DynamicObject value = this.getValue();
        if (value == null) {
            if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
                this.getView().showTipNotification(ResManager.loadKDString("值来源不能为空。", "ManageObjectPlugin_20", "epm-epbs-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("辅助值来源不能为空。", "ManageObjectPlugin_21", "epm-epbs-formplugin", new Object[0]));
            }
        } else {
            final DynamicObjectCollection entryRows = getModel().getEntryEntity(ENTRYENTITY);
            if (CollectionUtils.isEmpty(entryRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("选入字段不能为空。", "ManageObjectPlugin_8", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            this.createFieldAndFilterCache();
            String entityName;
            if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
                // For database sources, the value source's id is the entity number that is
                // queried.
                entityName = value.getString("id");
            } else {
                entityName = "bos_assistantdata_detail";
            }
            final boolean flag = this.createDocumentBody(entityName);
            if(flag)
                this.setCtrlPreview(false);
        }
    }

    /**
     * Works on the first saved id only. Data of deleted custom fields is cleared first, so their
     * slots are free before new fields are assigned slots.
     */
    private void maintainRelationships(List<Object> ids) {
        if (!ids.isEmpty()) {
            String objectid = ids.get(0).toString();
            Set<Long> idsSet = Sets.newHashSetWithExpectedSize(16);
            final String delCustomCacheStr = this.getPageCache().get(DELCUSTOM_CACHE);
            if (StringUtils.isNotEmpty(delCustomCacheStr)) {
                idsSet = SerializationUtils.fromJsonString(delCustomCacheStr, Set.class);
            }
            if (idsSet != null && idsSet.size() > 0) {
                this.resetData(objectid, idsSet);
            }
            this.doRelationships(objectid);
        }
    }

    /**
     * Reads the saved object's custom-field row ids in seq order, skipping 0. Rows that have no
     * relation yet get the free slot numbers from ManageHelper.COUNTLIST, in list order, after the
     * slots named by existing relations are excluded. Example: if existing relations use field1
     * and field3 and COUNTLIST began 1,2,3,4, two new fields in seq order get field2 and field4.
     */
    private void doRelationships(final String objectid) {
        String seletFileds = "centryentity.id,centryentity.seq";
        final DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epbs_basedataobject", seletFileds, new QFilter("id", QCP.equals, Long.parseLong(objectid)).toArray(), "centryentity.seq");
        if (!dynamicObjects.isEmpty()) {
            List<Long> collect = dynamicObjects.stream().map(c -> c.getLong("centryentity.id")).filter(id -> id != 0L).collect(Collectors.toList());
            final DynamicObjectCollection relationRows = QueryServiceHelper.query("epbs_basedatarelation", "fieldid,fieldname", new QFBuilder("fieldid", QCP.in, collect).toArray());
            List<Long> filterCollectList;
            if (relationRows != null && !relationRows.isEmpty()) {
                List<Long> reCollect = relationRows.stream().map(c -> c.getLong("fieldid")).collect(Collectors.toList());
                filterCollectList = collect.stream().filter(c -> !reCollect.contains(c)).collect(Collectors.toList());

            } else {
                filterCollectList = collect;
            }
            if (!filterCollectList.isEmpty()) {
                List filterList;
                List<Integer> COUNTLIST = ManageHelper.COUNTLIST.stream().collect(Collectors.toList());
                if (relationRows != null && !relationRows.isEmpty()) {
                    List<String> fieldList = relationRows.stream().map(c -> c.getString("fieldname")).collect(Collectors.toList());
                    List<Integer> fieldseqList = fieldList.stream().filter(c -> !StringUtils.isBlank(c)).map(
                            c -> {
                                // A stored name such as "field7" splits into "" and "7", giving
                                // slot 7; any other shape yields -1, which excludes no slot.
                                String[] fields = c.split("field");
                                Integer value = -1;
                                if (fields.length == 2 && ManageHelper.isNumeric(fields[1])) {
                                    value = Integer.parseInt(fields[1]);
                                }
                                return value;
                            }).collect(Collectors.toList());
                    List filterFieldseqList = COUNTLIST.stream().filter(c -> !fieldseqList.contains(c)).collect(Collectors.toList());
                    filterList = filterFieldseqList.subList(0, filterCollectList.size());
                } else {
                    // With no existing relations, every field is new, so the first collect.size()
                    // slots are taken in order.
                    filterList = COUNTLIST.subList(0, collect.size());
                }
                saveBasicdatarelation(filterCollectList, filterList);

            }
        }
    }

    /**
     * Creates one relation row per new field, with an id generated up front and fieldname "field"
     * plus the slot at the same position, and saves them all in a single call. Both lists are
     * expected to have the same length.
     */
    private void saveBasicdatarelation(List<Long> filterCollect, List filterList) {
        final long[] longs = DBServiceHelper.genLongIds("epbs_basedatarelation", filterCollect.size());
        List<DynamicObject> dataSets = Lists.newArrayListWithExpectedSize(filterCollect.size());
        for (int i = 0; i < filterCollect.size(); i++) {
            DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("epbs_basedatarelation");
            dataSet.set("id", longs[i]);
            dataSet.set("fieldid", filterCollect.get(i));
            dataSet.set("fieldname", "field" + filterList.get(i));
            dataSets.add(dataSet);
        }
        SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));
    }


    /**
     * For deleted custom-field ids, looks up their slot column names and loads every
     * "epbs_basedata" row of the object with just those columns. The columns are set to null and
     * the rows saved. The relation rows are then deleted even when none were found, so their slots
     * become free. Example: deleted fields on field3 and field5 load "field3,field5" and null
     * both.
     */
    protected void resetData(final String objectId, final Set<Long> set) {
        QFilter[] qFilters = new QFBuilder("fieldid", QCP.in, new ArrayList<>(set)).toArray();
        final DynamicObjectCollection fieldnamesObject = QueryServiceHelper.query("epbs_basedatarelation", "fieldname", qFilters);
        if (!fieldnamesObject.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            fieldnamesObject.forEach(c -> builder.append(c.getString("fieldname")).append(","));
            String fieldName = builder.substring(0, builder.length() - 1);
            final DynamicObject[] dataObjects = BusinessDataServiceHelper.load("epbs_basedata", fieldName, new QFilter[]{new QFilter("objectid", QCP.equals, Long.parseLong(objectId))});
            for (final DynamicObject dataItem : dataObjects) {
                fieldnamesObject.forEach(c -> dataItem.set(c.getString("fieldname"), null));
            }
            SaveServiceHelper.save(dataObjects);

        }
        DeleteServiceHelper.delete("epbs_basedatarelation", qFilters);
    }


    /**
     * Clearing the flag when the column is hidden keeps non-custom types from saving a primary
     * key.
     */
    private void setIsPrimaryKeyVisible(final boolean flag) {
        final IFormView view = this.getControl(CENTRYENTITY).getView();
        view.setVisible(flag, new String[]{ISPRIMARYKEY});
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CENTRYENTITY);
        if (!flag && !entryEntity.isEmpty()) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                dynamicObject.set(ISPRIMARYKEY, false);
            }
            getView().updateView(CENTRYENTITY);
        }
    }

    /**
     * Finds the changed row through its 1-based seq, so seq 3 is index 2. Unticking re-enables
     * that row's must-input and locked boxes. Ticking clears the flag on every other row, forces
     * must-input on the key row and disables that box.
     */
    private void changeOtherIsprimarykey(final ChangeData changeData) {
        final int seq = changeData.getDataEntity().getInt("seq");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CENTRYENTITY);
        DynamicObject entryEntityData = (DynamicObject) entryEntity.get(seq - 1);
        final boolean isprimarykey = entryEntityData.getBoolean(ISPRIMARYKEY);
        if (!isprimarykey) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                if (dynamicObject.getInt("seq") == seq) {
                    dynamicObject.set(ISPRIMARYKEY, false);
                    this.getView().setEnable(true, i, new String[]{"mustinput"});
                    this.getView().setEnable(true, i, new String[]{"islocked"});
                    break;
                }
            }
            getView().updateView(CENTRYENTITY);
        } else if (!entryEntity.isEmpty()) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                if (dynamicObject.getInt("seq") != seq) {
                    dynamicObject.set(ISPRIMARYKEY, false);
                } else {
                    dynamicObject.set("mustinput", true);
                    this.getView().setEnable(false, i, new String[]{"mustinput"});
                }
            }
            getView().updateView(CENTRYENTITY);
        }

    }

    /**
     * Only applies when editing an existing object. It records the current primary-key row id for
     * the check on save. If any "epbs_basedata" row exists for the object, the object id and the
     * lock marker are cached and the primary-key box is disabled on every row. The key row's
     * must-input and locked boxes are also disabled, and it is marked locked.
     */
    private void setIsPrimaryKeyLock() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.EDIT)) {
            final String id = this.getModel().getValue("id").toString();
            final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CENTRYENTITY);
            if (!entryEntity.isEmpty()) {
                final List<DynamicObject> collect = entryEntity.stream().filter(c -> c.getBoolean(ISPRIMARYKEY)).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    this.getPageCache().put(PRIMARYKEY_CACHE, collect.get(0).getString("id"));
                }
            }

            final DynamicObject basicData = QueryServiceHelper.queryOne("epbs_basedata", "id", new QFilter("objectid", QCP.equals, Long.parseLong(id)).toArray());
            if (basicData != null) {
                this.getPageCache().put(ISPRIMARYKEY_CACHE, id);
                if (!entryEntity.isEmpty()) {
                    for (int i = 0; i < entryEntity.size(); i++) {
                        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                        if (dynamicObject.getBoolean(ISPRIMARYKEY)) {
                            this.getView().setEnable(false, i, new String[]{"mustinput"});
                            this.getView().setEnable(false, i, new String[]{"islocked"});
                            dynamicObject.set("islocked", true);
                        }
                        this.getView().setEnable(false, i, new String[]{ISPRIMARYKEY});
                        this.getPageCache().put(ISPRIMARYKEY_LOCK_CACHE,"F");
                    }
                }
            }
        }
    }

    /**
     * Before the field picker opens, the source for the type must be chosen: database needs a
     * value source, and any other type needs an assistant type. getSelectValue caches the current
     * rows' edits. The picker opens with those as the preselection, and closedCallBack rebuilds
     * the grid from its result.
     */
    public void edit(final String code) {
        if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
            Object value = this.getModel().getValue(VALUESOURCE);
            if (value == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“值来源”。", "ManageObjectPlugin_22", "epm-epbs-formplugin", new Object[0]));
                return;
            }
        } else {
            Object value = this.getModel().getValue(ASSISTANTTYPE);
            if (value == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“辅助值来源”。", "ManageObjectPlugin_23", "epm-epbs-formplugin", new Object[0]));
                return;
            }
        }
        final String entityNumber = this.getSourceNumber();
        List<String> selectValues = this.getSelectValue();
        if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
            ManageRefPropsPlugin.openF7(this, ResManager.loadKDString("基础资料显示字段", "ManageObjectPlugin_24", "epm-epbs-formplugin", new Object[0]), entityNumber, selectValues, PROPERTYEDIT, true);
        } else {
            ManageRefPropsPlugin.openF7(this, ResManager.loadKDString("辅助资料显示字段", "ManageObjectPlugin_25", "epm-epbs-formplugin", new Object[0]), entityNumber, selectValues, PROPERTYEDIT, true);
        }
    }

    /**
     * Deletes the focused custom row. On an existing record, a saved row whose slot holds data is
     * refused if it is the primary key and otherwise needs confirmation; confirmCallBack then
     * calls delete. Unsaved rows, with id 0, and rows without data are removed at once. Saved ids
     * are recorded so that maintainRelationships clears their data after the next save.
     */
    public void delCustom() {
        EntryGrid eg = getControl(CENTRYENTITY);
        int focusRow = eg.getEntryState().getFocusRow();
        if (focusRow < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "ManageObjectPlugin_26", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(CENTRYENTITY, focusRow);
        final boolean isprimarykey = entryRowEntity.getBoolean(ISPRIMARYKEY);
        final long id = entryRowEntity.getLong("id");
        if (status.equals(OperationStatus.EDIT) && id != 0L) {
            final DynamicObject basicData = this.getBasicData(id);
            if (isprimarykey && basicData != null) {
                this.getView().showTipNotification(ResManager.loadKDString("主键不可删除。", "ManageObjectPlugin_27", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            if (basicData != null) {
                this.getView().showConfirm(ResManager.loadKDString("该字段下存在数据，是否继续进行删除？", "ManageObjectPlugin_28", "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DELETE_CONFIRM, this));
                return;
            }
        }
        int[] selectRows = {focusRow};
        this.addDelCustomCache(id);
        this.getModel().deleteEntryRows(CENTRYENTITY, selectRows);

    }

    /**
     * Adds the id to the cached set of deleted field ids; id 0, an unsaved row, is never recorded.
     */
    public void addDelCustomCache(final Long id) {
        Set<Long> idsSet = Sets.newHashSetWithExpectedSize(16);
        final String delCustomCacheStr = this.getPageCache().get(DELCUSTOM_CACHE);
        if (StringUtils.isNotEmpty(delCustomCacheStr)) {
            idsSet = SerializationUtils.fromJsonString(delCustomCacheStr, Set.class);
        }
        if (id != 0L) {
            idsSet.add(id);
            this.getPageCache().put(DELCUSTOM_CACHE, SerializationUtils.toJsonString(idsSet));
        }
    }

    /**
     * Looks up the slot column of a custom field through its relation row. It then returns the
     * first "epbs_basedata" row of this object where that column is not null. Null means the field
     * has no relation or no stored value.
     */
    public DynamicObject getBasicData(final long id) {
        DynamicObject basicData = null;
        QFilter[] qFilters = new QFBuilder("fieldid", QCP.equals, id).toArray();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epbs_basedatarelation", "fieldname", qFilters);
        if (dynamicObject != null) {
            String fieldname = dynamicObject.getString("fieldname");
            String objectid = this.getModel().getValue("id").toString();
            qFilters = new QFBuilder("objectid", QCP.equals, Long.parseLong(objectid)).add(new QFilter(fieldname, QCP.is_notnull, "")).toArray();
            basicData = QueryServiceHelper.queryOne("epbs_basedata", fieldname, qFilters);
        }
        return basicData;
    }

    /**
     * When the object already has data, the primary-key box on the last custom row is disabled, so
     * a newly added field cannot become the key.
     */
    public void addCustom() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CENTRYENTITY);
        String cacheStr = this.getPageCache().get(ISPRIMARYKEY_CACHE);
        if (StringUtils.isNotEmpty(cacheStr) && !entryEntity.isEmpty()) {
            getView().setEnable(false, entryEntity.size() - 1, new String[]{ISPRIMARYKEY});
        }
    }

    /**
     * Clears the preview rows before closing. For a copy, if nothing has been saved the record
     * with the model's id is deleted; once saved, its id is returned. Otherwise the ids cached by
     * the last successful save are returned, or the current id when editing. The form is then
     * closed.
     */
    public void barClose() {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection(PENTRYENTITY);
        rows.clear();
        String objectStr = this.getPageCache().get(OBJECT_CLOSE_CACHE);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        final Object isCopy = map.get("isCopy");
        if (Objects.equals(isCopy, Boolean.TRUE)) {
            String isSave = this.getPageCache().get(ISSAVE_CACHE);
            if (!"T".equals(isSave)) {
                Object id = this.getModel().getValue("id");
                QFBuilder qb = new QFBuilder("id", QCP.equals, id);
                DeleteServiceHelper.delete("epbs_basedataobject", qb.toArray());
            } else {
                this.getView().returnDataToParent(getModel().getValue("id"));
            }
        } else if (StringUtils.isNotEmpty(objectStr)) {
            this.getView().returnDataToParent(SerializationUtils.fromJsonString(objectStr, List.class));
        } else {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            if (status.equals(OperationStatus.EDIT)) {
                this.getView().returnDataToParent(this.getModel().getValue("id"));
            }
        }
        this.getView().close();
    }

    /**
     * Runs after the user confirms the data-loss prompt. It removes the focused custom row and
     * records its id if the row was saved.
     */
    private void delete() {
        EntryGrid eg = getControl(CENTRYENTITY);
        int focusRow = eg.getEntryState().getFocusRow();
        if (focusRow >= 0) {
            int[] selectRows = {focusRow};
            final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(CENTRYENTITY, focusRow);
            long id = entryRowEntity.getLong("id");
            if (id != 0L) {
                this.addDelCustomCache(id);
            }
            this.getModel().deleteEntryRows(CENTRYENTITY, selectRows);
        }
    }

    /**
     * The edit and move buttons are shown only on the field tab. Selecting the preview tab also
     * checks whether the existing preview is stale.
     */
    @Override
    public void tabSelected(final TabSelectEvent evt) {
        final String key = evt.getTabKey();
        if (FIELDTAG.equalsIgnoreCase(key)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{EDIT, MOVEUP, MOVEDOWN});
        } else if (FILTERTAG.equalsIgnoreCase(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{EDIT, MOVEUP, MOVEDOWN});
        } else if (PREVIEWTAG.equalsIgnoreCase(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{EDIT, MOVEUP, MOVEDOWN});
            previewtagEvent();
        }
    }
}
