/*
 * Lets a user edit the administrators of one model or app-type record, named by the "modelId" and
 * "adminType" custom parameters, and stores them as epbs_model_admin rows. When new data is
 * created, stored rows are loaded into the entry grid. Users then add rows through the user and
 * user-group F7 pickers, delete rows, or pass the creator role on through a modal selector whose
 * result comes back in closedCallBack. Saving checks the current user's admin right and the rows,
 * compares the grid with stored rows keyed by user id and user type, and builds per-app maps of
 * added and removed users for function permissions. It then deletes, inserts and updates rows and
 * syncs the creator in one transaction. Page-cache keys carry the old and new creator from init
 * and transfer to save, and the form's app id switches between single-app and multi-app behaviour
 * in loading, row defaults and merging.
 */
package kd.epm.epbs.formplugin.permission.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.business.permission.admin.ModelAdminPermService;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.CommonConstant;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.enums.ModelAdminTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.TXUtils;

/**
 * 边界管理员指定
 *
 */
public class ModelAdminAssignPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Receives the add, change and remove messages that doSave builds after a save.
     */
    private static final Log log = LogFactory.getLog(ModelAdminAssignPlugin.class);
    /**
     * Grid whose rows carry usertype, user, type (creator or manager) and appnums, a comma-wrapped
     * list of app numbers such as ",cm,epbs,".
     */
    private static final String ENTRYENTITY = "entryentity";

    private static final String ASSIGN_CREATOR_CACHE = "assignCreatorCache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar's item keys (add user, add group, delete, transfer) are dispatched in
        // itemClick.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        BasedataEdit user = (BasedataEdit) this.getControl("baseuser");
        // Both pickers report back through this plugin's beforeF7Select, which sets a close
        // callback named after the property so closedCallBack can tell a user pick from a group
        // pick.
        user.addBeforeF7SelectListener(this);
        BasedataEdit usergroup = (BasedataEdit) this.getControl("baseusergroup");
        usergroup.addBeforeF7SelectListener(this);
        // The save button goes through click and doSave rather than a form operation.
        this.addClickListeners(new String[]{"save"});
    }

    /**
     * 获取边界管理员类型
     */
    public BizAdminTypeEnum getAdminType() {
        // Reads the "adminType" custom parameter of the open form; the overload below lets
        // preOpenForm read it from the event's parameter instead.
        return getAdminType(getView().getFormShowParameter());
    }

    public BizAdminTypeEnum getAdminType(FormShowParameter e) {
        return BizAdminTypeEnum.getByType((String) e.getCustomParam("adminType"));
    }

    /**
     * 获取当前模块的域app
     */
    public Collection<String> getAppNums() {
        // For a model admin, the result is the model's apps, plus RPT and EPDM when the model's
        // source app is CM and EPDM is in the deployed-app cache, then EPBS. For example, apps
        // [cm] with source CM and EPDM deployed give [cm, rpt, epdm, epbs]. Other admin types get
        // the one app that the app cache maps to the model id. Duplicates are not removed.
        List<String> appNums = new ArrayList<>(2);

        if (getAdminType() == BizAdminTypeEnum.EPBS_MODEL) {
            BaseModelBean model = ModelCacheHelper.getModel(getModelId());
            appNums.addAll(model.getAppNums());

            // 来源应用为CM且已部署EPDM时，追加RPT、EPDM
            if (AppTypeEnum.CM.getAppNum().equals(model.getSrcAppNum()) && AppUtils.getAppNumsCache().contains(AppTypeEnum.EPDM.getAppNum())) {
                appNums.add(AppTypeEnum.RPT.getAppNum());
                appNums.add(AppTypeEnum.EPDM.getAppNum());
            }

            // 追加 "公共（EPBS）"权限
            appNums.add(AppTypeEnum.EPBS.getAppNum());
        } else {
            appNums.add(AppUtils.getAppCache().getApp().get(getModelId()));
        }
        return appNums;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the app combo and the grid once the empty data model exists.
        init();

    }

    /**
     * 打开事件
     *
     * @param e 事件对象
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Cancels the opening with the deleted-record message when the admin type's form has no
        // record with the passed id. D.l converts the raw parameter to a long before the lookup.
        if (!QueryServiceHelper.exists(getAdminType(e.getFormShowParameter()).getFormId(),
                Long.valueOf(D.l(e.getFormShowParameter().getCustomParam("modelId"))))) {
            e.setCancel(true);
            e.setCancelMessage(CommonConstant.getDelMessage());
        }
    }

    /**
     * 初始化
     *
     */
    private void init() {
        MulComboEdit mulComboEdit = getControl("appnums");

        // Each app number becomes a combo item labelled with its localized description;
        // getEnumByAppnum must know every number getAppNums returns.
        List<ComboItem> collect = getAppNums().stream()
                .map(a -> new ComboItem(AppTypeEnum.getEnumByAppnum(a).getDescWithLocale(), a))
                .collect(Collectors.toList());

        mulComboEdit.setComboItems(collect);
        // 单个应用不可操作
        boolean enable = collect.size() != 1;

        // The app column is shown only when the form runs under the EPBS app, which is exactly the
        // multi-app mode of isSingleAppAssign.
        getView().setVisible(AppTypeEnum.EPBS.getAppNum().equals(getView().getFormShowParameter().getAppId()), "appnums");

        // 应用类型的管理员隐藏应用类型、管理员类型和转交
        BizAdminTypeEnum adminType = getAdminType();
        if (adminType == BizAdminTypeEnum.EPBS_APPTYPE) {
            // App-type admins never see the app column, the admin type column or the transfer
            // button, whatever the line above set.
            getView().setVisible(false, "appnums", "type", "transfer");
        }

        // Loads only this app's rows in single-app model mode (see loadHistoryData), so rows for
        // other apps never reach the grid and cannot be edited here.
        DynamicObject[] dys = loadHistoryData(false);

        if (dys.length > 0) {
            // batchCreateNewEntryRow returns the new row indexes; they are also used to index dys,
            // which needs the grid to start empty so the indexes run 0..n-1.
            for (int i : getModel().batchCreateNewEntryRow(ENTRYENTITY, dys.length)) {
                getModel().setValue("usertype", dys[i].get("usertype"), i);
                getModel().setValue("user", dys[i].get("user"), i);
                getModel().setValue("type", dys[i].get("type"), i);
                // The stored creator's name and id go into the page cache so getChangeModelCreator
                // can later tell whether a transfer picked someone else.
                if (ModelAdminTypeEnum.CREATOR.getType().equals(dys[i].getString("type"))) {
                    // 缓存创建人名称 方便比对
                    getPageCache().put("assignCreatorCacheoldname", (String) dys[i].getString("user.name"));
                    getPageCache().put("assignCreatorCacheoldid", dys[i].getString("user.id"));
                }

                getModel().setValue("appnums", dys[i].get("appnums"), i);
                getView().setEnable(enable, i, "appnums");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "addbaseusergroup":
            case "addbaseuser":
                // Strips "add" from the item key to reach the multi-select field ("addbaseuser" to
                // "baseuser") and clicks it to open its picker.
                MulBasedataEdit user = (MulBasedataEdit) this.getControl(key.replace("add", ""));
                user.click();
                break;
            case "delentry":
                deleteEntryRow();
                break;
            case "transfer":
                // 转交管理员
                showUserSelect();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String buttonkey = ((Control) evt.getSource()).getKey();
        if ("save".equals(buttonkey)) {
            // Only the save button is handled; doSave does its own validation, diff and closing.
            doSave();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change marks the page dirty so beforeClosed asks before discarding edits.
        this.getModel().setDataChanged(true);
    }

    /**
     * 验证边界管理员
     *
     */
    private boolean validateAdmin() {
        // Super users skip every check; anyone else must be an admin of this admin type and id.
        if (!PermissionServiceHelper.isSuperUser(RequestContext.getOrCreate().getCurrUserId())) {
            // 校验有无管理任权限
            QFilter qFilter = new QFilter("admintype", "=", getAdminType().getValue()).and("model", "=", getModelId());
            // Asks the admin-permission service for model ids matching this admin type and id, and
            // passes when the current id is among them.
            Set<Long> modelIds = ModelAdminPermService.getInstance().queryModelAdmin(qFilter, "model");
            if (!modelIds.contains(getModelId())) {
                // App-type admins get a second chance: they pass when the app mapped to this id is
                // in the set returned by BizAdminHelper.getAppAdminPerm.
                if (getAdminType() == BizAdminTypeEnum.EPBS_APPTYPE
                        && BizAdminHelper.getAppAdminPerm().contains(AppUtils.getAppCache().getApp().get(getModelId()))) {
                    // 应用类型特殊处理
                    return true;
                }
                // p1 and p2 fill the two placeholders of the refusal message in that order.
                Pair<String, String> pair = ModelAdminAssignHelper.getName2FormIdName(getAdminType().getFormId(), getModelId());
                getView().showTipNotification(ResManager.loadResFormat("当前用户非“%1$s”的管理员，不允许指定该“%2$s”的管理员。",
                        "ModelAdminAssignPlugin_1", "epm-epbs-formplugin", pair.p1, pair.p2));

                return false;
            }
        }

        return true;
    }

    /**
     * Runs the admin check first, then scans the rows in order and stops at the first problem with
     * a tip naming its 1-based row.
     */
    private boolean check() {
        if (!validateAdmin()) {
            return false;
        }

        // 校验重复
        DynamicObjectCollection dys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        Set<Long> users = new HashSet<>(16);
        for (int i = 0; i < dys.size(); i++) {
            // Duplicates are found on user_id alone, ignoring usertype. If rows 1 and 3 hold the
            // same id, the message names row 3.
            if (!users.add(((DynamicObject) dys.get(i)).getLong("user_id"))) {
                getView().showTipNotification(String
                        .format(ResManager.loadKDString("第%s行用户信息重复。", "ModelAdminAssignPlugin_2",
                                "epm-epbs-formplugin", new Object[0]), i + 1));
                return false;
            }

            // A row whose appnums is empty fails, since every stored row must grant at least one
            // app.
            if (StringUtils.isEmpty(((DynamicObject) dys.get(i)).getString("appnums"))) {
                getView().showTipNotification(String
                        .format(ResManager.loadKDString("第%s行应用类型不能为空。", "ModelAdminAssignPlugin_3",
                                "epm-epbs-formplugin", new Object[0]), i + 1));
                return false;
            }
        }

        return true;
    }

    private void doSave() {
        // 校验
        if (check()) {
            DynamicObjectCollection dys = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(ENTRYENTITY);
            // 旧数据
            DynamicObject[] load = loadHistoryData(true);
            // Keys are "userId&usertype"; Collectors.toMap throws if two stored rows share a key.
            Map<String, DynamicObject> olds = Arrays.stream(load).collect(Collectors.toMap(k -> getKey(k), v -> v));

            // 新增
            List<DynamicObject> newList = new ArrayList<>(16);
            // 修改
            List<DynamicObject> updateList = new ArrayList<>(16);

            // 新增的
            Map<String, Map<String, List<Long>>> addApp2User = new HashMap<>(16);
            // 删除的
            Map<String, Map<String, List<Long>>> delApp2User = new HashMap<>(16);

            // msgList collects grants, msgList2 app changes and msgList3 removals; they feed the
            // log and decide whether an operation log is written.
            List<String> msgList = new ArrayList<>(16);
            List<String> msgList2 = new ArrayList<>(16);
            List<String> msgList3 = new ArrayList<>(16);

            Pair<String, String> pair = ModelAdminAssignHelper.getName2FormIdName(getAdminType().getFormId(), getModelId());
            // 是单应用指定 还是多应用指定
            boolean isSingleAppAssign = isSingleAppAssign();

            Iterator<DynamicObject> it = dys.iterator();
            while (it.hasNext()) {
                DynamicObject dy = it.next();
                // Removing the match from olds means that after the loop olds holds only stored
                // rows with no grid row, which are the deletion candidates.
                DynamicObject oldDy = olds.remove(getKey(dy));
                // A row without a user still saves, with an empty name in the messages.
                String username = dy.getDynamicObject("user") == null ? "" : dy.getDynamicObject("user").getString("name");
                // 新增
                if (oldDy == null) {
                    // A row with no stored match becomes a new record that copies the grid row and
                    // stamps creator, modifier and both times with the current user and now.
                    DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("epbs_model_admin");
                    newDy.set("model", getModelId());
                    newDy.set("user", dy.get("user"));
                    newDy.set("usertype", dy.get("usertype"));
                    newDy.set("type", dy.get("type"));
                    newDy.set("appnums", dy.get("appnums"));
                    newDy.set("admintype", getAdminType().getValue());

                    newDy.set("creator", RequestContext.get().getCurrUserId());
                    newDy.set("createtime", TimeServiceHelper.now());
                    newDy.set("modifier", RequestContext.get().getCurrUserId());
                    newDy.set("modifytime", TimeServiceHelper.now());

                    newList.add(newDy);

                    msgList.add(ResManager.loadResFormat("“%1$s”的名称为“%2$s” 授权应用“%3$s”管理员用户“%4$s” 成功。",
                            "ModelAdminAssignPlugin_4", "epm-epbs-formplugin", pair.p2, pair.p1, dy.getString("appnums"), username));

                    // 数据权限
                    mergeCollect(
                            Arrays.stream(dy.getString("appnums").split(",")).filter(a -> StringUtils.isNotEmpty(a)).collect(Collectors.toSet()),
                            Collections.emptyList(),
                            addApp2User,
                            newDy);
                } else {
                    // 应用不一致
                    if (!StringUtils.equals(oldDy.getString("appnums"), dy.getString("appnums"))) {
                        if (isSingleAppAssign) {

                            // When the stored text already contains the row's text, the row is
                            // skipped with continue, so a type change on it is not saved either.
                            if (oldDy.getString("appnums").contains(dy.getString("appnums"))) {
                                continue;
                            }

                            // 单应用指定时 与原有应用累加 不与数据库原有数据严格对比
                            String appnums = dy.getString("appnums");
                            oldDy.set("type", dy.get("type"));
                            // Joins the row's list without its trailing comma onto the stored
                            // list: ",cm,epbs," and ",epdm," give ",cm,epbs,epdm,". This relies on
                            // both values being comma-wrapped.
                            oldDy.set("appnums", appnums.substring(0, appnums.length() - 1) + oldDy.getString("appnums"));

                            updateList.add(oldDy);

                            msgList.add(ResManager.loadResFormat("“%1$s”的名称为“%2$s” 授权应用“%3$s”管理员用户“%4$s” 成功。",
                                    "ModelAdminAssignPlugin_4", "epm-epbs-formplugin", pair.p2, pair.p1, dy.getString("appnums"), username));

                            // 数据权限
                            mergeCollect(
                                    Arrays.stream(dy.getString("appnums").split(",")).filter(a -> StringUtils.isNotEmpty(a)).collect(Collectors.toSet()),
                                    Collections.emptyList(),
                                    addApp2User,
                                    dy);

                        } else {
                            // 多应用指定 相当于覆盖操作
                            Set<String> appnums = Arrays.stream(dy.getString("appnums").split(",")).filter(a -> StringUtils.isNotEmpty(a)).collect(Collectors.toSet());
                            Set<String> oldAppnums = Arrays.stream(oldDy.getString("appnums").split(",")).filter(a -> StringUtils.isNotEmpty(a)).collect(Collectors.toSet());
                            // The old set and text are taken before the stored row is overwritten
                            // just below, so the add/remove difference and the message still see
                            // the previous apps.
                            String oldAppnumsText = oldDy.getString("appnums");


                            oldDy.set("appnums", dy.get("appnums"));
                            oldDy.set("type", dy.get("type"));
                            oldDy.set("modifier", RequestContext.get().getCurrUserId());
                            oldDy.set("modifytime", TimeServiceHelper.now());
                            updateList.add(oldDy);
                            // 数据权限
                            mergeCollect(
                                    appnums,
                                    oldAppnums,
                                    addApp2User,
                                    oldDy);

                            mergeCollect(
                                    oldAppnums,
                                    appnums,
                                    delApp2User,
                                    oldDy);

                            msgList2.add(ResManager.loadResFormat("“%1$s”的名称为“%2$s”的管理员用户“%3$s”授权应用由“%4$s”变更为“%5$s”。",
                                    "ModelAdminAssignPlugin_5", "epm-epbs-formplugin", pair.p2, pair.p1, username, oldAppnumsText, dy.getString("appnums")));
                        }
                    } else if (!StringUtils.equals(oldDy.getString("type"), dy.getString("type"))) {
                        // 修改管理员类型
                        oldDy.set("type", dy.get("type"));
                        oldDy.set("modifier", RequestContext.get().getCurrUserId());
                        oldDy.set("modifytime", TimeServiceHelper.now());
                        updateList.add(oldDy);
                    }
                }
            }

            // Starts the set of touched apps with the added ones; the removed ones join it after
            // the leftovers are processed.
            Set<String> apps = new HashSet<>(addApp2User.keySet());
            // 单应用指定时 只移除当前模块来源应用的权限
            if (isSingleAppAssign) {
                // 找到当前模块
                String srcAppNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum();
                // Wrapping in commas matches whole numbers only: ",cm," is not found in
                // ",cmx,epbs,".
                String srcAppNum2 = "," + srcAppNum + ",";

                Iterator<Map.Entry<String, DynamicObject>> iterator = olds.entrySet().iterator();
                while (iterator.hasNext()) {
                    DynamicObject dy = iterator.next().getValue();
                    String appnums = dy.getString("appnums");
                    // 过滤
                    if (!appnums.contains(srcAppNum2)) {
                        // A leftover row without the source app belongs to other apps and is
                        // dropped from olds, so it is neither deleted nor has any permission
                        // removed.
                        iterator.remove();
                    } else if (!dy.getString("appnums").equals(srcAppNum2)) {
                        // 不完全相等则认为是已经指定了其他应用的权限
                        dy.set("appnums", dy.getString("appnums").replace(srcAppNum2, ","));
                        dy.set("modifier", RequestContext.get().getCurrUserId());
                        dy.set("modifytime", TimeServiceHelper.now());

                        updateList.add(dy);

                        // Only the source app is recorded as removed for such a partly kept row.
                        delApp2User.computeIfAbsent(srcAppNum, k -> new HashMap<>(16))
                                .computeIfAbsent(dy.getString("usertype"), k -> new ArrayList<>(10))
                                .add(dy.getLong("user_id"));
                        msgList2.add(ResManager.loadResFormat("“%1$s”的名称为“%2$s”的管理员用户“%3$s”授权应用由“%4$s”变更为“%5$s”。",
                                "ModelAdminAssignPlugin_5", "epm-epbs-formplugin", pair.p2, pair.p1,
                                dy.get("user") == null ? "" : dy.getDynamicObject("user").getString("name"), appnums, dy.getString("appnums")));
                        // Removed from olds so the row is saved as an update and not deleted in
                        // the transaction.
                        iterator.remove();
                    }
                }
            }

            // Every row still in olds is deleted, so all of its apps go into the removal map.
            olds.values().forEach(dy -> {
                Set<String> appnums = Arrays.stream(dy.getString("appnums").split(",")).filter(a -> StringUtils.isNotEmpty(a)).collect(Collectors.toSet());

                // 数据权限
                mergeCollect(
                        appnums,
                        Collections.emptyList(),
                        delApp2User,
                        dy);

                // The removal message is written only when the row still has a user.
                if (dy.get("user") != null) {
                    msgList3.add(ResManager.loadResFormat("“%1$s”的名称为“%2$s”的管理员用户“%3$s”授权应用“%4$s”被移除。",
                            "ModelAdminAssignPlugin_6", "epm-epbs-formplugin", pair.p2, pair.p1,
                            dy.getDynamicObject("user").getString("name"), dy.getString("appnums")));
                }

            });

            apps.addAll(delApp2User.keySet());
            // Sends both maps, the union of touched apps and the admin type to the
            // function-permission helper before the records themselves are written.
            EpbsFuncPermHelper.assignModelAdminPerm(getModelId(), addApp2User, delApp2User, apps, getAdminType());

            // Deletion, insertion, update and the creator sync run inside one TXUtils.required
            // block, in that order.
            TXUtils.required(tx -> {
                // 删除
                if (!olds.isEmpty()) {
                    // Deletes by primary id the stored rows that no grid row matched.
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("epbs_model_admin"),
                            olds.values().stream().map(a -> a.getLong("id")).toArray(Long[]::new));
                }

                // 新增
                if (!newList.isEmpty()) {
                    SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
                }

                // 修改
                if (!updateList.isEmpty()) {
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                }

                // 创建人 转交流程
                saveModelCreator();

            });

            log.info(OperationTypeEnum.ADD.name() + "");
            msgList.forEach(e -> log.info(OperationTypeEnum.ADD.getNameString() + ":" + e));
            msgList2.forEach(e -> log.info(OperationTypeEnum.UPDATE.getNameString() + ":" + e));
            msgList3.forEach(e -> log.info(OperationTypeEnum.DELETE.getNameString() + ":" + e));

            // Logs the creator change using the old and new names cached by init and
            // transferAdminPerm.
            if (getChangeModelCreator() > 0) {
                log.info(String.format("change:“%1$s”的名称为【%2$s】的管理员创建人用户【%3$s】变更用户为【%4$s】", pair.p2, pair.p1, getPageCache().get("assignCreatorCacheoldname"), getPageCache().get("assignCreatorCachenewname")));
            }

            // The operation log and the result for the parent view are produced only when
            // something was granted, changed, removed or transferred.
            if (!msgList.isEmpty() || !msgList2.isEmpty() || !msgList3.isEmpty() || getChangeModelCreator() > 0) {
                OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(), getView().getEntityId(), OperationTypeEnum.SAVE, OperationMsgUtil
                        .getSucStatus());
                getView().returnDataToParent(new EpbsOperationResult());
            }

            // Clears the dirty flag first so the close below does not trigger the unsaved-changes
            // prompt in beforeClosed.
            this.getModel().setDataChanged(false);
            getView().close();
        }
    }

    /**
     * Returns the id picked by a transfer when it differs from the creator id cached by init, else
     * 0. Old "100" and new "205" give 205, new "100" gives 0, and no transfer gives 0. If init
     * loaded no creator row, any transferred id counts.
     */
    private long getChangeModelCreator() {
        String userIdStr = getPageCache().get("assignCreatorCachenewid");
        return StringUtils.isNotEmpty(userIdStr) &&
                !userIdStr.equals(getPageCache().get("assignCreatorCacheoldid")) ? Long.parseLong(userIdStr) : 0L;
    }

    /**
     * 同步创建人
     */
    public void saveModelCreator() {

        // 由原来创建人换成别人
        long userId = getChangeModelCreator();

        // Zero means no creator change, so nothing is loaded or saved.
        if (userId > 0) {
            BizAdminTypeEnum adminType = getAdminType();

            // Loads the record of the admin type's own form by this id and points its creator at
            // the new user.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(getModelId(), adminType.getFormId());
            dy.set("creator", userId);

            // App-type records only get their creator changed; the modifier fields are left as
            // they were.
            if (adminType != BizAdminTypeEnum.EPBS_APPTYPE) {
                dy.set("modifier", RequestContext.getOrCreate().getCurrUserId());
                dy.set("modifytime", TimeServiceHelper.now());
            }

            SaveServiceHelper.save(new DynamicObject[]{dy});

            // 同步来源应用的模型
            if (adminType == BizAdminTypeEnum.EPBS_MODEL) {
                // For a model admin, reads the model form configured for the model's source app so
                // the same creator can be written there.
                String tarModelEntityNumber = ConfigurationContext.INSTANCE.loadProp(dy.getString("srcappnum"), AppConfigPropEnum.MODEL_FORM);

                if (StringUtils.isNotEmpty(tarModelEntityNumber)) {
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(tarModelEntityNumber);
                    // 与本模型同表时无需再同步
                    if (!"t_epbs_model".equalsIgnoreCase(dataEntityType.getAlias())) {
                        // Uses TXUtils.requiresNew with its own name instead of the block of the
                        // surrounding doSave transaction.
                        TXUtils.requiresNew("epbs&transuserselect", tx -> {
                            if (!AppTypeEnum.EPBS.getAppNum().equals(dy.getString("srcappnum"))) {
                                // The source app's model record is loaded by the same id as this
                                // model.
                                DynamicObject tarDy = BusinessDataServiceHelper.loadSingle(getModelId(), tarModelEntityNumber);
                                tarDy.set("creator", userId);

                                tarDy.set("modifier", RequestContext.getOrCreate().getCurrUserId());
                                tarDy.set("modifytime", TimeServiceHelper.now());
                                SaveServiceHelper.save(new DynamicObject[]{tarDy});
                            }
                        });
                    }
                }
            }

        }
    }

    /**
     * Takes what CollectionUtils.removeAll yields for src and tar (doSave uses it as src without
     * tar) and appends dy's user_id under each such app and dy's usertype. With src {a,b}, tar
     * {b}, usertype bos_user and id 7, the map gains a -> bos_user -> [7].
     */
    public void mergeCollect(Collection<String> src, Collection<String> tar, Map<String, Map<String, List<Long>>> app2User, DynamicObject dy) {
        CollectionUtils.removeAll(src, tar)
                .forEach(a -> app2User.computeIfAbsent(a, k -> new HashMap<>(16))
                        .computeIfAbsent(dy.getString("usertype"), k -> new ArrayList<>(10))
                        .add(dy.getLong("user_id")));
    }

    private void showUserSelect() {
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        // Transfer needs exactly one selected row that is a user (not a group) and not a manager,
        // which leaves the creator row.
        if (rows.length > 0) {
            DynamicObject entry = getModel().getEntryRowEntity(ENTRYENTITY, rows[0]);
            DynamicObject user = entry.getDynamicObject("user");
            if (rows.length > 1 || !"bos_user".equalsIgnoreCase(entry.getString("usertype"))
                    || ModelAdminTypeEnum.MANAGER.getType().equals(entry.getString("type"))) {
                getView().showTipNotification(ResManager.loadKDString("只有创建人的权限可被转交。",
                        "ModelAdminAssignPlugin_7", "epm-epbs-formplugin", new Object[0]));

                return;
            }

            Map<String, Object> openParameter = new HashMap<>();

            // Candidate new creators are the manager rows' user ids joined by commas and passed to
            // the selector as "ids".
            String managerids = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY).stream()
                    .filter(e -> ModelAdminTypeEnum.MANAGER.getType().equals(e.getString("type")))
                    .map(e -> e.getString("user_id"))
                    .collect(Collectors.joining(","));

            openParameter.put("formId", "epbs_transferselect");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCaption(ResManager.loadKDString("操作确认", "ModelAdminAssignPlugin_8", "epm-epbs-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("ids", managerids);
            showParameter.setCustomParam("adminType", getAdminType().getValue());
            // The current creator is passed as a Base64 string, or empty when the row has no user.
            showParameter.setCustomParam("creator", user == null ? "" : SerializationUtils.serializeToBase64(user));
            showParameter.setCustomParam("modelId", getView().getFormShowParameter().getCustomParam("modelId"));
            // The "transfer" action id makes closedCallBack hand the chosen id to
            // transferAdminPerm.
            CloseCallBack closeCallBack = new CloseCallBack(this, "transfer");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择用户", "ModelAdminAssignPlugin_9", "epm-epbs-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Guards any Save operation with the same admin check that doSave uses, cancelling it on
        // failure.
        if (args.getSource() instanceof Save) {
            if (!validateAdmin()) {
                args.setCancel(true);
            }
        }
    }

    private void deleteEntryRow() {
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows.length > 0) {
            // A selected creator user row stops the whole deletion, so no row is removed; group
            // rows are never blocked.
            for (int row : rows) {
                DynamicObject entry = getModel().getEntryRowEntity(ENTRYENTITY, row);
                if (entry != null) {
                    String type = entry.getString("usertype");
                    if ("bos_user".equalsIgnoreCase(type)) {
                        if (ModelAdminTypeEnum.CREATOR.getType().equals(entry.getString("type"))) {
                            getView().showTipNotification(ResManager.loadKDString("用户是创建人，无法删除。",
                                    "ModelAdminAssignPlugin_10", "epm-epbs-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
            }

            // All selected rows are deleted in one call only after every row passed the check.
            getModel().deleteEntryRows(ENTRYENTITY, rows);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "ModelAdminAssignPlugin_11", "epm-epbs-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        // A closed picker or selector with no return data changes nothing.
        if (returnData == null) {
            return;
        }

        // The action ids are the property names set in beforeF7Select, which choose the user type,
        // plus "transfer" from showUserSelect.
        switch (actionId) {
            case "baseuser":
                setData2Entry((ListSelectedRowCollection) returnData, "bos_user");
                break;
            case "baseusergroup":
                setData2Entry((ListSelectedRowCollection) returnData, "bos_usergroup");
                break;
            case "transfer":
                transferAdminPerm((Long) returnData);
                break;
            default:
                break;
        }

    }

    /**
     * 转交创建人
     */
    public void transferAdminPerm(Long userId) {
        // Makes the row whose user id equals userId the creator and every other row a manager, so
        // the grid holds only one creator. The new creator's name and id are cached for doSave.
        int size = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY).size();

        IntStream.range(0, size).forEach(rowIndex -> {
            DynamicObject dy = (DynamicObject) getModel().getValue("user", rowIndex);

            // Comparing the Long with the primitive from getLong unboxes it, so the ids are
            // compared by value.
            if (userId == dy.getLong("id")) {
                getModel().setValue("type", ModelAdminTypeEnum.CREATOR.getType(), rowIndex);
                getPageCache().put("assignCreatorCachenewname", dy.getString("name"));
                getPageCache().put("assignCreatorCachenewid", userId + "");

            } else {
                getModel().setValue("type", ModelAdminTypeEnum.MANAGER.getType(), rowIndex);
            }
        });

    }

    /**
     * 授权管理员到指定行上
     */
    private void setData2Entry(ListSelectedRowCollection rows, String baseType) {
        // Builds the comma-wrapped app list given to each new row. A model in single-app mode with
        // source cm gives ",cm,epbs,". In multi-app mode apps [cm,rpt] give ",cm,rpt,epbs,". Other
        // admin types join getAppNums, e.g. ",x,".
        String src = null;

        BizAdminTypeEnum adminType = getAdminType();

        if (adminType == BizAdminTypeEnum.EPBS_MODEL) {
            BaseModelBean model = ModelCacheHelper.getModel(getModelId());

            src = isSingleAppAssign() ?
                    "," + model.getSrcAppNum() + ",epbs," :
                    model
                            .getAppNums()
                            .stream()
                            .collect(Collectors.joining(",", ",", ",epbs,"));

        } else {
            src = getAppNums().stream().collect(Collectors.joining(",", ",", ","));
        }

        // Each picked record becomes a new manager row of the given user type; the creator role
        // only comes from a transfer.
        for (ListSelectedRow p : rows) {
            int rowIndex = getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("usertype", baseType, rowIndex);
            getModel().setValue("type", ModelAdminTypeEnum.MANAGER.getType(), rowIndex);
            getModel().setValue("user", p.getPrimaryKeyValue(), rowIndex);
            // 应用类型
            getModel().setValue("appnums", src, rowIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Naming the callback after the property ("baseuser" or "baseusergroup") is what lets
        // closedCallBack choose bos_user or bos_usergroup.
        CloseCallBack closeCallBack = new CloseCallBack(this, evt.getProperty().getName());
        evt.getFormShowParameter().setCloseCallBack(closeCallBack);
        evt.getFormShowParameter().setHasRight(true);
        beforeF7Select_adduser(evt);
    }

    /**
     * 排除已选中和当前用户
     */
    protected void beforeF7Select_adduser(BeforeF7SelectEvent evt) {
        // Excludes every id already in the grid plus the current user's id, so a pick cannot
        // repeat a row or add the current user.
        List<Long> userId = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY).stream()
                .map(e -> e.getLong("user_id"))
                .collect(Collectors.toList());
        userId.add(RequestContext.getOrCreate().getCurrUserId());
        evt.getCustomQFilters().add(new QFilter("id", "not in", userId));
    }

    /**
     * 查询历史的数据
     * 默认查询当前指定应用自己的权限数据 防止数据串
     * 全量获取（isAll） 用于保存时的对比更新
     */
    private DynamicObject[] loadHistoryData(boolean isAll) {

        // Rows are always limited to this id and admin type.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        BizAdminTypeEnum bizType = getAdminType();

        qFilter.and("admintype", "=", bizType.getValue());

        // Only the display load (isAll false) in single-app model mode adds the source-app filter.
        // With source cm, the like pattern "%,cm,%" matches ",cm,epbs," but not ",cmx,".
        if (!isAll && isSingleAppAssign() && bizType == BizAdminTypeEnum.EPBS_MODEL) {
            // 根据当前模块的来源应用来查询
            String s = ModelCacheHelper.getModel(getModelId()).getSrcAppNum();
            qFilter.and("appnums", "like", "%," + s + ",%");
        }

        return BusinessDataServiceHelper.load("epbs_model_admin", "id,name,model,user,usertype,appnums,type,creator,modifier,modifytime",
                qFilter.toArray());
    }

    /**
     * 判断是否是单应用指定 还是多应用指定
     */
    public boolean isSingleAppAssign() {
        // True whenever the opening app id is anything other than EPBS.
        return AppTypeEnum.EPBS != AppTypeEnum.getEnumByAppnum(getView().getFormShowParameter().getAppId());
    }

    private String getKey(DynamicObject dy) {
        // Key form is "userId&usertype", e.g. "205&bos_user", so a user and a user group with the
        // same id stay distinct.
        return dy.getLong("user_id") + "&" + dy.getString("usertype");
    }

    /**
     * 获取指定管理员的实体模型id
     */
    public Long getModelId() {
        // The cast needs the "modelId" parameter to hold a Long.
        return (Long) getView().getFormShowParameter().getCustomParam("modelId");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When unsaved changes exist, the close is cancelled and a confirm dialog with
        // back-to-edit and exit labels is shown; its answer arrives in confirmCallBack.
        if (this.getModel().getDataChanged()) {
            Map<Integer, String> btnNames = new HashMap<>(2);
            btnNames.put(2, OperationTypeEnum.BACK_EDIT.getNameString());
            btnNames.put(6, OperationTypeEnum.EXIT.getNameString());
            getView().showConfirm(
                    ResManager.loadKDString(
                            "检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                            "ModelAdminAssignPlugin_12",
                            "epm-epbs-formplugin",
                            new Object[0]),
                    "",
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener("click_confirm", this), btnNames);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes on this dialog clears the flag and closes, so the repeated beforeClosed
        // passes; any other answer keeps the form and its edits.
        if ("click_confirm".equals(confirmId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().getModel().setDataChanged(false);
            this.getView().close();
        }
    }
}
