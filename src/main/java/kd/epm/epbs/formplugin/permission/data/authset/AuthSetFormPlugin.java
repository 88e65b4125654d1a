/*
 * Edits the permission settings of one selected model through two levels of tabs over one shared
 * grid, "entryentity". The first level lists the app's auth types, which are read from the parent
 * view's page cache. The second level lists the auth business records of the chosen type; they are
 * held per type byte in a map of TabManagers that is serialized into the page cache. The grid
 * shows only the selected second-level tab, so every tab switch first writes the grid back into
 * that tab's AuthBizBean and then refills the grid. Saving validates all cached tabs, using
 * dimension bit sums to catch duplicates, and turns them into save data.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.business.permission.data.AuthSetSaveOp;
import kd.epm.epbs.business.permission.data.AuthTypeBizBean;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Tab clicks, grid edits and dialog callbacks all work on the per-type map of tab managers. Most
 * handlers first read that map, or rebuild it, and then write it back to the page cache.
 */
public class AuthSetFormPlugin extends AbstractAuthSetFormPlugin {
    /**
     * Key of the second-level tab control. initEntryEntityControl and initTab2EntryEntityControl
     * replace its metadata whenever the set of tabs changes.
     */
    private static final String TABAP_KEY = "tabap";
    /**
     * Second-level tab keys are the lower-cased business number plus this suffix. The adddimtab
     * handler strips the suffix again to recover the numbers, e.g. "abc_tabpageap" becomes "abc".
     */
    private static final String TABPAGE_SUFFIX = "_tabpageap";

    // pagecache 缓存即将选中的模型ID。在保存与不保存的情况下。
    private static final String WILL_SELECT_MODEL_CACHE = "willSelectModelId";

    // pagecache缓存第一级tab选中的key
    private static final String FIRST_TAB_KEY_CACHE = "first_tab_key_cache";

    // pagecache 缓存第二级tab所有数据
    private static final String MODEL_TAB_CACHE = "model_tab_cache";

    /**
     * Reset to null by cacheSelectModelId and saveWithSwitchModel whenever the selected model
     * changes.
     */
    private Long modelId;

