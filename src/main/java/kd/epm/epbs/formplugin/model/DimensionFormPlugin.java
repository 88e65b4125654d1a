/*
 * Runs a three-step wizard on the tab pages of guidecontent that creates a dimension for the model
 * passed in the model custom parameter. Step one picks a dimension type from billlistap, which
 * setFilter limits to the model's source app and to the allowed types. Step two takes a number,
 * name and short number, and optionally a base data record chosen through a custom F7. On step
 * two, Next validates the input, then saveData starts DimensionSaveTask as a real-time job; the
 * job's close callback stores the new id in the page cache, swaps Next for Finish and moves to
 * step three. Selecting step three waits two seconds and closes the view, and beforeClosed returns
 * the stored id to the parent.
 */
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7.NewBaseDataF7Utils;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.business.model.dimension.task.DimensionSaveTask;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * 维度信息插件
 *
 */
public class DimensionFormPlugin extends AbstractBaseListPlugin implements ClickListener, IConfirmCallBack {

    private static final Log log = LogFactory.getLog(DimensionFormPlugin.class);

    /**
     * Tab keys of the type selection page, the detail entry page and the final page.
     */
    private static final String STEP1 = "tabpageap";
    private static final String STEP2 = "tabpageap1";
    private static final String STEP3 = "tabpageap2";
    private static final String NEXT = "btnnext";
    private static final String PRE = "btnprev";
    private static final String FINISH = "finish";

    /**
     * Page cache key for the id of the dimension the save job created; written in
     * dimensionSaveCloseBack and read in beforeClosed.
     */
    public static final String ID_CACHE = "id_cache";
    /**
     * Page cache key for the tab the wizard last activated; getCurrentTab prefers it over the Tab
     * control's own current tab.
     */
    public static final String CURRENTTAB_CACHE = "currenttab_cache";

    private static final String BILLLISTAP = "billlistap";

    private static final String RADIOGROUPFIELD = "radiogroupfield";

