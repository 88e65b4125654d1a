/*
 * Runs a data-permission assignment page that sits inside a parent view. A first-level tab strip
 * "tabap" selects an authorization type. A second-level strip "tabap1" holds one tab per
 * referenced authorization group, and the "entryentity" grid edits the permission rows of the
 * selected second-level tab. Tab state lives in the parent view's page cache through
 * TabManagerHelper, keyed by the left-tree business model id, so every tab switch first validates
 * and writes the grid back through requestEntryEntityData, then fills the grid for the new tab
 * with fillEntryEntity. Grid columns are shown, hidden and renamed from the group's dimension
 * details, and the parent drives deletion and saving through receiveMessage while user edits set
 * the parent flag DATA_CHANGED to "1".
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.permission.authset.DataPermAssignPluginService;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.permission.util.TabManagerHelper;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 数据权限角色权限表单基类
 */
public abstract class DataRoleRightAuthPlugin extends AbstractFormPlugin implements TabSelectListener, InetConsumerService, TreeNodeClickListener {

    /**
     * Used by printPageLog and destory to trace the contents of the parent page cache.
     */
    protected final static Log log = LogFactory.getLog(DataRoleRightAuthPlugin.class);

    public static final String TAB_NAME_KEY_INFO = "tabNameKeyInfo";
    public static final String TAB_NUMBER_KEY_INFO = "tabNumberKeyInfo";

    public final static String REQUEST_ENTRYENTITY_DATA = "requestEntryEntityData";
    public final static String FILL_ENTRYENTITY_DATA = "fillEntryEntityData";
    public final static String RESET_ENTRY_ENTITY = "resetEntryEntity";

    /**
     * BTN_ADDNEWTAB and BTN_DELETETAB are control keys and also the callback ids that
     * closedCallBack and confirmCallBack match on.
     */
    public static final String BTN_ADDNEWTAB = "btn_addnewtab";
    public static final String BTN_DELETETAB = "btn_deletetab";
    /**
     * Toolbar item keys compared in itemClick; of these only ADDNEWENTRY and DELETEENTRY have an
     * effect there, which is marking the parent data as changed.
     */
    public static final String ADDNEWENTRY = "addnewentry";
    public static final String DELETEENTRY = "deleteentry";
    public static final String IMPORTENTRY = "importentry";
    public static final String EXPORTENTRY = "exportentry";
    public static final String UNIONPERMISSION = "unionpermission";
    public static final String UPDATE_ENTRY_COLUMN_HEADER = "updateEntryColumnHeader";
    /**
     * Key of the right-hand panel; it is hidden when the node has no authorization types enabled
     * and when the only root node is deleted.
     */
    public static final String FLEXPANELAP = "flexpanelap";


    @Override
    public void registerListener(EventObject e) {
        // Registers both tab strips, the add and delete tab buttons, the empty-area click, the
        // grid toolbar, and one click listener per member column number_dim0 up to
        // number_dim(max-1). Because the column count comes from getMaxDim, a missing or
        // non-numeric configured value makes Integer.parseInt throw here.
        super.registerListener(e);
        registerTabSelect("tabap", "tabap1");
        addClickListeners(BTN_ADDNEWTAB, BTN_DELETETAB,  "emptyassignflexclick");
        addItemClickListeners("advcontoolbarap");
        for (int i = 0; i < this.getMaxDim(); i++) {
            addClickListeners("number_dim"+i);
        }
    }

    /**
     * 注册tab控件
     *
     * @param tabControlKeys
     */
    protected void registerTabSelect(String...tabControlKeys) {
        for (String tabControlKey : tabControlKeys) {
            // getControl is cast to Tab, so every key passed in must name a tab control.
            Tab tab = getControl(tabControlKey);
            tab.addTabSelectListener(this);
        }
    }
    /**
     * 获取当前页签的授权类型
     *
     * @return
     */
    protected AuthTypeEnum getAuthType() {
        // The authorization type is not stored on its own; it is derived each time from the key of
        // the selected first-level tab.
        String currentTab = getCurrentTab("tabap");
        return DataRoleUtils.getAuthType(currentTab);
    }

    protected static int getIndex(String key) {
        // Cuts off the length of the "number_dim" prefix and parses the rest, e.g. "number_dim2"
        // gives 2; a key with no digits after the prefix makes parseInt throw.
        return Integer.parseInt(key.substring("number_dim".length()));
    }

    /**
     * 查询授权设置
     *
     * @param modelId
     * @param appNum
     */
    protected List<AuthBizBean> queryAuthSets(Long modelId, String appNum) {
        AuthTypeEnum authTypeEnum = this.getAuthType();
        // Queries the authorization sets of the current tab's type; click serializes the result
        // into the add-tab dialog's parameters.
        return AuthSetUtils.queryAuthSets(authTypeEnum, modelId, appNum, 2, null);
    }