    /**
     * In-memory copy of the second-level tab managers, keyed by auth type byte. getAuthSetMapCache
     * loads it lazily from the page cache. Changes reach the page cache only when cacheAuthSetMap
     * runs.
     */
    Map<Byte, TabManager<TabInfo<AuthBizBean>>> authSetCache;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Builds both tab levels and the grid for the model that is selected when the form opens.
        this.createReportTab();
    }

    /**
     * Resolves the auth type in this order: the page cache, then the form's custom parameter under
     * the same key, then AuthSetF7Helper. The result is matched by type byte against the app's
     * configured types. If no type matches, the first configured type is returned, or null when
     * the app has none. Example: a cached "2" resolves through AuthTypeEnum.indexof((byte) 2).
     */
    public AuthTypeBizBean getSelectFirstTabType() {
        String s = getPageCache().get(FIRST_TAB_KEY_CACHE);
        if (StringUtils.isEmpty(s)) {
            s = (String) (getView().getFormShowParameter().getCustomParam(FIRST_TAB_KEY_CACHE));
        }
        AuthTypeEnum authTypeEnum = StringUtils.isEmpty(s) ? AuthSetF7Helper.getAuthType(getView())
                : AuthTypeEnum.indexof(Byte.parseByte(s));

        List<AuthTypeBizBean> authTypeBizs = getAuthTypeBizs(getAppNum());
        for (AuthTypeBizBean authTypeBiz : authTypeBizs) {
            if (authTypeBiz.getAuthType().getType() == authTypeEnum.getType()) {
                return authTypeBiz;
            }
        }

        return authTypeBizs.isEmpty() ? null : authTypeBizs.get(0);
    }

    /**
     * A key is recognised only when it equals "maintab_" plus the enum's lower-cased name. The
     * type byte is stored as a string, e.g. "2". Keys that match no enum leave the cache
     * unchanged.
     */
    public void cacheSelectFirstTabType(String firstTabKey) {
        for (AuthTypeEnum value : AuthTypeEnum.values()) {
            if (firstTabKey.equals("maintab_" + value.name().toLowerCase(Locale.ENGLISH))) {
                getPageCache().put(FIRST_TAB_KEY_CACHE, value.getType() + "");
                break;
            }
        }
    }

    /**
     * Returns the tab manager of the current first-level type and creates it on first access.
     * Creation queries the stored sets for this model and app, passing 0 for the default set and 1
     * otherwise. Each record becomes a tab whose key is built from its number and whose data is
     * the bean itself. A newly created manager stays only in the in-memory map until
     * cacheAuthSetMap is called.
     */
    private TabManager<TabInfo<AuthBizBean>> getSecondTabManager() {
        AuthTypeBizBean tabType = getSelectFirstTabType();
        Map<Byte, TabManager<TabInfo<AuthBizBean>>> authSetMap = getAuthSetMapCache();
        return authSetMap.computeIfAbsent(tabType.getAuthType().getType(), e -> {
            TabManager<TabInfo<AuthBizBean>> tabInfoTabManager = new TabManager<>();
            List<AuthBizBean> tabList = AuthSetUtils.queryAuthSets(tabType.getAuthType(), getModelId(),
                    getAppNum(), isDefaultSet() ? 0 : 1, null);

            for (AuthBizBean bean : tabList) {
                TabInfo<AuthBizBean> tabInfo = new TabInfo<>(bean.getNumber().toLowerCase() + TABPAGE_SUFFIX,
                        new LocaleString(bean.getName()));
                tabInfo.setData(bean);
                tabInfoTabManager.addTabInfo(tabInfo);
            }

            return tabInfoTabManager;
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only bar_addrow from this toolbar is acted on in itemClick.
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnsetting", "adddimtab", "deldimtab", "single_dimtext", "admin_biztext",
                "admin_dimtext", "biztext", "multi_dimtext"
                );

        // The same tabSelected handler serves both tab levels; the key prefix tells them apart.
        Tab tabap = this.getView().getControl(TABAP_KEY);
        tabap.addTabSelectListener(this);

        Tab maintabap = this.getView().getControl("maintabap");
        maintabap.addTabSelectListener(this);
    }

    /**
     * Handles bar_addrow. Nothing is opened unless a second-level tab is selected and its bean
     * names an entity. Reference-model tabs go straight to the F7. For other tabs, bizControlStyle
     * adds the single row of a business tab itself; only when it returns false is the F7 opened.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        TabInfo<AuthBizBean> selectedTabInfo = getSecondTabManager().getSelectedTabInfo();

        if (selectedTabInfo == null || StringUtils.isEmpty(selectedTabInfo.getData().getEntityNumber())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无相关设置数据。", "AuthSetFormPlugin_4", "epm-epbs-formplugin",
                    new Object[0]));
        } else {
            if (evt.getItemKey().equals("bar_addrow")) {
                if (selectedTabInfo.getData().getAuthType() == AuthTypeEnum.REF_MODEL.getType()) {
                    AuthSetF7Helper.openAuthSetEntryF7(this.getView(), getSecondTabManager());
                } else {
                    if (!bizControlStyle(true)) {// 业务权限已在bizControlStyle中处理，其它情况打开F7
                        // For the single-dimension tab, the grid rows are first written into the
                        // tab data, so that the tab manager handed to the F7 holds the rows
                        // currently shown.
                        if (selectedTabInfo.getData().getAuthbiz() == (long) AuthTypeTabEnum.SINGLE_DIM.getBizId()) {
                            fillEntryEntityToTabInfo(false);
                        }
                        // 打开权限设置F7
                        AuthSetF7Helper.openAuthSetEntryF7(this.getView(), getSecondTabManager());
                    }
                }
            }
        }
    }

    /**
     * Applies only to BIZ-type tabs whose type string lacks ",4,"; for all others it returns false
     * and does nothing. Such a tab holds at most one row. With isadd true on an empty grid, it
     * creates that row and disables adding. With isadd false on an empty grid, as after a
     * deletion, it re-enables adding. A non-empty grid is left unchanged, but the method still
     * returns true.
     */
    private boolean bizControlStyle(boolean isadd) {
        // 业务权限，只允许新增一行，其它权限不可用
        TabInfo<AuthBizBean> selectedTabInfo = getSecondTabManager()
                .getSelectedTabInfo();
        AuthTypeBizBean tabType = getSelectFirstTabType();
        if (tabType.getAuthType() != AuthTypeEnum.BIZ || selectedTabInfo.getData().getType().contains(",4,")) {
            return false;
        }
        if (getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
                .isEmpty()) {
            if (isadd) {
                // 不存在数据时才能新增
                AuthTypeTabEnum tabEnum = AuthTypeTabEnum
                        .indexofBizAuthId(selectedTabInfo.getData().getAuthbiz());

                // The new row gets a fresh global group id. The text column is named after the
                // enum, e.g. SINGLE_DIM gives "single_dimtext"; it starts empty because the row
                // holds only the business binding.
                int row = getModel().createNewEntryRow("entryentity");
                getModel().setValue("group", Long.valueOf(GlobalIdUtil.genGlobalLongId()), row);
                getModel().setValue(tabEnum.name().toLowerCase() + "text", "", row);
                getModel().setValue("authbiztype", selectedTabInfo.getName(), row);
                formatBizTypeRow(row);
                this.getView().updateView("entryentity");
                setChanged(true);
            }
            // 数据为空，则可选是否可用状态
            this.getView().setEnable(!isadd, "bar_addrow");
        }

        return true;
    }

    /**
     * adddimtab opens the modal type selector and passes it the app number, the current type byte
     * and the business numbers of the tabs that already exist. The choice comes back in
     * closedCallBack under "authtype_select". deldimtab asks for confirmation before removing the
     * selected tab.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("adddimtab".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("epbs_authtype_select");
            formShowParameter.setCustomParam("appnum", getAppNum());
            formShowParameter.setCustomParam("authtype", getSelectFirstTabType().getAuthType().getType() + "");
            List<String> collect = getSecondTabManager().getTabs().stream()
                    .map(e -> e.getTabKey().substring(0, e.getTabKey().length() - TABPAGE_SUFFIX.length()))
                    .collect(Collectors.toList());
            formShowParameter.setCustomParam("numbers", collect);
            // 设置打开模式
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置标题
            formShowParameter
                    .setCaption(ResManager.loadKDString("类型设置", "AuthSetFormPlugin_5", "epm-epbs-formplugin", new Object[0]));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "authtype_select"));

            this.getView().showForm(formShowParameter);
        } else if ("deldimtab".equals(key)) {
            TabInfo<AuthBizBean> tabInfo = getSecondTabManager().getSelectedTabInfo();
            if (tabInfo != null) {
                // The tab key is appended to the callback id, and confirmCallBack strips the
                // prefix to get it back.
                String actionId = "deletetabpage" + tabInfo.getTabKey();
                this.getView().showConfirm(ResManager.loadKDString("是否确认删除该“%s”页签？", "AuthSetFormPlugin_27", "epm-epbs-formplugin", new Object[] {tabInfo.getName().getLocaleValue()}),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(actionId, this));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无可删除的页签。", "AuthSetFormPlugin_26",
                        "epm-epbs-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Saves, tells the parent view the operation succeeded and closes this form.
     */
    private void saveWithExit() {
        saveData();

        this.getView().returnDataToParent(new EpbsOperationResult(true, null, null));
        this.getView().close();
    }

    /**
     * Saves the current model, then moves the pending tree selection into selectModelId and
     * rebuilds every tab for that model. The changed flag is cleared last, so the freshly loaded
     * model counts as unchanged.
     */
    private void saveWithSwitchModel() {
        saveData();

        // treeNodeClick stored this pending model id before it asked whether to save.
        cacheSelectModelId(getPageCache().get(WILL_SELECT_MODEL_CACHE));
        this.modelId = null;
        createReportTab();
        setChanged(false);
    }

    protected void cacheSelectModelId(String modelId) {
        this.getPageCache().put("selectModelId", modelId);
        this.modelId = null;
    }

    /**
     * First writes the grid into the selected tabs and caches the map, so the checks see the
     * latest edits. A model must be selected. Each auth type is then checked on its own. A failure
     * shows a tip and leaves only that type's lambda, so several tips can appear, and the overall
     * result is false if any type fails.
     */
    @Override
    protected boolean validateData() {
        // 保存校验分录数据有变更，重新获取数据到json
        fillEntryEntityToTabInfo(false);
        cacheAuthSetMap();

        if (AuthSetF7Helper.getModelId(this.getView()) == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系，修改后保存。", "AuthSetFormPlugin_21", "epm-epbs-formplugin", new Object[0]));
            return false;
        }

        // AtomicBoolean lets the forEach lambda report failure, since a lambda cannot assign a
        // local variable.
        AtomicBoolean flag = new AtomicBoolean(true);
        getAuthSetMapCache().forEach((authtypev, tabManager) -> {
            AuthTypeEnum authType = AuthTypeEnum.indexof(authtypev);
            // In BIZ rows the first detail is the business binding, so it is left out of the
            // dimension sums.
            int skip = authType == AuthTypeEnum.BIZ ? 1 : 0;
            List<TabInfo<AuthBizBean>> tabs = tabManager.getTabs();
            // 维度，按二进制表示，维度在对应下逻辑唯一
            Map<String, Integer> dim2BinaryPosMap = new HashMap(16);
            String msg = null;

            tabLoop:
            for (TabInfo<AuthBizBean> tab : tabs) {
                AuthBizBean bizData = tab.getData();
                if (bizData.getDatas() == null || bizData.getDatas().isEmpty()) {
                    continue;
                }

                // 每行数据按维度二进制位求和，再两两比较是否重复或包含
                List<Pair<Integer, String>> sums = bizData.getDatas().values().stream()
                        .map(e -> {
                            int sum = e.getDetails().stream().skip(skip)
                                    .mapToInt(a -> dim2BinaryPosMap.computeIfAbsent(a.getDimNumber(),
                                        k -> 1 << dim2BinaryPosMap.size())).sum();
                            // p1 is the row's bit sum. p2 holds all detail names joined by ";",
                            // binding included, for the message.
                            return Pair.onePair(sum, e.getDetails().stream().map(a -> a.getName())
                                    .collect(Collectors.joining(";")));
                        }).collect(Collectors.toList());

                // Every pair of rows is compared. i+1 and j+1 are the rows' 1-based positions in
                // the map's iteration order.
                for (int i = 0; i < sums.size() - 1; i++) {
                    for (int j = i + 1; j < sums.size(); j++) {
                        if (sums.get(i).p1.equals(sums.get(j).p1)) {
                            // 有重复，记录提示
                            msg = String.format(
                                    ResManager.loadKDString("“%1$s”下“%2$s”的第%3$s行数据和第%4$s行数据不可重复设置。",
                                        "AuthSetFormPlugin_28", "epm-epbs-formplugin",
                                    new Object[0]),
                                    authType.getDesc(),  tab.getData().getName(), i + 1, j + 1);
                            // The labelled break stops at the first conflict and skips the
                            // remaining tabs of this type.
                            break tabLoop;
                        }

                        // If the common bits equal one row's sum, that row's dimensions are a
                        // subset of the other's. c != 0 keeps rows that share no dimension from
                        // matching; a sum of 0, such as a BIZ row holding only its binding, would
                        // otherwise match any row.
                        int c = sums.get(i).p1 & sums.get(j).p1;
                        if ((c == sums.get(i).p1 || c == sums.get(j).p1) && c != 0) {
                            // 有包含关系，记录提示
                            msg = String.format(
                                    ResManager.loadKDString("“%1$s”下“%2$s”的第%3$s行数据“%4$s”和第%5$s行数据“%6$s”存在包含关系，不可同时存在。",
                                        "AuthSetFormPlugin_29", "epm-epbs-formplugin",
                                    new Object[0]),
                                    authType.getDesc(),  tab.getData().getName(), i + 1,
                                    sums.get(i).p2, j + 1, sums.get(j).p2);
                            break tabLoop;
                        }
                    }
                }
            }

            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                flag.set(false);
                return;
            }

            // Maps each dimension number to the hasPerm flag of its single-dimension row.
            // Dimensions whose stored name is empty are listed as no longer existing.
            Map<String, Boolean> singleDimMap = new HashMap(16);// 保留维度对应的权限值，为校验多维度组合里面不能是有权或无权
            List<String> dimNoExists = new ArrayList(1);
            if (authType == AuthTypeEnum.BIZ) {
                // For BIZ, the single-dimension settings are read from storage with the filter
                // authbiz = SINGLE_DIM's biz id, not from the DIM tabs held in memory.
                List<AuthBizBean> singleDimBeans = AuthSetUtils.queryAuthSets(AuthTypeEnum.DIM, getModelId(),
                        getAppNum(), isDefaultSet() ? 0 : 1, new QFilter("authbiz",
                        "=", AuthTypeTabEnum.SINGLE_DIM.getBizId()));
                if (CollectionUtils.isNotEmpty(singleDimBeans)) {
                    singleDimBeans.get(0).getDatas().values().forEach(e -> {
                        e.getDetails().forEach(a -> {
                            singleDimMap.put(a.getDimNumber(), e.isHasPerm());
                            if (StringUtils.isEmpty(a.getName())) {
                                dimNoExists.add(a.getDimNumber());
                            }
                        });
                    });
                }

                Set<String> dims = new HashSet(16);
                // Collects every dimension used in a BIZ row, binding excluded, that has
                // permission by default in the single-dimension settings. A dimension missing from
                // singleDimMap counts as having no permission.
                tabs.forEach(e -> {
                    e.getData().getDatas().values().stream()
                            .flatMap(a -> a.getDetails().stream().skip(1)).filter(a -> singleDimMap.getOrDefault(a.getDimNumber(), false))
                            .forEach(a -> {
                                dims.add(a.getDimNumber());
                            });
                });
                if (!dims.isEmpty()) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("维度组合不符合要求,维度组合配置必须是默认无权，“%s”。",
                                "AuthSetFormPlugin_10", "epm-epbs-formplugin",
                            new Object[0]), dims.stream().collect(Collectors.joining(","))));
                    flag.set(false);
                    return;
                }
            } else if (authType == AuthTypeEnum.DIM) {
                // For DIM, tab 0 is taken as the single-dimension tab and tab 1, when present, as
                // the combination tab. The checks depend on this tab order.
                tabs.get(0).getData().getDatas().values().forEach(e -> {
                    e.getDetails().forEach(a -> {
                        singleDimMap.put(a.getDimNumber(), e.isHasPerm());
                        if (StringUtils.isEmpty(a.getName())) {
                            dimNoExists.add(a.getDimNumber());
                        }
                    });
                });
                if (tabs.size() > 1) {
                    for (AuthSetRowBean bean : tabs.get(1).getData().getDatas().values()) {
                        // Maps each dimension of a combination row to "no permission" and counts
                        // the distinct values. A count of 2 means the row mixes dimensions with
                        // and without permission, which is rejected.
                        long count = bean.getDetails().stream()
                                .map(e -> !singleDimMap.getOrDefault(e.getDimNumber(), false))
                                .distinct().count();
                        if (count == 2) {
                            this.getView().showTipNotification(String.format(
                                    ResManager.loadKDString("维度组合不符合要求,维度组合必须都是无权或有权，“%s”。",
                                        "AuthSetFormPlugin_8", "epm-epbs-formplugin",
                                    new Object[0]), bean.getDetails().stream().map(e -> e.getName())
                                            .collect(Collectors.joining("；"))));
                            flag.set(false);
                            return;
                        }
                    }
                }

                // Reported only after the combination check has passed.
                if (!dimNoExists.isEmpty()) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("维度编码“%s”已不存在，可能已删除。",
                                "AuthSetFormPlugin_9", "epm-epbs-formplugin",
                            new Object[0]), dimNoExists.stream().collect(Collectors.joining(","))));
                    flag.set(false);
                    return;
                }
            }
        });

        return flag.get();
    }

    @Override
    protected boolean beforeSave() {
        // 数据库中所有组id，组织以外的组ID
        Map<Byte, TabManager<TabInfo<AuthBizBean>>> authSetMapCache = getAuthSetMapCache();
        // Restricted to this model and to the auth types present in the cache. The type bytes are
        // passed as strings.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("authtype", "in", authSetMapCache.keySet().stream().map(e -> e + "").collect(Collectors.toList()));
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_auth_set", "entryentity.group", qFilter.toArray());
        // Starts as every group id stored for these types. Ids still used by a cached tab are then
        // removed, leaving only ids that exist solely in the database. The method returns true in
        // every case.
        Set<Object> oldGroupIds = dys.stream().map(e -> e.get("entryentity.group")).collect(Collectors.toSet());
        for (Map.Entry<Byte, TabManager<TabInfo<AuthBizBean>>> entry : authSetMapCache.entrySet()) {
            Set<Long> newGroupIds = entry.getValue().getTabs().stream()
                    .flatMap(e -> e.getData().getDatas().keySet().stream()).collect(Collectors.toSet());
            oldGroupIds.removeAll(newGroupIds);
        }

        return true;
    }

    @Override
    protected AuthSetSaveOp genSaveData(long modelId) {
        AuthSetSaveOp authSetSaveOp = super.genSaveData(modelId);

        getAuthSetMapCache().forEach((authtype, tabManager) -> {
            authSetSaveOp.genDys(AuthTypeEnum.indexof(authtype), tabManager.getTabs().stream().map(e -> e.getData()).collect(Collectors.toList()));
        });
        return authSetSaveOp;
    }

    @Override
    protected boolean isDefaultSet() {
        return AuthSetF7Helper.isDefaultSet(this.getView());
    }

    /**
     * Cached per thread under "epbs#" plus the app number. The source is a serialized map in the
     * parent view's page cache, keyed by app number. An app missing from the map yields an empty
     * list.
     */
    protected List<AuthTypeBizBean> getAuthTypeBizs(String appNum) {
        return ThreadCache.get("epbs#" + appNum, () -> {
            String s = getView().getParentView().getPageCache().get("app_authtype_cache");
            Map<String, List<AuthTypeBizBean>> appNum2AuthTypeMap = ObjectSerialUtil.deSerializedBytes(s);

            return appNum2AuthTypeMap.getOrDefault(appNum, Collections.emptyList());
        });
    }

    // 先查询当前选中页签，再从分录里获取数据
    public void fillEntryEntityToTabInfo(boolean clearselect) {
        // Handles each auth type whose manager has a selected tab. That tab's rows are cleared and
        // rebuilt from the current grid rows. With clearselect set, the tab is then deselected so
        // the next tab can take over.
        getAuthSetMapCache().forEach((type, tabManager) -> {
            TabInfo<AuthBizBean> selectedTabInfo = tabManager.getSelectedTabInfo();
            if (selectedTabInfo == null) {// 该类型下没有选中的页签
                return;
            }
            DynamicObjectCollection dys = getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            // 业务权限，每行第一个值为业务绑定记录
            int prefix = type.byteValue() == AuthTypeEnum.BIZ.getType() ? 1 : 0;
            AuthTypeTabEnum tabEnum = AuthTypeTabEnum
                    .indexofBizAuthId(selectedTabInfo.getData().getAuthbiz());
            String textField = tabEnum.name().toLowerCase() + "text";
            AuthBizBean bean = selectedTabInfo.getData();
            bean.getDatas().clear();

            // Reference-model rows keep their display names in showtext1, not in a per-enum text
            // column.
            if (selectedTabInfo.getData().getAuthType() == AuthTypeEnum.REF_MODEL.getType()) {
                textField = "showtext1";
            }
            for (int i = 0; i < dys.size(); i++) {
                String values = dys.get(i).getString("authsetvalue");
                Long groupId = dys.get(i).getLong("group");
                boolean hasperm = dys.get(i).getBoolean("hasperm");// 维度有权无权
                if (StringUtils.isNotEmpty(values)) {
                    String[] split = values.split(",");
                    // The limit of split.length keeps the names array no longer than the values
                    // array.
                    String[] names = dys.get(i).getString(textField).split(";", split.length);

                    for (int j = 0; j < split.length; j++) {
                        if (j - prefix >= 0) {
                            bean.addData(groupId, AuthSetDetailBean.createInstance(split[j],
                                    names[j - prefix]), hasperm);
                        } else {
                            bean.addData(groupId, AuthSetDetailBean.createInstance(split[j], null),
                                    hasperm);
                        }
                    }
                }
            }

            if (clearselect) {
                selectedTabInfo.setSelected(false);
            }
        });
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form works on a clone of the original entity type. Any cloning failure is
            // rethrown unchecked.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evnt) {
        tabSelected(evnt.getTabKey());
    }

    /**
     * Has three cases. A "maintab_" key switches the first level and rebuilds the second. Any
     * other non-empty key loads that second-level tab into the grid. An empty key means the
     * current type has no second-level tabs.
     */
    private void tabSelected(String tabKey) {
        AuthTypeBizBean authType = getSelectFirstTabType();
        EntryGrid grid = (EntryGrid) getControl("entryentity");
        if (StringUtils.isNotEmpty(tabKey)) {
            if (tabKey.startsWith("maintab_")) {// 选中的是第一级页签，主页签
                AuthTypeBizBean tabType = getSelectFirstTabType();
                // Reselecting the type that is already cached does nothing, so its second-level
                // tabs are not rebuilt.
                if (StringUtils.isNotEmpty(getPageCache().get(FIRST_TAB_KEY_CACHE))
                        && tabKey.equals("maintab_" + tabType.getAuthType().getKey())) {
                    return;
                }
                boolean isbiz = tabKey.endsWith(AuthTypeEnum.BIZ.name().toLowerCase());

                // The advanced toolbar container is always shown, except in the EPDM and EPML
                // apps, where it is hidden on the BIZ tab.
                if (!AppTypeEnum.EPDM.getAppNum().equals(getAppNum()) && !AppTypeEnum.EPML
                        .getAppNum().equals(getAppNum())) {
                    this.getView().setVisible(true, new String[] {"advconap"});
                } else {
                    this.getView().setVisible(!isbiz, new String[] {"advconap"});
                }
                // The type must be cached before rebuildSecondTab, because getSecondTabManager
                // resolves the type through that cache.
                cacheSelectFirstTabType(tabKey);


                // 子页签需要编辑，编辑后可能也要删除
                rebuildSecondTab();
                // Business types can be added or removed only on the BIZ first-level tab.
                this.getView().setVisible(isbiz, new String[] {"deldimtab", "adddimtab"});

                boolean isRefModel = tabKey.endsWith(AuthTypeEnum.REF_MODEL.name().toLowerCase());

                // Reference-model tabs hide the left panel and show the two showtext columns
                // instead of the per-enum text columns.
                this.getView().setVisible(!isRefModel, "left_subflexcontainer");
                // 引用模型需要单独显示某些列
                grid.setColumnProperty("showtext", "visible", isRefModel);
                grid.setColumnProperty("showtext1", "visible", isRefModel);
            } else {//  tabpageap。选中是次级页签。
                TabInfo<AuthBizBean> tabInfo = getSecondTabManager().getTabInfo(tabKey);
                // Clicking the tab already shown does nothing, so rows not yet saved are not
                // overwritten by reloading.
                if (tabInfo.isSelected()) {
                    return;
                }
                // The changed flag is captured here and restored at the end, so a reload ends in
                // the same changed state it started in.
                boolean dataChanged = isDataChanged();
                // 此时可以缓存当前页签填写完的数据
                fillEntryEntityToTabInfo(true);
                // 清空当前所有行
                getModel().deleteEntryData("entryentity");

                AuthTypeTabEnum tabEnum = AuthTypeTabEnum
                        .indexofBizAuthId(tabInfo.getData().getAuthbiz());

                String textField = tabEnum.name().toLowerCase() + "text";

                if (tabInfo.getData().getDatas() != null && !tabInfo.getData().getDatas().isEmpty()) {
                    // Creates one row per group and then fills the rows by index i, in the map's
                    // iteration order.
                    getModel().batchCreateNewEntryRow("entryentity", tabInfo.getData().getDatas().size());

                    Map<Long, AuthSetRowBean> datas = tabInfo.getData().getDatas();

                    // 业务绑定值在前面
                    String authbiztype = null;
                    int skip = 0;
                    // 二级标题更新时，如果是业务权限，更新业务绑定值到表格
                    if (getSelectFirstTabType().getAuthType() == AuthTypeEnum.BIZ) {
                        authbiztype = tabInfo.getName().getLocaleValue();
                        skip = 1;
                    }
                    int i = 0;
                    for (Map.Entry<Long, AuthSetRowBean> entry : datas.entrySet()) {
                        // authsetvalue stores every detail, binding included, as "entity#dim"
                        // joined by commas, e.g. "e1#d1,e1#d2". The text columns below skip the
                        // binding for BIZ.
                        getModel().setValue("authsetvalue",
                                entry.getValue().getDetails().stream()
                                        .map(e -> e.getEntityNumber() + "#" + e.getDimNumber())
                                        .collect(Collectors.joining(",")), i);

                            if (tabInfo.getData().getAuthType() == AuthTypeEnum.REF_MODEL.getType()) {
                                getModel().setValue("showtext",
                                        entry.getValue().getDetails().stream().skip(skip)
                                                .map(e -> e.getDimNumber())
                                                .collect(Collectors.joining(";")), i);
                                getModel().setValue("showtext1",
                                        entry.getValue().getDetails().stream().skip(skip)
                                                .map(e -> e.getName())
                                                .collect(Collectors.joining(";")), i);
                            } else {
                                getModel().setValue(textField,
                                        entry.getValue().getDetails().stream().skip(skip)
                                                .map(e -> e.getName())
                                                .collect(Collectors.joining(";")), i);
                            }

                        getModel().setValue("group", entry.getKey(), i);
                        // hasperm is stored as "1" or "0".
                        getModel().setValue("hasperm", entry.getValue().isHasPerm() ? "1" : "0", i);
                        // i is incremented only in this last setValue, so all the fields of one
                        // entry land in the same row.
                        getModel().setValue("authbiztype", authbiztype, i++);
                    }

                }

                getSecondTabManager().selectTabInfo(tabKey);
                grid.setColumnProperty("authbiztype", "visible",
                        authType.getAuthType() == AuthTypeEnum.BIZ);

                // The tab's text column is shown only for tabs whose type contains ",1," or ",4,",
                // and for ADMIN_BIZ and REFMODEL tabs.
                boolean flag = isBizBindingDim(tabInfo) || tabEnum == AuthTypeTabEnum.ADMIN_BIZ
                        || tabEnum == AuthTypeTabEnum.REFMODEL;;

                // The permission column appears only on the single-dimension tab of a model's own
                // settings, not the default set, and only when the model parameter EPM006 is true.
                boolean showHasPermControl = tabEnum == AuthTypeTabEnum.SINGLE_DIM && !isDefaultSet()
                        && ParamSettingServiceHelper.getBoolean(getModelId(), "EPM006");
                // 当前页签对应的列按flag显示，其它列隐藏
                for (AuthTypeTabEnum t : AuthTypeTabEnum.values()) {
                    if (t == tabEnum) {
                        grid.setColumnProperty(textField, "visible", flag);// 这一列是否可见
                    } else {
                        grid.setColumnProperty(t.name().toLowerCase() + "text", "visible",
                            false);// 这一列是否可见
                    }
                }

                // When the text column is hidden and the tab already has rows, adding is disabled,
                // which limits such tabs to one row.
                boolean flag2 = !flag && tabInfo.getData().getDatas() != null
                        && tabInfo.getData().getDatas().size() > 0;
                this.getView().setEnable(!flag2, "bar_addrow");

                grid.setColumnProperty("hasperm", "visible", showHasPermControl);// 这一列是否可见

                // Persists the updated selection and the outgoing tab's rows before the request
                // ends.
                cacheAuthSetMap();
                setChanged(dataChanged);
            }
        } else {// 无次级页签
            // A BIZ type with no business tabs shows only the authbiztype column and hides the
            // permission and text columns.
            if (authType.getAuthType() == AuthTypeEnum.BIZ) {
                grid.setColumnProperty("authbiztype", "visible",
                        authType.getAuthType() == AuthTypeEnum.BIZ);
                grid.setColumnProperty("hasperm", "visible", false);// 这一列是否可见

                for (AuthTypeTabEnum t : AuthTypeTabEnum.values()) {
                    grid.setColumnProperty(t.name().toLowerCase() + "text", "visible",
                        false);// 这一列是否可见
                }
            }
        }
    }

    private boolean isBizBindingDim(TabInfo<AuthBizBean> tabInfo) {
        // Type codes are matched with commas on both sides. A value such as ",2,4," matches ",4,",
        // while ",14," matches neither code.
        String type = tabInfo.getData().getType();
        return type.contains(",1,") || type.contains(",4,");
    }

    public Map<Byte, TabManager<TabInfo<AuthBizBean>>> getAuthSetMapCache() {
        // The map is loaded once per plugin instance. When the page cache holds nothing, it starts
        // as an empty map.
        if (authSetCache == null) {
            String s = getPageCache().get(MODEL_TAB_CACHE);
            if (StringUtils.isEmpty(s)) {
                authSetCache = new HashMap(16);
            } else {
                authSetCache = ObjectSerialUtil.deSerializedBytes(s);
            }
        }

        return authSetCache;
    }

    /**
     * Serializes the field as it stands, so it should follow a call that has loaded the map.
     */
    public void cacheAuthSetMap() {
        String s = ObjectSerialUtil.toByteSerialized(this.authSetCache);
        getPageCache().put(MODEL_TAB_CACHE, s);
    }

    /**
     * Clears the first-level selection and all second-level data. The next access therefore
     * resolves the type again and queries the tabs again.
     */
    public void clearAuthSetMapCache() {
        getPageCache().remove(FIRST_TAB_KEY_CACHE);
        getPageCache().remove(MODEL_TAB_CACHE);
        authSetCache = null;
    }

    /**
     * Rebuilds the second-level control and selects its first tab, or passes "" when there are
     * none. It then caches the map, including any manager the rebuild created.
     */
    public void rebuildSecondTab() {
        TabManager<TabInfo<AuthBizBean>> secondTabManager = getSecondTabManager();

        initEntryEntityControl(secondTabManager);
        tabSelected(CollectionUtils.isNotEmpty(secondTabManager.getTabs()) ?
                secondTabManager.getTabs().get(0).getTabKey() : "");
        cacheAuthSetMap();
    }

    private void initEntryEntityControl(TabManager<TabInfo<AuthBizBean>> curTabManager) {
        // Prefers the tab already selected in this manager and otherwise falls back to the first
        // tab.
        TabInfo selectedTabInfo = curTabManager.getSelectedTabInfo();
        if (selectedTabInfo == null
                && CollectionUtils.isNotEmpty(curTabManager.getTabs())) {
            selectedTabInfo = curTabManager.getTabs().get(0);
        }
        // 先移除控件，在添加
        TabAp tabAp = curTabManager.createTabAp(TABAP_KEY);
        // The control is replaced outright from fresh metadata, so the tabs it shows always match
        // the manager.
        this.getView().updateControlMetadata(TABAP_KEY, tabAp.createControl());
        Tab tab = this.getControl(TABAP_KEY);
        if (selectedTabInfo != null) {
            tab.activeTab(selectedTabInfo.getTabKey());
        } else {
            // 初始化的情况下，将table记录清空
            fillEntryEntityToTabInfo(true);
            getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * Rebuilds the first-level tabs only when the app differs from the one cached under
     * selectAppNumNode. Each configured auth type becomes a tab keyed "maintab_" plus the type's
     * key.
     */
    protected void rebuildFirstTab(long modelId) {
        String appNum = getAppNum();
        if (StringUtils.equals(appNum, this.getView().getPageCache().get("selectAppNumNode"))) {
            return;
        }

        List<AuthTypeBizBean> authTypeBizs = getAuthTypeBizs(appNum);
        TabManager<TabInfo> tabInfoTabManager = new TabManager<>();
        for (AuthTypeBizBean bean : authTypeBizs) {
            TabInfo<AuthBizBean> tabInfo = new TabInfo<>("maintab_" + bean.getAuthType().getKey(),
                    new LocaleString(bean.getAuthType().getDesc()));
            tabInfoTabManager.addTabInfo(tabInfo);
        }

        // 先移除控件，在添加
        TabAp tabAp = tabInfoTabManager.createTabAp("maintabap");
        this.getView().updateControlMetadata("maintabap", tabAp.createControl());
        this.getView().getPageCache().put("selectAppNumNode", appNum);
    }

    /**
     * Loads the whole editor for the selected model. With no model, the right panel is hidden and
     * nothing else happens. For a model's own settings, the default set is first copied into the
     * model, except for one fixed model id and in the EPML app. The caches are then cleared, and
     * the first-level tab is activated and handled directly through tabSelected.
     */
    public void createReportTab() {
        long modelId = getModelId();
        this.getView().setVisible(modelId != 0L, "rightflexpanelap");
        if(modelId==0L){
            return;
        }
        String appNum = getAppNum();
        if (!isDefaultSet() && modelId != 2002574111513845493L && !AppTypeEnum.EPML.getAppNum().equals(appNum)) {
            AuthSetUtils.copyDefaultAuthSet2Model(modelId);
        }
        clearAuthSetMapCache();
        rebuildFirstTab(modelId);

        AuthTypeBizBean tabType = getSelectFirstTabType();
        Tab firsttab = this.getControl("maintabap");
        firsttab.activeTab("maintab_" + tabType.getAuthType().getKey());
        tabSelected("maintab_" + tabType.getAuthType().getKey());

        // 选中类型不是admin时主页签才显示
        this.getView().setVisible(
                AuthTypeEnum.ADMIN != tabType.getAuthType() && modelId != 0,
                "maintabap");
        this.getView().setVisible(modelId != 0
                && AuthTypeEnum.REF_MODEL.getType() != tabType.getAuthType().getType(),
                    "left_subflexcontainer");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 删除数据前，校验组是否被引用，已被引用时需确认后才删除
        if (args.getSource() instanceof DeleteEntry) {
            EntryGrid entryentity = this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            List<Object> group = Arrays.stream(selectRows)
                .mapToObj(row -> (Long) getModel().getValue("group", row))
                .collect(Collectors.toList());;

            if (AuthSetUtils.groupCheck(getAppNum(), isDefaultSet() ? 0L : getModelId(), group)) {
                args.setCancel(true);
                this.getView().showConfirm(
                        ResManager.loadKDString(
                                "删除授权设置记录后，权限记录同步被清除，将不再校验对应授权设置记录的数据权限，请确认是否删除。",
                                "AuthSetFormPlugin_19", "epm-epbs-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("deleteRow", this));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The first selected row is taken to be the newly added one and gets a fresh group id. On
        // the BIZ type it also gets the business binding value and the type name.
        if (args.getOperateKey().equals("newentry")) {
            EntryGrid entryentity = getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            getModel().setValue("group", Long.valueOf(GlobalIdUtil.genGlobalLongId()), selectRows[0]);

            if (getSelectFirstTabType().getAuthType() == AuthTypeEnum.BIZ) {
                TabInfo<AuthBizBean> selectedTabInfo =
                        getSecondTabManager().getSelectedTabInfo();
                AuthTypeTabEnum tabEnum = AuthTypeTabEnum
                        .indexofBizAuthId(selectedTabInfo.getData().getAuthbiz());

                getModel().setValue(tabEnum.name().toLowerCase() + "text", "", selectRows[0]);
                getModel().setValue("authbiztype", selectedTabInfo.getName(), selectRows[0]);
                formatBizTypeRow(selectRows[0]);
                this.getView().updateView("entryentity");
                setChanged(true);
            }
        } else if (args.getOperateKey().equals("deleteentry")) {
            // After a delete, an empty BIZ grid gets the add button back.
            bizControlStyle(false);
            setChanged(true);
        }
    }

    /**
     * Reads the business record behind the selected tab and writes "entitynumber#number" as the
     * row's whole authsetvalue. This becomes the leading binding value of BIZ rows.
     */
    private void formatBizTypeRow(int rowIndex) {
        TabInfo<AuthBizBean> selectedTabInfo = getSecondTabManager().getSelectedTabInfo();
        DynamicObject dy = QueryServiceHelper.queryOne("epbs_auth_bizset",
            "id,name,number,entitynumber", new QFilter("id", "=",
                selectedTabInfo.getData().getAuthbiz()).toArray());

        getModel().setValue("authsetvalue",
                dy.getString("entitynumber") + "#" + dy.getString("number"), rowIndex);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Handles the type chosen in the type selector. The record is found by number, ignoring
        // case, among the app's business records. Its entity number is the dimension entity of the
        // first record whose biztype is "0". A new second-level tab is created and activated.
        if (event.getActionId().equals("authtype_select")
                && event.getReturnData() != null) {
            EpbsOperationResult<String> res = (EpbsOperationResult<String>) event.getReturnData();
            String authBizNumber = res.getData();

            String appNum = getAppNum();
            DynamicObjectCollection bizDys = getBizDys(appNum);
            String dimEntityNumber = bizDys.stream().filter(e -> e.getString("biztype").equals("0"))
                    .map(e -> e.getString("entitynumber")).findFirst().orElseGet(() -> null);
            Optional<DynamicObject> f = bizDys.stream()
                    .filter(e -> e.getString("number").equalsIgnoreCase(authBizNumber)).findFirst();

            if (f.isPresent()) {
                DynamicObject dy = f.get();
                AuthBizBean bean = AuthSetUtils.createBizBean2Biz(dy,
                        AuthTypeTabEnum.indexofBizAuthId(dy.getLong("id")), dimEntityNumber);
                TabInfo<AuthBizBean> tabInfo =
                        new TabInfo<>(bean.getNumber().toLowerCase() + TABPAGE_SUFFIX,
                                new LocaleString(bean.getName()));
                tabInfo.setData(bean);
                getSecondTabManager().addTabInfo(tabInfo);

                if (AppTypeEnum.EPDM.getAppNum().equals(appNum) || AppTypeEnum.EPML.getAppNum()
                        .equals(appNum)) {
                    // In the EPDM and EPML apps the new tab is seeded with one row that holds the
                    // business binding detail, keyed by a fresh group id.
                    AuthSetDetailBean authSetDetailBean = new AuthSetDetailBean(
                            GlobalIdUtil.genGlobalLongId(), dy.getString("entitynumber"),
                            dy.getString("number"), dy.getString("name"));
                    bean.addData(authSetDetailBean.getGroupId(), authSetDetailBean, false);

                    // epml_effarc_plan 业务默认追加组织维度
                    if (authSetDetailBean.getEntityNumber().equals("epml_effarc_plan")) {
                        bean.addData(authSetDetailBean.getGroupId(), new AuthSetDetailBean(
                                authSetDetailBean.getGroupId(), "epml_entity", "epml_entity",
                                ResManager.loadKDString("组织", "AuthSetFormPlugin_30",
                                        "epm-epbs-formplugin", new Object[0])), false);
                    }
                }
                initTab2EntryEntityControl(tabInfo);
                setChanged(true);
            }
        } else if (event.getActionId().startsWith(AuthSetF7Helper.CLOSECALLBACK)
            && event.getReturnData() != null) {
            // 这里获取到的是新增权限设置的维度
            ListSelectedRowCollection res = (ListSelectedRowCollection) event.getReturnData();
            // 当前选中的页签
            TabInfo<AuthBizBean> selectedTabInfo =
                    getSecondTabManager().getSelectedTabInfo();
            // 列表中已存在组合
            Set<Long> groups = getModel().getEntryEntity("entryentity").stream()
                    .map(e -> e.getLong("group")).collect(Collectors.toSet());

            List<AuthSetRowBean> collect = res.stream()
                    .filter(e -> !groups.contains(e.getPrimaryKeyValue())).map(e -> {
                        AuthSetRowBean authSetRowBean = new AuthSetRowBean(
                                (Long) e.getPrimaryKeyValue());
                        authSetRowBean.getDetails().add(new AuthSetDetailBean(
                                authSetRowBean.getGroupId(),
                                selectedTabInfo.getData().getEntityNumber(), e.getNumber(),
                                e.getName()));
                        return authSetRowBean;
                    }).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(collect)) {

                collect.forEach(e -> {
                    int row = getModel().createNewEntryRow("entryentity");
                    String val = e.getDetails().stream()
                            .map(a -> a.getEntityNumber() + "#" + a.getDimNumber())
                            .collect(Collectors.joining(","));
                    getModel().setValue("group", e.getGroupId(), row);
                    getModel().setValue("showtext",
                            e.getDetails().stream().map(a -> a.getDimNumber())
                                    .collect(Collectors.joining(";")), row);
                    getModel().setValue("showtext1",
                            e.getDetails().stream().map(a -> a.getName())
                                    .collect(Collectors.joining(";")), row);
                    getModel().setValue("hasperm", "0", row);
                    getModel().setValue("authsetvalue", val, row);
                    getModel().setValue("authbiztype", selectedTabInfo.getName(), row);
                    this.getView().updateView("entryentity");
                });
                setChanged(true);
            }
        }
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids are model ids, and clicking the model already selected does nothing.
        String nodeId = (String) evt.getNodeId();
        String lastModelId = this.getView().getPageCache().get("selectModelId");

        if (nodeId.equals(lastModelId)) {
            return;
        }

        // With unsaved changes, the target is stored and a three-way confirmation follows, with
        // two buttons relabelled "Save" and "Don't save". The "switchModelId" callback finishes
        // the switch. Without changes, the form switches at once.
        if (isDataChanged()) {
            getPageCache().put(WILL_SELECT_MODEL_CACHE, nodeId);
            Map<Integer, String> btnNames = new HashMap(16);
            TreeNode root = AbstractTreeBuilder
                .getRootWithCache((TreeView) getControl("treeviewap"));

            // The current model's node supplies the name used in both placeholders of the message.
            TreeNode treeNode = root.getTreeNode(lastModelId);

            String notSaveExit = ResManager.loadKDString("不保存", "AuthSetFormPlugin_1", "epm-epbs-formplugin", new Object[0]);
            String save = ResManager.loadKDString("保存", "AuthSetFormPlugin_2", "epm-epbs-formplugin", new Object[0]);
            btnNames.put(7, notSaveExit);
            btnNames.put(6, save);
            this.getView()
                    .showConfirm(ResManager.loadKDString(
                            "体系“%1$s”的数据有更改，是否保存对体系“%2$s”的更改？“保存”则保存更改并切换，“不保存”则不保存更改并切换，“取消”则停留原体系页面不做变动。",
                            "AuthSetFormPlugin_3", "epm-epbs-formplugin",
                            new Object[] {treeNode.getText(), treeNode.getText()}), "",
                            MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("switchModelId", this),
                            btnNames);
        } else {
            cacheSelectModelId(nodeId);
            createReportTab();
            setChanged(false);
        }
    }

    private DynamicObjectCollection getBizDys(String appNum) {
        // Returns the app's business records with the columns read by closedCallBack.
        QFilter qFilter = new QFilter("appnum", "=", appNum);

        return QueryServiceHelper.query("epbs_auth_bizset",
            "id,name,number,type,entitynumber,biztype", qFilter.toArray());
    }

    private void initTab2EntryEntityControl(TabInfo<AuthBizBean> tabInfo) {
        // The map is cached before the control is rebuilt, so a newly added tab is kept even if
        // activation fails.
        cacheAuthSetMap();
        // 先移除控件，在添加
        TabAp tabAp = getSecondTabManager().createTabAp(TABAP_KEY);
        this.getView().updateControlMetadata(TABAP_KEY, tabAp.createControl());
        Tab tab = this.getControl(TABAP_KEY);
        if (tabInfo != null) {
            tab.activeTab(tabInfo.getTabKey());
        } else {
            getModel().deleteEntryData("entryentity");
        }
    }

    private void removeTabPage(String tabKey) {

        // Removes the tab from the manager and then activates the selected tab, or the first one.
        // With no tabs left, the grid is emptied.
        getSecondTabManager().releaseByKey(tabKey);
        TabInfo<AuthBizBean> tabInfo = getSecondTabManager().getSelectedTabInfo();
        if (tabInfo == null && CollectionUtils.isNotEmpty(getSecondTabManager().getTabs())) {
            tabInfo = getSecondTabManager().getTabs().get(0);
        }

        initTab2EntryEntityControl(tabInfo);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult callBackResult = evt.getResult();
        // Confirms a tab deletion and gets the tab key back from the suffix of the callback id.
        if (evt.getCallBackId().startsWith("deletetabpage")) {
            if (callBackResult == MessageBoxResult.Yes) {
                String tabKey = evt.getCallBackId().substring("deletetabpage".length());
                removeTabPage(tabKey);
                setChanged(true);
            }
        } else if (evt.getCallBackId().equals("switchModelId")) {
            if (callBackResult == MessageBoxResult.Yes) {
                if (validateData()) {
                    if (beforeSave()) {
                        saveWithSwitchModel();
                    } else {
                        return;
                    }
                    cacheSelectModelId(getPageCache().get(WILL_SELECT_MODEL_CACHE));
                }
            } else if (callBackResult == MessageBoxResult.No) {
                cacheSelectModelId(getPageCache().get(WILL_SELECT_MODEL_CACHE));
                createReportTab();
                setChanged(false);
            }

            TreeView treeView = (TreeView) getControl("treeviewap");
            TreeNode treeNode = AbstractTreeBuilder.getRootWithCache(treeView)
                    .getTreeNode(getView().getPageCache().get("selectModelId"));
            treeView.focusNode(treeNode);
            treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());

            getPageCache().remove(WILL_SELECT_MODEL_CACHE);

        } else if (evt.getCallBackId().equals("deleteRow")) {
            if (callBackResult == MessageBoxResult.Yes) {
                EntryGrid entryentity = getControl("entryentity");
                int[] selectRows = entryentity.getSelectRows();

                // Deletes the selected rows after the user confirms that their permission records
                // will be cleared.
                getModel().deleteEntryRows("entryentity", selectRows);
                bizControlStyle(false);
                setChanged(true);
            }
        } else if (evt.getCallBackId().startsWith("validateSave")) {
            if (callBackResult == MessageBoxResult.Yes) {
                // "validateSave_0" saves and closes the form. Any other validateSave id saves and
                // switches to the pending model.
                if (evt.getCallBackId().equals("validateSave_0")) {
                    saveWithExit();
                } else {
                    saveWithSwitchModel();
                    TreeView treeView = (TreeView) getControl("treeviewap");
                    TreeNode treeNode = AbstractTreeBuilder.getRootWithCache(treeView)
                            .getTreeNode(getView().getPageCache().get("selectModelId"));
                    treeView.focusNode(treeNode);
                    treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());

                    getPageCache().remove(WILL_SELECT_MODEL_CACHE);
                }
            }
        }
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        // Receives the details chosen in the F7 and adds them only if validate accepts them.
        // Details are grouped by group id into one row each, and group 0 gets a fresh global id.
        // The validation result is returned to the sender either way.
        if ("setEntry".equals(context.getOpKey())) {
            List<AuthSetDetailBean> resList = (List<AuthSetDetailBean>) context.getData();
            //校验维度是否有重复设置
            EpbsOperationResult validate = this.validate(resList);
            if (CollectionUtils.isNotEmpty(resList) && validate.isSuccess()) {
                TabInfo<AuthBizBean> selectedTabInfo =
                        getSecondTabManager().getSelectedTabInfo();
                AuthTypeTabEnum tabEnum = AuthTypeTabEnum
                        .indexofBizAuthId(selectedTabInfo.getData().getAuthbiz());
                Map<Long, List<AuthSetDetailBean>> collect =
                        resList.stream().collect(Collectors.groupingBy(e -> e.getGroupId(),
                                Collectors.toList()));
                collect.forEach((group, datas) -> {
                    int row = getModel().createNewEntryRow("entryentity");
                    String val = datas.stream()
                            .map(e -> e.getEntityNumber() + "#" + e.getDimNumber())
                            .collect(Collectors.joining(","));

                    if (getSelectFirstTabType().getAuthType().getType() == AuthTypeEnum.REF_MODEL
                            .getType()) {
                        getModel().setValue("showtext", datas.stream().map(a -> a.getDimNumber())
                                .collect(Collectors.joining(";")), row);
                        getModel().setValue("showtext1", datas.stream().map(a -> a.getName())
                                .collect(Collectors.joining(";")), row);
                    } else {
                        if (getSelectFirstTabType().getAuthType() == AuthTypeEnum.BIZ) {
                            formatBizTypeRow(row);
                            String authsetvalue = (String) getModel().getValue("authsetvalue", row);
                            // For BIZ the binding value is placed first. Example: formatBizTypeRow
                            // writes "b#B1", and with the details "e#d1,e#d2" the value becomes
                            // "b#B1,e#d1,e#d2".
                            val = authsetvalue.split(",")[0] + "," + val;
                        }
                        getModel().setValue(tabEnum.name().toLowerCase() + "text", datas.stream()
                                .map(e -> e.getName()).collect(Collectors.joining(";")), row);
                    }
                    getModel().setValue("group",
                            group != 0 ? group : GlobalIdUtil.genGlobalLongId(), row);
                    getModel().setValue("hasperm", "0", row);
                    getModel().setValue("authsetvalue", val, row);
                    this.getView().updateView("entryentity");

                    getModel().setValue("authbiztype", selectedTabInfo.getName(), row);
                });
                this.getView().updateView("entryentity");
                setChanged(true);
            }
            return validate;
        }

        return super.receiveMessage(context);
    }

    /**
     * Checks a new selection against the rows in the grid. An empty selection is rejected except
     * on BIZ, and a multi-dimension combination needs at least two details. Keys are "entity#dim",
     * and each key gets a power-of-two bit on first sight. The map is shared with the existing
     * rows, so the same dimension always gets the same bit.
     */
    private EpbsOperationResult validate(Collection<AuthSetDetailBean> resList) {
        TabInfo<AuthBizBean> selectedTabInfo = getSecondTabManager().getSelectedTabInfo();
        AuthTypeTabEnum tabEnum = AuthTypeTabEnum
                .indexofBizAuthId(selectedTabInfo.getData().getAuthbiz());
        if (getSelectFirstTabType().getAuthType() != AuthTypeEnum.BIZ
                && CollectionUtils.isEmpty(resList)) {
            if (tabEnum == AuthTypeTabEnum.ADMIN_BIZ) {
                return new EpbsOperationResult(false,
                        ResManager.loadKDString("请选择业务记录数据，然后确定。",
                                "AuthSetFormPlugin_12", "epm-epbs-formplugin", new Object[0]));
            }

            return new EpbsOperationResult(false, ResManager.loadKDString("请选择维度数据，然后确定。",
                    "AuthSetFormPlugin_14", "epm-epbs-formplugin",
                            new Object[0]));
        }

        if (selectedTabInfo.getData().getAuthbiz() == (long) AuthTypeTabEnum.Multi_DIM
                .getBizId() && resList.size() < 2) {
            return new EpbsOperationResult(false,
                    ResManager.loadKDString("维度组合必须多选，不可单选或不选。",
                            "AuthSetFormPlugin_13", "epm-epbs-formplugin", new Object[0]));
        }
        // 把维度设置转为二进制位求和，按位比较判断重复或包含
        Map<String, Integer> dim2BinaryMap = new LinkedHashMap<>(16);
        // 当前选中组合
        int sum = resList.stream().mapToInt(e -> dim2BinaryMap.computeIfAbsent(
                e.getEntityNumber() + "#" + e.getDimNumber(), k -> 1 << dim2BinaryMap.size()
                ))
                .sum();

        DynamicObjectCollection dys = getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");

        // 业务权限，第一个固定是业务绑定
        int skip = getSelectFirstTabType().getAuthType() == AuthTypeEnum.BIZ ? 1 : 0;

        List<Integer> list = new ArrayList<>(10);
        Optional<EpbsOperationResult> option = dys.stream().filter(dy -> {
            String val = dy.getString("authsetvalue");
            if (StringUtils.isNotEmpty(val)) {
                // Example: a selection {X,Y} gives X=1, Y=2 and sum 3. An existing row "X" gives
                // 1. Since 1 & 3 equals that row's sum, the row is contained in the selection, and
                // the selection is rejected as a duplicate.
                int tempsum = Arrays.stream(val.split(",")).skip(skip)
                        .mapToInt(a -> dim2BinaryMap.computeIfAbsent(a,
                                k -> 1 << dim2BinaryMap.size())).sum();
                list.add(tempsum);
                if (tempsum == 0 && sum == 0
                        || tempsum > 0 && sum > 0
                                && ((tempsum & sum) == sum || (tempsum & sum) == tempsum)) {
                    return true;
                }
            }
            return false;
        }).map(e -> new EpbsOperationResult(false,
                ResManager.loadKDString("设置的数据存在重复性，不可录入。", "AuthSetFormPlugin_15",
                    "epm-epbs-formplugin", new Object[0])))
                .findFirst();

        if (option.isPresent()) {
            return option.get();
        }

        // Applies only to selections of three or more details. Example: a selection X, Y, Z gives
        // 1+2+4=7. Existing rows {X,Y}=3 and {Z,W}=4+8=12 add up to 15, and 15 & 7 = 7, so
        // together they cover the selection and it is rejected.
        if (resList.size() > 2) {
            if ((list.stream().mapToInt(e -> e).sum() & sum) == sum) {
                return new EpbsOperationResult(false, ResManager.loadKDString("设置的数据存在循环引用，不可录入。",
                    "AuthSetFormPlugin_17", "epm-epbs-formplugin", new Object[0]));
            }

            String[] keys = dim2BinaryMap.keySet().toArray(new String[0]);
            // A row that shares two or more selected dimensions leaves more than one bit after
            // masking, and that value is not one dimension's bit. Example: the row {X,Y,W} is
            // 1+2+8=11, and 11 & 7 = 3, which no single key holds, so the selection is rejected.
            List<Integer> collect = list.stream().map(e -> e & sum)
                    .filter(e -> e != 0 && !dim2BinaryMap.values().contains(e)).collect(Collectors.toList());

            if (!collect.isEmpty()) {
                return new EpbsOperationResult(false, ResManager.loadKDString(
                        "设置的数据同时存在两个维度组合以上相同的数据，不可录入。", "AuthSetFormPlugin_16",
                        "epm-epbs-formplugin", new Object[0]));
            }
        }

        return new EpbsOperationResult();
    }

}