    @Override
    public void initialize() {
        super.initialize();
        BillList billlistap_list = (kd.bos.list.BillList) this.getView().getControl(BILLLISTAP);
        // The list's extra query filters come from setFilter.
        billlistap_list.addSetFilterListener(this::setFilter);
        billlistap_list.setOrderBy("desq");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{RADIOGROUPFIELD, NEXT, PRE});
        this.addF7SelectListener(this, "basedata");
        Tab tab = this.getControl("guidecontent");
        // Activating STEP3 blocks the request thread for 2000 ms and then closes the view, which
        // runs beforeClosed and returns the saved id. An interrupt during the wait is rethrown
        // unchecked.
        tab.addTabSelectListener(evt -> {
            String key = evt.getTabKey();
            if (key.equals(STEP3)) {
                try {
                    Thread.sleep(2000);
                    this.getView().close();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new wizard starts on step one with Finish and Previous hidden and the detail fields
        // optional; processNext makes those fields required once it moves to step two.
        this.getView().setEnable(false, new String[]{"wizardap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{FINISH, PRE});
        setMustInput(false);
        this.refreshBillList(BILLLISTAP);
    }

    @Override
    public void click(EventObject evt) {
        // Clicks on this plugin instance are handled one at a time, so a second click on Next
        // waits until the running processNext call returns.
        synchronized (this){
            super.click(evt);
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            switch (key) {
                case NEXT: {
                    this.processNext();
                    break;
                }
                case PRE: {
                    this.previous();
                    break;
                }
                // Clicks on radiogroupfield are registered but fall through here with no action.
                default:
            }
        }
    }

    /**
     * 打开基础资料F7
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        // Lookup, id-from-client and by-number item setting keep the default handling. Any other
        // F7 open on basedata is cancelled and replaced by the custom base data F7, single select
        // with a required choice, whose result returns through closedCallBack under baseobjectf7.
        if (!"getLookUpList".equals(event.getSourceMethod()) && !"setItemByIdFromClient".equals(event.getSourceMethod()) && !"setItemByNumber".equals(event.getSourceMethod())) {
            event.setCancel(true);
            BaseDataF7Parameter baseDataF7Paramter = getBaseDataF7Paramter();
            baseDataF7Paramter.setMultiSelect(false);
            baseDataF7Paramter.setMustSelected(true);
            NewBaseDataF7Utils.openF7(getView(), baseDataF7Paramter, new CloseCallBack(this, "baseobjectf7"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("baseobjectf7".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null return or an empty map leaves basedata unchanged; otherwise the id of the
            // first map value is taken, single select meaning one entry is expected.
            if (closedCallBackEvent.getReturnData() != null) {
                Map<String, SelectedBaseData> selectedBaseDataMap = (Map<String, SelectedBaseData>) returnData;
                if (!selectedBaseDataMap.isEmpty()) {
                    SelectedBaseData selectedBaseData = selectedBaseDataMap.values().stream().findFirst().get();
                    this.getModel().setValue("basedata", selectedBaseData.getId());
                }
            }
        }else if("dimensionSave".equals(closedCallBackEvent.getActionId())){
            this.dimensionSaveCloseBack(closedCallBackEvent);
        }
    }
	
	protected void dimensionSaveCloseBack(ClosedCallBackEvent closedCallBackEvent) {
		// The handler given to RealTimeJobBuilder.closeCallBack gets the job result. Its data is
		// stored as text because beforeClosed parses it with Long.parseLong, so it must print as a
		// number. Hiding Next, showing Finish and calling next() move the wizard from STEP2 to
		// STEP3.
		RealTimeJobBuilder.closeCallBack(this, closedCallBackEvent.getActionId(), (Map<String, Object>) closedCallBackEvent.getReturnData(), jobResult -> {
            this.getPageCache().put(ID_CACHE, jobResult.getData().toString());
            getView().setVisible(Boolean.FALSE, new String[]{NEXT});
            getView().setVisible(Boolean.TRUE, new String[]{FINISH});
            this.next();
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Nothing goes back to the parent unless the save job stored an id, so closing the wizard
        // before a save returns no data.
        String idstr = this.getPageCache().get(ID_CACHE);
        if (!StringUtils.isBlank(idstr)) {
            getView().returnDataToParent(Long.parseLong(idstr));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(this.getModelId());
        BaseModelBean model = modelCache.getModel();
        BillList source = (BillList) e.getSource();
        String key = source.getKey();
        if (BILLLISTAP.equals(key)) {
            // Type rows must belong to the model's source app and have status "1"; the optional
            // filters below narrow the type column further.
            e.getQFilters().add(new QFilter("appnumber", "=", model.getSrcAppNum()).and("status", "=", "1"));
            //按照参数 dimTypeList限制维度类型
            Object dimTypeList = getView().getFormShowParameter().getCustomParam("dimTypeList");
            if (dimTypeList != null) {
                // dimTypeList is a JSON string holding a list of type values; only the ones that
                // filterIsNotView keeps are allowed.
                String dimensionIdStr = (String) dimTypeList;
                List<String> typeList = SerializationUtils.fromJsonString(dimensionIdStr, List.class);
                List<String> intersectionList = filterIsNotView(typeList);
                e.getQFilters().add(new QFilter("type", "in", intersectionList));
            }
            Object fixTypeList = getView().getFormShowParameter().getCustomParam("fixTypeList");
            if (fixTypeList != null) {
                // Only the presence of fixTypeList matters. Its value is not read, and the allowed
                // types come from BizModelServiceHelper.existCubeTypeList instead.
                List<String> existCubeTypeList = BizModelServiceHelper.existCubeTypeList;
                List<String> intersectionList = filterIsNotView(existCubeTypeList);
                e.getQFilters().add(new QFilter("type", "in", intersectionList));
            }
            // Once the model has a Currency dimension, the Currency type is filtered out, so this
            // list cannot offer it again.
            if (!modelCache.getDimensionsByDimType(DimTypeEnum.Currency).isEmpty()) {
                e.getQFilters().add(new QFilter("type", "!=", DimTypeEnum.Currency.getValue()));
            }

        } else {
            // Any other list raising the event shows only enabled rows.
            e.getQFilters().add(new QFilter("enable", "=", "1"));
        }
    }

    /**
     * 只保留 showView 为 true 且在 typeList 中的维度类型
     */
    @NotNull
    private static List<String> filterIsNotView(List<String> typeList) {
        // The result follows the order of the cached type map, not of typeList, and values with no
        // cached type are dropped. For example, with typeList [a, b] where only a's cached type
        // has showView set, the result is [a].
        Map<Long, DimTypeBean> dimTypeMap = DimTypeCacheHelper.get().getDimTypeMap();
        List<DimTypeBean> dimTypeBeanList = dimTypeMap.values().stream().filter(DimTypeBean::isShowView).collect(Collectors.toList());
        List<DimTypeBean> intersectionList = dimTypeBeanList.stream().filter(dimTypeBean -> typeList.contains(dimTypeBean.getDimTypeEnum().getValue())).collect(Collectors.toList());
        List<String> typeStringList = intersectionList.stream().map(o -> o.getDimTypeEnum().getValue()).collect(Collectors.toList());
        return typeStringList;
    }

    @Override
    public long getModelId() {
        // A missing model parameter yields 0; when the parameter is present, the cast requires a
        // Long.
        Object model = getView().getFormShowParameter().getCustomParam("model");
        if (model != null) {
            return (Long) model;
        }
        return 0;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    /**
     * 获取当前页签
     */
    private String getCurrentTab() {
        Tab tab = this.getControl("guidecontent");
        // A non-blank cached key that differs from the control's current tab wins; before the
        // first move the cache is blank and the control's tab is used.
        String currentTabCache = this.getPageCache().get(CURRENTTAB_CACHE);
        String currentTab = tab.getCurrentTab();
        if (!StringUtils.isBlank(currentTabCache) && !currentTab.equals(currentTabCache)) {
            currentTab = currentTabCache;
        }
        return currentTab;
    }

    private void next() {
        Tab tab = this.getControl("guidecontent");
        String currentTab = this.getCurrentTab();
        // The last item's key is checked on every pass: on the last tab, the exit confirmation is
        // shown and nothing moves. Otherwise the loop finds the current tab at index i and
        // activates item i + 1, caching its key. With items STEP1, STEP2, STEP3 and STEP1 current,
        // i = 0 and STEP2 becomes active; an unknown key changes nothing.
        for (int i = 0; i < tab.getItems().size(); i++) {
            String key = ((Control) tab.getItems().get(tab.getItems().size() - 1)).getKey();
            if (currentTab.equals(key)) {
                this.getView().showConfirm(ResManager.loadKDString("向导已完成，是否退出本页?", "DimensionFormPlugin_1", "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitGuideCallBack"));
                break;
            }
            Control control = (Control) tab.getItems().get(i);
            if (!control.getKey().equals(currentTab)) {
                continue;
            }
            String key2 = ((Control) tab.getItems().get(i + 1)).getKey();
            this.getPageCache().put(CURRENTTAB_CACHE, key2);
            tab.activeTab(key2);
            this.getView().updateView("guidecontent");
            break;
        }
    }

    /**
     * 上一页
     */
    private void previous() {
        Tab tab = this.getControl("guidecontent");
        String currentTab = this.getCurrentTab();
        // Going back from STEP2 to STEP1 makes the detail fields optional again and hides
        // Previous, matching the state afterCreateNewData sets up.
        if (currentTab.equals(STEP2)) {
            setMustInput(false);
            getView().setVisible(Boolean.FALSE, new String[]{PRE});
        }
        // The same walk as next() in reverse: the first tab stops the loop, otherwise item i - 1
        // is cached and activated. Unlike next(), no updateView call follows.
        for (int i = 0; i < tab.getItems().size(); i++) {
            String key = ((Control) tab.getItems().get(0)).getKey();
            if (currentTab.equals(key)) {
                break;
            }
            Control control = (Control) tab.getItems().get(i);
            if (!control.getKey().equals(currentTab)) {
                continue;
            }
            String key2 = ((Control) tab.getItems().get(i - 1)).getKey();
            this.getPageCache().put(CURRENTTAB_CACHE, key2);
            tab.activeTab(key2);
            break;
        }
    }

    /**
     * 主流程
     */
    private boolean processNext() {

        boolean flag = true;
        getView().updateView();
        String currentTab = getCurrentTab();
        switch (currentTab) {
            case STEP1: {

                BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
                // Only the first selected type row is used, here and again in saveData.
                Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
                if (selectedIds == null || selectedIds.length == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择维度类型。","DimensionFormPlugin_2", "epm-epbs-formplugin", new Object[0]));
                    return false;
                }

                // From here the detail fields are required. basedataref is shown only for Entity,
                // Custom, Account and Currency types, and the add type defaults to "2"; a type id
                // missing from the cache leaves both as they were.
                setMustInput(true);
                DimTypeBean dimType = DimTypeCacheHelper.get().getDimTypeById((Long) selectedIds[0]);

                if (dimType != null){
                    DimTypeEnum dimTypeEnum = dimType.getDimTypeEnum();
                    getView().setVisible(
                            dimTypeEnum == DimTypeEnum.Entity
                            || dimTypeEnum == DimTypeEnum.Custom
                            || dimTypeEnum == DimTypeEnum.Account
                            || dimTypeEnum == DimTypeEnum.Currency,
                            new String[]{"basedataref"});

                    this.getModel().setValue(RADIOGROUPFIELD, "2");
                }

                getView().setVisible(Boolean.TRUE, new String[]{PRE});
                next();
                break;
            }
            case STEP2: {
                // Add type "1" links a base data record and needs basedata set; other add types
                // save without one.
                String addType = (String) this.getModel().getValue(RADIOGROUPFIELD);
                if ("1".equals(addType) && this.getModel().getValue("basedata") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择基础资料。","DimensionFormPlugin_3", "epm-epbs-formplugin", new Object[0]));
                    return false;
                }

                // A KDBizException from checkAddData or saveData keeps the wizard on STEP2 and
                // shows its message. On success the tab does not move here; it moves when the save
                // job's close callback runs.
                try {
                    DimensionServiceHelper.checkAddData(this);
                    this.saveData();
                } catch (KDBizException e) {
                    flag = false;
                    this.getView().showTipNotification(e.getMessage());
                }

                break;
            }
            case STEP3: {
                // On the last tab, next() only shows the exit confirmation.
                this.next();
                break;
            }
        }
        return flag;
    }

    private void refreshBillList(String activebill) {
        BillList activebillList = (kd.bos.list.BillList) this.getView().getControl(activebill);
        activebillList.getRealCount();
        activebillList.refresh();
        // Clearing the selection after the refresh means step one starts with no type chosen.
        activebillList.clearSelection();
    }

    private void setMustInput(boolean flag) {
        // The three step-two fields share one mandatory flag, switched as the wizard enters and
        // leaves that step.
        FieldEdit number = this.getControl("dimnumber");
        number.setMustInput(flag);
        FieldEdit name = this.getControl("dimname");
        name.setMustInput(flag);
        FieldEdit shortnumber = this.getControl("dimshortnumber");
        shortnumber.setMustInput(flag);
    }

    /**
     * 保存逻辑
     */
    private void saveData() {

        // Builds a new epbs_dimension object in memory from the wizard fields. It is not saved
        // here; it is serialized to bytes and passed as the dynamicObject parameter of a real-time
        // job running DimensionSaveTask.
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(getView(),
                "epbs_dimension"));
        String addType = (String) this.getModel().getValue(RADIOGROUPFIELD);
        DynamicObject modelobj = this.getModel().getDataEntity();

        String number = modelobj.getString("dimnumber");
        Object name = modelobj.get("dimname");
        String shortnumber = modelobj.getString("dimshortnumber");
        Object description = modelobj.get("description");
        dimension.set("name", name);
        dimension.set("description", description);
        dimension.set("number", number);
        dimension.set("shortnumber", shortnumber);
        if ("1".equals(addType)) {
            // A missing basedata shows a tip and returns before any job is started, so the wizard
            // stays on STEP2.
            if (this.getModel().getValue("basedata") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("基础资料不存在，请刷新列表数据后再操作。","DimensionFormPlugin_4", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            dimension.set("basedataid", this.getModel().getValue("basedata_id"));
        }
        // The add type value is stored as the dimension's type, which
        // DimensionEditPlugin.afterBindData reads back.
        dimension.set("type", addType);
        dimension.set("model", this.getView().getFormShowParameter().getCustomParam("model"));
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        Object[] selectedIds = billList.getSelectedRows()
                .getPrimaryKeyValues();
        dimension.set("dtypeid", selectedIds[0]);
        dimension.set("issysdimension", 0);
        Long bizModelId = (Long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
        // A non-zero bizModelId links the dimension to that business model with reference type 2;
        // when it is absent or 0 the reference stays unset.
        if(bizModelId != null && bizModelId != 0){
            dimension.set("refid", bizModelId);
            dimension.set("reftype", 2);
        }

        // The job form is shown without its close option, and its close callback, registered under
        // dimensionSave, leads to dimensionSaveCloseBack.
        new RealTimeJobBuilder()
                .setShowClose(false)
                .setJobTitle(ResManager.loadKDString("维度保存","DimensionFormPlugin_11", "epm-epbs-formplugin", new Object[0]))
                .setTaskClassName(DimensionSaveTask.class.getName())
                .addCustomParams("dynamicObject", ObjectSerialUtil.toByteSerialized(dimension))
                .showForm(this,new CloseCallBack(this, "dimensionSave"));
    }

    /**
     * Subclasses can override this to supply another parameter; beforeF7Select then forces single,
     * mandatory selection on whatever it returns.
     */
    protected BaseDataF7Parameter getBaseDataF7Paramter() {
        return new BaseDataF7Parameter();
    }
}