    /**
     * 获取模型appnum,界面插件重写该方法
     *
     * @return
     */
    protected String getModelAppNum() {
        // Returns null here; subclasses override it to supply the app number that queryAuthSets
        // and DataRoleUtils.createTabManagerBean receive.
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only Control sources are dispatched, but printPageLog runs after every click either way.
        if (evt.getSource() instanceof Control) {
            Control source = (Control) evt.getSource();
            switch (source.getKey()) {
                case "btn_addnewtab":
                case "emptyassignflexclick":
                    getModelId();
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("epbs_dataperm_addtab");
                    // The dialog gets the authorization sets as serialized bytes and the selected
                    // left-tree model id; the group id it returns is handled in closedCallBack
                    // under the BTN_ADDNEWTAB action id.
                    formShowParameter.setCustomParam("authBizBeans", ObjectSerialUtil.toByteSerialized(queryAuthSets(getModelId(), getModelAppNum())));
                    formShowParameter.setCustomParam("leftTreeBizModelId", getSelectLeftBizModelId());
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, BTN_ADDNEWTAB));
                    this.getView().showForm(formShowParameter);
                    break;
                case "btn_deletetab":
                    // Nothing is removed until the user confirms; confirmCallBack performs the
                    // removal of the selected second-level tab.
                    this.getView().showConfirm(ResManager.loadKDString("是否确认删除分配记录页签？", "DataRoleRightAuthPlugin_1", "epm-epbs-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETETAB, this));
                    break;
                default:
                    break;
            }
        }
        this.printPageLog();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The checkbox field keys of the grid are the lower-cased DataPermValEnum names, so
        // property names are compared against those.
        if (DataPermValEnum.WRITE.name().toLowerCase(Locale.ENGLISH).equals(name) || DataPermValEnum.READ.name().toLowerCase(Locale.ENGLISH).equals(name) || DataPermValEnum.NOT_PERM.name().toLowerCase(Locale.ENGLISH).equals(name)) {
            // 写权、读权、无权被勾选时，取消除授权外的其他权限项
            this.changeStatus(e, Arrays.stream(DataPermValEnum.values()).filter(colValue -> {
                // Keeps GIVE and the column just ticked out of the list to clear; e.g. ticking
                // read clears write and not_perm along with every other value except give.
                return colValue != DataPermValEnum.GIVE
                        && !colValue.name().toLowerCase(Locale.ENGLISH).equals(name);
            }).collect(Collectors.toList()));
        } else if (DataPermValEnum.GIVE.name().toLowerCase(Locale.ENGLISH).equals(name)) {
            // 授权被勾选时，取消排除
            this.changeStatus(e, Collections.singleton(DataPermValEnum.EXCEPT));
        } else if (DataPermValEnum.EXCEPT.name().toLowerCase(Locale.ENGLISH).equals(name)) {
            // 排除被勾选时，取消其他权限项
            this.changeStatus(e, Arrays.stream(DataPermValEnum.values()).filter(colValue -> colValue != DataPermValEnum.EXCEPT).collect(Collectors.toList()));
        } else if (name.startsWith("number_dim") && (Objects.isNull(e.getChangeSet()[0].getNewValue()) || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString()))) {
            // 手动清空member控件
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // Clearing a member code resets that whole dimension of the current row (name, number,
            // range, view and info) with the blank bean from clearSingleSelectControl.
            this.fillEntryRowValue(this.clearSingleSelectControl(), getIndex(name), rowIndex);
            // isLoading is true while code fills the grid, so only user edits raise the parent's
            // dirty flag.
            if (!isLoading) {
                this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
            }
        } else if (!isLoading && name.startsWith("range_dim")) {
            // Range changes made by the user mark the parent data as changed too.
            this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
        }
    }

    /**
     * 单选控件清空时重置新的单选控件
     *
     * @return
     */
    protected PermMemberBean clearSingleSelectControl() {
        // Subclasses may return another blank bean, but fillEntryRowValue casts it to
        // PermDimMemberBean, so it has to be one.
        return new PermDimMemberBean();
    }

    private void changeStatus(PropertyChangedArgs e, Collection<DataPermValEnum> cols) {
        // A null new value counts as unticked, and unticking changes no other column, so
        // exclusivity is enforced only when a box is ticked.
        boolean newValue = e.getChangeSet()[0].getNewValue() == null ? false : (Boolean) e.getChangeSet()[0].getNewValue();
        if (newValue) {
            if (!this.isLoading) {
                this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            cols.forEach(col -> {
                // If setValue raises propertyChanged again, the false value makes changeStatus do
                // nothing, so clearing the listed columns does not cascade.
                this.getModel().setValue(col.name().toLowerCase(Locale.ENGLISH), !newValue, rowIndex);
            });
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Import, export and union permission items do nothing here.
        switch (evt.getItemKey()) {
            case ADDNEWENTRY:
            case DELETEENTRY:
                this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
                break;
            case IMPORTENTRY:
                break;
            case EXPORTENTRY:
                break;
            case UNIONPERMISSION:
                break;
        }
    }

    /**
     * 分组是否有权
     *
     * @return
     */
    private boolean groupHasPerm() {
        String tabGroupKey = this.getCurrentTab("tabap");
        // Resolves the tab manager of the current first-level tab from the parent cache and hands
        // it to the static overload.
        TabManagerHelper<TabManagerBean> helper = getTabManagerHelper();
        TabManager<TabInfo<TabManagerBean>> tabManager = helper.getTabManager(this.getCache(), tabGroupKey);
        return groupHasPerm(tabManager);
    }

    protected final String getCurrentTab(String tabap) {
        // The control is cast to Tab, so the key must name a tab strip.
        Tab tab = this.getControl(tabap);
        return tab.getCurrentTab();
    }

    protected void changeCacheTree(Map<String, Object> params) {
        // 缓存树节点参数
        params.forEach((key, value) -> {
            // Each custom parameter of the form is copied as a string into this page's own cache;
            // String.valueOf turns a null value into the text "null".
            this.getPageCache().put(key, String.valueOf(value));
        });
        // leftTreeBizModelId also goes to the parent cache, where getTabManagerHelper and
        // getSelectLeftBizModelId read it.
        this.getCache().put("leftTreeBizModelId", String.valueOf(params.get("leftTreeBizModelId")));
    }

    protected void clearModelData(IContext<Map<String, Object>> context) {
        // Unboxing throws if the message data lacks isOnlyRoot.
        boolean isOnlyRoot = (Boolean) context.getData().get("isOnlyRoot");
        String nodeId = (String) context.getData().get("deleteLeftTreeBizModelId");
        // 删除第一个根节点就不显示右面界面
        if (isOnlyRoot) {
            // 隐藏右侧面板
            this.getView().setVisible(false, FLEXPANELAP);
        }
        // Whether or not it was the only root, the second-level tabs and grid are hidden and the
        // grid emptied before the deleted node's cached tab data is removed.
        this.showSecondLevelTab(false);
        //清除当前节点下的数据分配数据
        TabManagerHelper.remove(this.getCache(), nodeId);
    }

    protected boolean save(IContext<Map<String, Object>> context) {
        String currentTab = this.getCurrentTab("tabap");
        // The helper receives the validating function from requestEntryEntityData for the current
        // first-level tab, and its boolean result becomes the save result sent back to the parent.
        boolean cached = getTabManagerHelper().cacheByTabGroupKey(this.getCache(), currentTab, this.requestEntryEntityData(currentTab));
        // The parent cache is persisted whatever the validation outcome.
        this.getCache().saveChanges();
        return cached;
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        // Dispatches messages from the parent by op key; deleteNode needs isOnlyRoot and
        // deleteLeftTreeBizModelId in the context data, and unknown keys report success without
        // doing anything.
        switch (context.getOpKey()) {
            case "deleteNode":
                this.clearModelData(context);
                return new EpbsOperationResult(true, "");
            case "save":
                return new EpbsOperationResult(save(context), null);
        }
        return new EpbsOperationResult(true, "");
    }

    protected IPageCache getCache() {
        // Tab state is kept in the parent view's page cache, which the parent also reads; this
        // fails when there is no parent view.
        return this.getView().getParentView().getPageCache();
    }

    /**
     * 基础数据填充分录数据
     *
     * @param data       基础数据
     */
    protected void fillEntryEntity(TabManagerBean data) {
        // Set for the whole fill so that programmatic setValue calls don't raise the dirty flag.
        isLoading = true;
        List<TabRowBean> tabRowBeans = data.getTabRowBeans();
        // The grid is emptied first, so its rows come only from the bean.
        this.getModel().deleteEntryData("entryentity");
        // formatFillDatas runs once per bean, on its first load with rows; the loaded flag then
        // stops it from reformatting on later tab switches.
        if (!data.isLoaded() && CollectionUtils.isNotEmpty(tabRowBeans)) {
            data.setLoaded(true);
            formatFillDatas(data);
        }
        if (CollectionUtils.isNotEmpty(data.getTabRowBeans())) {
            // Rows are created in bulk before filling, so row index i of the bean list matches
            // grid row i.
            this.getModel().batchCreateNewEntryRow("entryentity", data.getTabRowBeans().size());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // For each row, member j fills dimension j, the stored permission value ticks its
            // checkboxes, and the row id is set to the bean's pkId.
            iteratorDataRow(tabRowBeans, (tabRowBean, rowIndex) -> {
                for (int j = 0; j < tabRowBean.getPermMemberBeanList().size(); j++) {
                    fillEntryRowValue(tabRowBean.getPermMemberBeanList().get(j), j, rowIndex);
                }
                // DataPermValEnum.hasPerm yields the permission values held in the row's stored
                // value, each of which is ticked.
                DataPermValEnum.hasPerm(tabRowBean.getPermVal())
                        .forEach(permVal -> this.getModel().setValue(permVal.name().toLowerCase(Locale.ENGLISH), true, rowIndex.intValue()));
                ((DynamicObject) entryEntity.get(rowIndex)).set("id", tabRowBean.getPkId());
            });
        }
        // Column visibility and headers are refreshed even when the bean has no rows.
        updateEntryEntityColumnName(data);
        isLoading = false;
    }

    protected final void fillEntryRowValue(PermMemberBean memberBean, int dimIndex, int rowIndex) {
        // memberBean must be a PermDimMemberBean; any other type fails the cast.
        PermDimMemberBean bean = (PermDimMemberBean) memberBean;
        this.getModel().setValue("name_dim" + dimIndex, bean.getName(), rowIndex);
        this.getModel().setValue("number_dim" + dimIndex, bean.getDimnumber(), rowIndex);
        this.getModel().setValue("range_dim" + dimIndex, bean.getScope(), rowIndex);
        this.getModel().setValue("view_dim" + dimIndex, bean.getViewName(), rowIndex);

        // When the cell already holds info, the text before its first "＆" becomes the bean's pkId
        // before the bean's own info overwrites the cell, so swapping the member on an existing
        // row keeps that row's record id.
        String info = (String) this.getModel().getValue("info_dim" + dimIndex, rowIndex);
        if (StringUtils.isNotEmpty(info)) {
            bean.setPkId(IDUtils.toLong(info.split("＆")[0]));
        }
        this.getModel().setValue("info_dim" + dimIndex, bean.getInfoDim(), rowIndex);

        if (bean.getDisableFields() != null && bean.getDisableFields().length > 0) {
            // The bean's listed fields are disabled in this row only.
            this.getView().setEnable(false, rowIndex, bean.getDisableFields());
        }

        if (!this.isLoading) {
            this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
        }
    }

    /**
     * 由子类处理特殊维度填充脏数据
     *
     * @param bean 维度信息
     */
    protected void formatFillDatas(TabManagerBean bean) {

    }

    private void iteratorDataRow(List<TabRowBean> tabRowBeans, BiConsumer<TabRowBean, Integer> consumer) {
        // Passes each bean with its 0-based index, which fillEntryEntity uses as the grid row
        // index.
        for (int i = 0; i < tabRowBeans.size(); i++) {
            consumer.accept(tabRowBeans.get(i), i);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Forgets the remembered first-level tab so that changeFirstLevelTab does not treat the
        // first tab activated during initialization as already loaded.
        this.getCache().remove("tabap");
        // Copies the form's custom parameters into the caches before initialization reads them.
        changeCacheTree(this.getView().getFormShowParameter().getCustomParams());
        initAftercreateNewData();
    }

    /**
     * 初始化 DataPermAssignPluginService对象
     * @return DataPermAssignPluginService
     */
    protected DataPermAssignPluginService initService() {

        // leftTreelId is read from this page's cache, where changeCacheTree placed the form's
        // custom parameters; the model ids and the parent cache complete the service.
        DataPermAssignPluginService dataPermAssignPluginService = new DataPermAssignPluginService(
                IDUtils.toLong(this.getView().getPageCache().get("leftTreelId")),
                this.getModelId(),
                this.getSelectLeftBizModelId(),
                this.getCache());
        return dataPermAssignPluginService;
    }

    protected void initAftercreateNewData() {
        DataPermAssignPluginService dataPermAssignPluginService = this.initService();
        // 初始化tab
        TabManagerHelper helper = dataPermAssignPluginService.initTabManagerHelper();

        // The first-level tab of each authorization type is shown only when the node enables that
        // type.
        for (AuthTypeEnum value : AuthTypeEnum.values()) {

            if (helper.getAuthTypes().contains(value.getType())){
                this.getView().setVisible(true , DataRoleUtils.authTypeEnum2FirstLevelTab(value));
            }else {
                this.getView().setVisible(false , DataRoleUtils.authTypeEnum2FirstLevelTab(value));
            }

        }

        // With no type enabled, the panel is hidden, a tip is shown and nothing is loaded.
        if (CollectionUtils.isEmpty(helper.getAuthTypes())){

            this.getView().setVisible(false, FLEXPANELAP);
            this.getView().showTipNotification(ResManager.loadKDString("当前节点未启用授权设置。","DataRoleRightAuthPlugin_15", "epm-epbs-formplugin"));
            return;
        }

        List<Byte> authTypes = helper.getAuthTypes();
        if (CollectionUtils.isNotEmpty(authTypes)) {
            // The first enabled type's tab is activated, and tabSelected is called directly so
            // that its second-level tabs and rows load during initialization.
            String firstLevelCurrentTab = DataRoleUtils.authTypeEnum2FirstLevelTab(AuthTypeEnum.indexof(authTypes.get(0)));
            Tab tab = this.getControl("tabap");
            tab.activeTab(firstLevelCurrentTab);
            // 主动填充
            this.tabSelected(firstLevelCurrentTab);

            // isSupportUnionPermission returns false, so the union toolbar item and the union tab
            // stay hidden.
            this.getView().setVisible(isSupportUnionPermission(), UNIONPERMISSION);
            this.getView().setVisible(isSupportUnionPermission(), "tab_permissionentity");

        }

        // authTypes cannot be empty at this point, so the panel ends up visible.
        this.getView().setVisible(CollectionUtils.isNotEmpty(authTypes), FLEXPANELAP);
    }



    /**
     * 分组是否有权方法抽取
     *
     * @param tabManager
     * @return
     */
    private static boolean groupHasPerm(TabManager<TabInfo<TabManagerBean>> tabManager) {
        // Gives false when no second-level tab is selected or it has no data; otherwise the
        // group's hasPerm flag decides, which makes new rows default to not_perm and shows the
        // not_perm column.
        boolean hasPerm = false;
        if (tabManager.getSelectedTabInfo() == null) {
            return hasPerm;
        }
        TabManagerBean data = tabManager.getSelectedTabInfo().getData();
        if (data == null) {
            return hasPerm;
        }
        hasPerm = data.getAuthSetRowBean().isHasPerm();
        return hasPerm;
    }

    /**
     * 支持合并权限
     *
     * @return
     */
    private boolean isSupportUnionPermission() {
        return false;
    }

    /**
     * 默认无权
     *
     * @return
     */
    private boolean defaultNoPerm() {
        return true;
    }

    protected long getModelId() {
        // The model id comes from this page's cache under KEY_MODEL_ID, while the left-tree model
        // id below comes from the parent cache.
        return IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
    }

    protected long getSelectLeftBizModelId() {
        return IDUtils.toLong(getCache().get("leftTreeBizModelId"));
    }

    protected String getSelectLeftEntityNumber() {
        return getPageCache().get("leftTreeEntityNumber");
    }

    /**
     * 根据第一页签选中状态决定二级页签和数据分配面板的显示
     *
     * @param isVisible
     */
    private void showSecondLevelTab(boolean isVisible) {
        // Showing the tabs also reveals the outer panel. Hiding them empties the grid, so no rows
        // remain for requestEntryEntityData to collect.
        this.getView().setVisible(isVisible, "tabap1", "entryentity");
        if (isVisible) {
            this.getView().setVisible(true, FLEXPANELAP);
        } else {
            this.getModel().deleteEntryData("entryentity");
        }
        // Switches between the empty placeholder and the data panel to match.
        showDataPermPanel(isVisible);
    }

    /**
     * True while tabs are switched or the grid is filled by code; while it is set, value changes
     * don't mark the parent data as changed.
     */
    private boolean isLoading = false;

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        tabSelected(tabSelectEvent.getTabKey());
    }

    protected void tabSelected(String tabKey) {
        // isLoading covers the whole switch. Keys starting with "tab_" go to the first-level path;
        // all others are treated as second-level tabs, whose column headers reload only when the
        // switch succeeded.
        isLoading = true;
        if (this.isFirstLevelTab(tabKey)) {
            this.changeFirstLevelTab(tabKey);
        } else {
            boolean loaded = this.changeSecondLevelTab(tabKey);
            if (loaded) {
                loadEntryEntity(tabKey);
            }
        }
        printPageLog();
        isLoading = false;
    }

    protected boolean isFirstLevelTab(String tabKey) {
        // e.g. "tab_permissionentity" counts as first-level, so second-level tab keys must not
        // start with "tab_".
        return tabKey.startsWith("tab_");
    }

    protected AuthSetDetailBean getDimNumberMap(int index) {
        // Returns the detail at this dimension index in the selected second-level tab's
        // authorization set; it throws when no tab is selected or the index is beyond the detail
        // list.
        TabInfo<TabManagerBean> selectedTabInfo = this.getCurrentTabManager().getSelectedTabInfo();
        TabManagerBean data = selectedTabInfo.getData();
        List<AuthSetDetailBean> details = data.getAuthSetRowBean().getDetails();
        return details.get(index);
    }

    protected AuthSetRowBean getCurrentSelectRow() {
        // Throws when the current group has no selected second-level tab.
        TabInfo<TabManagerBean> selectedTabInfo = this.getCurrentTabManager().getSelectedTabInfo();
        TabManagerBean data = selectedTabInfo.getData();
        return data.getAuthSetRowBean();
    }

    /**
     * 更新维度组合列名成创建权限命名名
     *
     * @param tabManagerBean
     */
    private void updateEntryEntityColumnName(TabManagerBean tabManagerBean) {
        // A tab without a name leaves the columns as they are.
        if (StringUtils.isEmpty(tabManagerBean.getName())) {
            return;
        }
        List<AuthSetDetailBean> details = tabManagerBean.getAuthSetRowBean().getDetails();
        int dimCount = details.size();
        // More dimensions than there are configured column sets cannot be displayed, so a business
        // exception aborts the update.
        if (dimCount > this.getMaxDim()) {
            throw new KDBizException(String.format(ResManager.loadKDString("授权设置的维度组合数量超过最大限制“%s”。", "DataRoleRightAuthPlugin_3", "epm-epbs-formplugin"), this.getMaxDim()));
        }
        AuthTypeTabEnum authTypeTabEnum = AuthTypeTabEnum.indexofBizAuthId(tabManagerBean.getBizId());
        List<String> hiddenColumn = new ArrayList<>();
        List<String> showColumn = new ArrayList<>();
        Map<String, ILocaleString> key2ColumnName = new HashMap<>();
        for (int i = 0; i < this.getMaxDim(); i++) {
            // e.g. with a maximum of 4 and 2 details, dimensions 0 and 1 are shown and all four
            // columns of dimensions 2 and 3 are hidden.
            if ((i + 1) > dimCount) {
                hiddenColumn.add("number_dim" + i);
                hiddenColumn.add("name_dim" + i);
                hiddenColumn.add("range_dim" + i);
                hiddenColumn.add("view_dim" + i);
                continue;
            }
            AuthSetDetailBean detail = details.get(i);
            // The first dimension of a BIZ set and every dimension of an ADMIN_BIZ tab show only
            // number and name; other dimensions show the view group column, and the range column
            // as well unless the type is ADMIN.
            if ((i == 0 && tabManagerBean.getAuthType() == AuthTypeEnum.BIZ.getType()) || (authTypeTabEnum == AuthTypeTabEnum.ADMIN_BIZ)) {
                hiddenColumn.add("view_dim" + i);
                hiddenColumn.add("range_dim" + i);
            } else {
                showColumn.add("view_dim" + i);
                // The dimension's name prefixes the header only when there are several dimensions;
                // with a single dimension the prefix is empty.
                key2ColumnName.put("view_dim" + i, new LocaleString(ResManager.loadKDString("%s视图组", "DataRoleRightAuthPlugin_14", "epm-epbs-formplugin", dimCount == 1 ? "" : detail.getName()
                )));
                if (tabManagerBean.getAuthType() == AuthTypeEnum.ADMIN.getType()) {
                    hiddenColumn.add("range_dim" + i);
                } else {
                    showColumn.add("range_dim" + i);
                    key2ColumnName.put("range_dim" + i, new LocaleString(ResManager.loadKDString("%s范围", "DataRoleRightAuthPlugin_5", "epm-epbs-formplugin",dimCount == 1 ? "" : detail.getName()
                    )));
                }
            }
            showColumn.add("number_dim" + i);
            showColumn.add("name_dim" + i);

            if (dimCount == 1) {
                key2ColumnName.put("number_dim" + i, new LocaleString(ResManager.loadKDString("%s编码", "DataRoleRightAuthPlugin_6", "epm-epbs-formplugin", ""
                )));
                key2ColumnName.put("name_dim" + i, new LocaleString(ResManager.loadKDString("%s名称", "DataRoleRightAuthPlugin_7", "epm-epbs-formplugin", ""
                )));
            } else {
                key2ColumnName.put("number_dim" + i, new LocaleString(ResManager.loadKDString("%s编码", "DataRoleRightAuthPlugin_6", "epm-epbs-formplugin",  detail.getName()
                )));
                key2ColumnName.put("name_dim" + i, new LocaleString(ResManager.loadKDString("%s名称", "DataRoleRightAuthPlugin_7", "epm-epbs-formplugin",  detail.getName()
                )));
            }
        }
        // ADMIN tabs show only the manage checkbox. Other types hide manage and give, show except
        // only for BIZ, always show read and write, and add not_perm when the group has
        // permission.
        if (tabManagerBean.getAuthType() == AuthTypeEnum.ADMIN.getType()) {
            for (DataPermValEnum value : DataPermValEnum.values()) {
                if (value == DataPermValEnum.MANAGE) {
                    showColumn.add(value.name().toLowerCase(Locale.ENGLISH));
                } else {
                    hiddenColumn.add(value.name().toLowerCase(Locale.ENGLISH));
                }
            }
        } else {
            if (tabManagerBean.getAuthType() == AuthTypeEnum.BIZ.getType()) {
                showColumn.add(DataPermValEnum.EXCEPT.name().toLowerCase(Locale.ENGLISH));
            } else {
                hiddenColumn.add(DataPermValEnum.EXCEPT.name().toLowerCase(Locale.ENGLISH));
            }
            hiddenColumn.add(DataPermValEnum.MANAGE.name().toLowerCase(Locale.ENGLISH));
            hiddenColumn.add(DataPermValEnum.GIVE.name().toLowerCase(Locale.ENGLISH));
            if (this.groupHasPerm()) {
                showColumn.add(DataPermValEnum.READ.name().toLowerCase(Locale.ENGLISH));
                showColumn.add(DataPermValEnum.WRITE.name().toLowerCase(Locale.ENGLISH));
                showColumn.add(DataPermValEnum.NOT_PERM.name().toLowerCase(Locale.ENGLISH));
            } else {
                hiddenColumn.add(DataPermValEnum.NOT_PERM.name().toLowerCase(Locale.ENGLISH));
                showColumn.add(DataPermValEnum.READ.name().toLowerCase(Locale.ENGLISH));
                showColumn.add(DataPermValEnum.WRITE.name().toLowerCase(Locale.ENGLISH));
            }
        }
        // Subclasses may edit both lists and the header map before they are applied.
        customColumn(tabManagerBean, authTypeTabEnum, showColumn, hiddenColumn, key2ColumnName);
        // Hidden keys are applied before shown ones, so a key that sits in both lists ends up
        // visible.
        this.getView().setVisible(false, hiddenColumn.toArray(new String[0]));
        this.getView().setVisible(true, showColumn.toArray(new String[0]));
        EntryGrid entryGrid = this.getControl("entryentity");
        List<Control> controls = entryGrid.getItems();
        // Only grid columns with an entry in key2ColumnName get a new header.
        controls.forEach(control -> {
            if (key2ColumnName.containsKey(control.getKey())) {
                entryGrid.setColumnProperty(control.getKey(), "header", key2ColumnName.get(control.getKey()));
            }
        });
    }

    protected void customColumn(TabManagerBean bean, AuthTypeTabEnum authTypeTabEnum, List<String> showColumn, List<String> hiddenColumn, Map<String, ILocaleString> key2ColumnName) {

    }

    /**
     * 加载列表以及动态更新列名
     *
     * @param tabKey
     */
    protected void loadEntryEntity(String tabKey) {
        TabManager<TabInfo<TabManagerBean>> tabManager = this.getTabManagerHelper()
                .getTabManager(this.getCache(), this.getCurrentTab("tabap"));
        // Finds the tab by key in the current first-level group and refreshes the columns from its
        // data; an unknown key does nothing.
        tabManager.getTabs().stream().filter(tab -> tab.getTabKey().equals(tabKey)).findFirst().ifPresent(tab -> {
            this.updateEntryEntityColumnName(tab.getData());
        });
    }

    protected boolean changeFirstLevelTab(String tabKey) {
        // The parent cache key "tabap" holds the last loaded first-level tab; reselecting it
        // returns false without doing anything.
        String firstLevelTabKey = this.getCache().get("tabap");
        if (StringUtils.equals(firstLevelTabKey, tabKey)) {
            return false;
        }
        // The union toolbar item is visible only on the union permission tab.
        this.getView().setVisible(tabKey.equals("tab_permissionentity"), UNIONPERMISSION);
        if (StringUtils.isNotEmpty(firstLevelTabKey)) {
            // Before leaving, the previous group's grid is validated and cached. On failure the
            // strip is set back to the old tab and the switch is refused, leaving the grid
            // untouched.
            boolean flag = this.getTabManagerHelper().cacheByTabGroupKey(this.getCache(), firstLevelTabKey, this.requestEntryEntityData(firstLevelTabKey));
            if (!flag) {
                Tab control = this.getControl("tabap");
                control.activeTab(firstLevelTabKey);
                return false;
            }
        }
        // The new group's second-level strip is built and the grid emptied before any data is
        // selected into it.
        this.renderSecondLevelTab(tabKey);
        this.resetEntryEntity();
        AuthTypeEnum authType = DataRoleUtils.getAuthType(tabKey);
        if (authType != null) {
            // Only the ADMIN tab shows manage here; the selected tab's full column set is applied
            // later by updateEntryEntityColumnName, which fillEntryEntity calls.
            for (DataPermValEnum value : DataPermValEnum.values()) {
                this.getView().setVisible(authType == AuthTypeEnum.ADMIN && value == DataPermValEnum.MANAGE, value.name().toLowerCase(Locale.ENGLISH));
            }
        }
        // selectTab fills the grid through the callback, and getTab supplies the second-level
        // strip.
        this.getTabManagerHelper().selectTab(this.getCache(), tabKey, tabData -> {
            this.fillEntryEntity(tabData);
        }, this::getTab);
        // Recorded only after a successful switch, so a refused switch keeps the previous key.
        this.getCache().put("tabap", tabKey);
        return true;
    }

    protected void renderSecondLevelTab(String firstLevelTabKey) {
        TabManager<TabInfo<TabManagerBean>> tabManager = this.getTabManagerHelper().getTabManager(this.getCache(), firstLevelTabKey);
        // The second-level strip and grid are shown only when the group has cached tabs.
        boolean hasTab = CollectionUtils.isNotEmpty(tabManager.getTabs());
        // 有二级页签时才展示
        this.showSecondLevelTab(hasTab);
        if (hasTab) {
            // The strip is rebuilt from the cached tabs, and each tab gets TabManager.TAB_CLOSE
            // metadata.
            this.getView().updateControlMetadata("tabap1", tabManager.createTabAp("tabap1").createControl());
            tabManager.getTabs().forEach(tabInfo -> {
                this.getView().updateControlMetadata(tabInfo.getTabKey(), TabManager.TAB_CLOSE);
            });
        }
    }

    /**
     * 没有二级页签时隐藏数据分配面板
     *
     * @param hasSecondTab
     */
    protected void showDataPermPanel(boolean hasSecondTab) {
        // Exactly one of the empty placeholder and the data content is visible.
        this.getView().setVisible(hasSecondTab == false, "emptyflexpanelap");
        this.getView().setVisible(hasSecondTab, "secondcontentflex");
    }

    protected Function<TabManagerBean, Boolean> requestEntryEntityData(String firstLevelTab) {
        // The grid collection is captured now, and the returned function checks it later, when the
        // tab helper applies it to the group's bean; rows are numbered from 1 in messages.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<TabRowBean> tabRowBeans = new ArrayList<>();
        return data -> {
            Map<String, Integer> map = new HashMap<>(16);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject) entryEntity.get(i);
                // 检查数据
                TabRowBean tabRowBean = DataRoleUtils.transfer2TabRowBean(data, entry, i + 1);
                // A row with no permission ticked (value 0) rejects the whole grid.
                if (tabRowBean.getPermVal() == 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行未勾选权限项。","DataRoleRightAuthPlugin_8", "epm-epbs-formplugin"), i + 1));
                    return false;
                }
                // A row whose value equals GIVE alone is rejected, because give has to come with
                // another permission.
                if (tabRowBean.getPermVal() == DataPermValEnum.GIVE.getVal()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行授权权无法单独使用，必须设置其他权限项。","DataRoleRightAuthPlugin_16", "epm-epbs-formplugin"), i + 1));
                    return false;
                }
                // The duplicate key joins each dimension's member id and scope with "|" in
                // dimension order; e.g. members 11 and 22 with scopes 1 and 0 give "11|1|22|0".
                StringJoiner key = new StringJoiner("|");
                for (PermMemberBean permMemberBean : tabRowBean.getPermMemberBeanList()) {
                    PermDimMemberBean bean = (PermDimMemberBean) permMemberBean;
                    // Every dimension of every row needs a member id.
                    if (StringUtils.isEmpty(bean.getMemberid())) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行存在未配置成员数据。","DataRoleRightAuthPlugin_9", "epm-epbs-formplugin"), i + 1));
                        return false;
                    }
                    // 此处按照顺序进行拼装
                    key.add(bean.getMemberid()).add(bean.getScope() + "");
                }
                // 判断重复的数据，重复数据不能存入
                if (map.containsKey(key.toString())) {
                    // map holds the first 1-based row seen for each key, so the tip names that
                    // earlier row and the current one.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$d行与第%2$d行记录相同。","DataRoleRightAuthPlugin_10", "epm-epbs-formplugin"), map.get(key.toString()), i + 1));
                    return false;
                } else {
                    map.put(key.toString(), i + 1);
                }
                tabRowBeans.add(tabRowBean);
            }
            // Beans are stored on data only after every row passes; any failure returns false
            // before data is touched.
            data.setTabRowBeans(tabRowBeans);
            return true;
        };
    }

    /**
     * 二级页签切换，并且切换二级页签不影响一级页签切换
     *
     * @return true 为成功
     */
    private boolean changeSecondLevelTab(String tabKey) {
        // The selection is read before the switch so that it can be restored if the switch fails.
        TabInfo<TabManagerBean> selectedTabInfo = this.getTabManagerHelper().getTabManager(this.getCache(), this.getCurrentTab("tabap")).getSelectedTabInfo();
        try {
            // With no tab selected yet, the new tab is selected and filled without saving the grid
            // first.
            if (selectedTabInfo == null) {
                this.getTabManagerHelper().selectTab(this.getCache(), this.getCurrentTab("tabap"), tabKey, tabData -> {
                    this.fillEntryEntity(tabData);
                }, this::getTab);
                return true;
            }
            // Reselecting the current tab loads nothing.
            if (StringUtils.equals(selectedTabInfo.getTabKey(), tabKey)) {
                return false;
            }
            String currentTab = this.getCurrentTab("tabap");
            // The current grid is validated and cached first; on failure the strip goes back to
            // the previously selected tab.
            if (!this.getTabManagerHelper().cacheByTabGroupKey(this.getCache(), this.getCurrentTab("tabap"), this.requestEntryEntityData(currentTab))) {
                Tab control = this.getControl("tabap1");
                control.activeTab(selectedTabInfo.getTabKey());
                return false;
            }
            // The grid is emptied so that the newly selected tab's rows replace the old ones.
            this.resetEntryEntity();
            this.getTabManagerHelper().selectTab(this.getCache(), this.getCurrentTab("tabap"), tabKey, tabData -> {
                this.fillEntryEntity(tabData);
            }, this::getTab);
            return true;
        } catch (KDBizException ex) {
            if (selectedTabInfo != null) {
                Tab control = this.getControl("tabap1");
                control.activeTab(selectedTabInfo.getTabKey());
            }
            this.getView().showTipNotification(ex.getMessage());
            return false;
        }
    }

    protected final boolean isBizSetColumn(String colKey) {
        // Similar to the column rule in updateEntryEntityColumnName: true for dimension 0 of a BIZ
        // set, or any dimension of an ADMIN tab whose biz id is ADMIN_BIZ's. colKey must end in
        // the digits that getIndex parses.
        int index = getIndex(colKey);
        TabInfo<TabManagerBean> selectedTabInfo = this.getCurrentTabManager().getSelectedTabInfo();
        TabManagerBean data = selectedTabInfo.getData();
        if ((index == 0 && data.getAuthType() == AuthTypeEnum.BIZ.getType()) || (
                (data.getAuthType() == AuthTypeEnum.ADMIN.getType()) && (data.getBizId() == AuthTypeTabEnum.ADMIN_BIZ.getBizId()))) {
            return true;
        }
        return false;
    }

    /**
     * 重置分录实体
     */
    private void resetEntryEntity() {
        this.getModel().deleteEntryData("entryentity");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (BTN_ADDNEWTAB.equals(closedCallBackEvent.getActionId())) {
            String firstLevelTabKey = this.getCurrentTab("tabap");
            // The dialog returns the chosen group id as a string; null means it closed without a
            // choice.
            String groupId = (String) closedCallBackEvent.getReturnData();
            if (groupId == null) {
                return;
            }
            // Only first-level tabs that map to an authorization type can take new groups.
            AuthTypeEnum authTypeEnum = DataRoleUtils.firstLevelTab2AuthTypeEnum(firstLevelTabKey);
            if (authTypeEnum == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前页签授权类型不支持。","DataRoleRightAuthPlugin_11", "epm-epbs-formplugin"));
                return;
            }
            TabManager<TabInfo<TabManagerBean>> tabManager = this.getTabManagerHelper().getTabManager(this.getCache(), firstLevelTabKey);
            // 已存在
            if (tabManager != null && tabManager.getTabs() != null && tabManager.getTabs().stream().anyMatch(e -> {
                return groupId.equals(e.getData().getGroupId() + "");
            })) {
                this.getView().showTipNotification(ResManager.loadKDString("当前页签授权类型已引用，不可重复引用。","DataRoleRightAuthPlugin_12", "epm-epbs-formplugin"));
                return;
            }
            // The current grid must pass validation before the new tab is added; the tip for the
            // failure comes from requestEntryEntityData.
            if (!this.getTabManagerHelper().cacheByTabGroupKey(this.getCache(), firstLevelTabKey, this.requestEntryEntityData(firstLevelTabKey))) {
                return;
            }
            // The new bean is added as selected, the strip is rebuilt, the grid is filled from the
            // selection, and the new bean's columns are set directly as well.
            TabManagerBean tabManagerBean = DataRoleUtils.createTabManagerBean(authTypeEnum, this.getModelId(), this.getModelAppNum(), this.getSelectLeftBizModelId(), IDUtils.toLong(groupId));
            this.getTabManagerHelper().addTab(this.getCache(), firstLevelTabKey, true, tabManagerBean);
            this.renderSecondLevelTab(firstLevelTabKey);
            this.getTabManagerHelper().selectTab(this.getCache(), firstLevelTabKey, tabData -> {
                this.fillEntryEntity(tabData);
            }, this::getTab);
            this.updateEntryEntityColumnName(tabManagerBean);
            this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
            this.printPageLog();
        }
    }

    protected void printPageLog(){
        // Logs the parent cache. For each key that contains the model id followed by "tab", e.g.
        // "100tab" for model 100, it deserializes the byte-serialized value to JSON, and an empty
        // value is logged as [].
        Map<String, String> all = this.getCache().getAll();
        log.info("数据权限父页面缓存pageclass："+this.getCache().toString());
        all.forEach((key, value) -> {
            if (key.contains(this.getModelId() + "tab")) {
                log.info("数据权限pageMap：" + (StringUtils.isEmpty(value) ? "[]" : ObjectSerialUtil.toJson(ObjectSerialUtil.deSerializedBytes(value))));
            }
        });
    }

    private Tab getTab() {
        // Supplies the second-level strip to the tab helper's selectTab calls.
        return this.getControl("tabap1");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Cancel ends here; any other result goes on.
        if (MessageBoxResult.Cancel.getValue() == result.getValue()) {
            return;
        }
        if (BTN_DELETETAB.equals(messageBoxClosedEvent.getCallBackId())) {
            String firstLevelTabKey = this.getCurrentTab("tabap");
            // Removes the selected second-level tab from the group in the parent cache.
            this.getTabManagerHelper().clear(this.getCache(), firstLevelTabKey, this.getCurrentTab("tabap1"));
            TabManager<TabInfo<TabManagerBean>> tabManager = this.getTabManagerHelper().getTabManager(this.getCache(), firstLevelTabKey);
            // 存在未选中的页签时选中最后一个页签
            if (!tabManager.getTabs().isEmpty() && tabManager.getTabs().stream().anyMatch(tabInfo -> !tabInfo.isSelected())) {
                tabManager.getTabs().get(tabManager.getTabs().size() - 1).setSelected(true);
            }
            // 刷新前端的tab页签
            this.getView().updateControlMetadata("tabap1", tabManager.createTabAp("tabap1").createControl());
            tabManager.getTabs().forEach(tabInfo -> {
                this.getView().updateControlMetadata(tabInfo.getTabKey(), TabManager.TAB_CLOSE);
            });
            // The grid is cleared, so the deleted tab's rows are not carried into the next tab.
            this.getModel().deleteEntryData("entryentity");
            // 如果没有二级页签可显示，则显示二级页签占位区域
            if (tabManager.getTabs().isEmpty()) {
                this.showSecondLevelTab(false);
            } else {
                String tabKey = tabManager.getSelectedTabInfo().getTabKey();
                // The remaining selected tab is loaded through the normal second-level switch, and
                // headers refresh only when that reports success.
                boolean loaded = this.changeSecondLevelTab(tabKey);
                if (loaded) {
                    loadEntryEntity(tabKey);
                }
            }
            this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
        }
    }

    protected TabManagerHelper<TabManagerBean> getTabManagerHelper() {
        // The helper instance is looked up by the left-tree model id string held in the parent
        // cache.
        return TabManagerHelper.getInstance(this.getCache(), this.getCache().get("leftTreeBizModelId"));
    }

    protected TabManager<TabInfo<TabManagerBean>> getCurrentTabManager() {
        return this.getCurrentTabManager(this.getCurrentTab("tabap"));
    }

    private TabManager<TabInfo<TabManagerBean>> getCurrentTabManager(String tabGroupKey) {
        // The key here is String.valueOf of the parsed id, not the raw cached string.
        TabManagerHelper<TabManagerBean> instance = TabManagerHelper.getInstance(this.getCache(), String.valueOf(this.getSelectLeftBizModelId()));
        return instance.getTabManager(this.getCache(), tabGroupKey);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (e.getEntryProp().getName().equals("entryentity")) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // New rows get one default tick: manage on ADMIN tabs, not_perm when the group has
            // permission, and write otherwise.
            AuthTypeEnum authType = this.getAuthType();
            String permValKey = DataPermValEnum.WRITE.name().toLowerCase(Locale.ENGLISH);
            if (authType == AuthTypeEnum.ADMIN) {
                permValKey = DataPermValEnum.MANAGE.name().toLowerCase(Locale.ENGLISH);
            } else if (this.groupHasPerm()) {
                permValKey = DataPermValEnum.NOT_PERM.name().toLowerCase(Locale.ENGLISH);
            }
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    this.getModel().setValue(permValKey, true, rowDataEntity.getRowIndex());
                }
            }
        }
    }

    protected  int getMaxDim(){
        // Read from the app configuration for the form's app id on each call; Integer.parseInt
        // throws on a missing or non-numeric value.
        return Integer.parseInt(ConfigurationContext.INSTANCE.loadProp(this.getView().getFormShowParameter().getAppId(), AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_MAXDIM));
    }

    @Override
    public void destory() {
        super.destory();
        // When the form closes, the parent cache is flushed, but only if a parent view still
        // exists.
        if (this.getView().getParentView() != null) {
            this.getCache().saveChanges();
            log.info("数据权限父页面缓存同步destory："+this.getCache().toString());
        }
    }
}
