/*
 * Static helpers that open the authorization pages' selection dialogs and build their query
 * filters. openAuthSetEntryF7 reads the selected tab's AuthBizBean and the model ID cached by
 * AbstractAuthSetFormPlugin. It then either opens the EPDM catalog tree list or calls OpenF7,
 * which builds the list dialog with a close callback aimed at AuthSetFormPlugin and lets a
 * consumer add type-specific parameters. The opened dialog reads those parameters back through
 * getDimNumsForQF, getAuthType and isDefaultSet. Other helpers turn auth types into bizset query
 * conditions and resolve the app number of a model or tree node.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.epbs.formplugin.treelist.TreeListSelectedF7Helper;

public class AuthSetF7Helper {

    public static String CLOSECALLBACK = "commonAuthDecorator";

    public static final String SELECT_MODEL_CACHE = "selectModelId";

    public static final String AUTHSET_DIM_NUMS = "authsetdimnum";

    public static final String AUTH_TYPE_KEY = "authtype";

    public static final String AUTHSET_SET_VALUES = "authsetvalues";

    public static final String AUTHSET_TAB_TYPE = "authset_tab_type";


    /**
     * A form counts as permission-controlled only when its parent form ID ends in "_authset_inh";
     * only then does the handler receive the custom parameters.
     */
    public static boolean isFormPermControl(IFormView view, Consumer<Map<String, Object>> handler) {
        String parentFormId = view.getFormShowParameter().getParentFormId();
        if (StringUtils.isNotEmpty(parentFormId) && parentFormId.endsWith("_authset_inh")) {
            handler.accept(view.getFormShowParameter().getCustomParams());
            return true;
        }
        return false;
    }

    public static  Long getModelId( IFormView view) {

        // Reads the value AbstractAuthSetFormPlugin.afterCreateNewData stored, so it only finds a
        // model ID on a view that has gone through that step.
        return IDUtils.toLong(view.getPageCache().get(AuthSetF7Helper.SELECT_MODEL_CACHE));
    }

    public static String getAppNum(TreeView treeView, long modelId) {
        String appNum = "";
        // The tree node whose ID is the model ID decides the app. Data "epbs_model" looks up the
        // model's app type, data equal to the EPDM app number gives EPDM, and anything else falls
        // back to EPML.
        TreeNode selectNode = AbstractTreeBuilder.getRootWithCache(treeView).getTreeNode(modelId + "");
        if ("epbs_model".equals(selectNode.getData())) {
            appNum = ModelUtil.getAppType(IDUtils.toLong(selectNode.getId())).getAppNum();
        } else if (AppTypeEnum.EPDM.getAppNum().equals(selectNode.getData())) {
            appNum = AppTypeEnum.EPDM.getAppNum();
        } else {
            appNum = AppTypeEnum.EPML.getAppNum();
        }
        return appNum;
    }

    public static void showBizSetF7(AbstractAuthSetFormPlugin plugin, Collection<String> numbers, Consumer<FormShowParameter> consumer) {
        // The consumer runs before the show type and caption are set, so it cannot override those
        // two. The result comes back to the plugin under the action "authtype_select".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epbs_authtype_select");
        formShowParameter.setCustomParam("appnum", plugin.getAppNum());
        formShowParameter.setCustomParam(AuthSetF7Helper.AUTH_TYPE_KEY, plugin.getAuthType().getType() + "");
        formShowParameter.setCustomParam("numbers", numbers);
        if (consumer != null) {
            consumer.accept(formShowParameter);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("类型设置", "AuthSetFormPlugin_5", "epm-epbs-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "authtype_select"));
        plugin.getView().showForm(formShowParameter);
    }


    public static Set<String> getAppNumsFromAuthSet(AuthTypeEnum ...authTypeEnums){

        // Each auth type adds one condition and the conditions are OR-ed. For example, ADMIN plus
        // DIM matches rows whose type contains ",3," or whose biztype is "0". If no auth type is
        // passed, qf stays null and the query runs without a filter, returning the app numbers of
        // all bizset rows.
        QFilter qf = null;
        if(authTypeEnums != null){
            for(AuthTypeEnum authTypeEnum:authTypeEnums){
                QFilter temp = null;
                if(authTypeEnum == AuthTypeEnum.ADMIN){
                     temp = new QFilter("type", "like", "%,3,%");
                }else if(authTypeEnum == AuthTypeEnum.BIZ){
                    temp= new QFilter("type", "like", "%,2,%");
                }else if(authTypeEnum == AuthTypeEnum.DIM){
                    temp= new QFilter("biztype", "=",  "0");
                }else if(authTypeEnum == AuthTypeEnum.REF_MODEL){
                    temp= new QFilter("biztype", "=",  "2");
                }

                if(qf != null){
                    qf.or(temp);
                }else{
                    qf  = temp;
                }
            }
        }
        // Collected into a set, so an app number found on several rows appears once.
        return QueryServiceHelper.query("epbs_auth_bizset", "appnum",qf!= null? qf.toArray():null).stream().map(e -> e.getString("appnum")).collect(Collectors.toSet());

    }

    public static String getModelAppNum(long modelId){
        // 固定的模型ID，归属数据中台应用
        if (modelId == 2002574111513845493L) {
            return AppTypeEnum.EPDM.getAppNum();
        } else {
            return ModelCacheHelper.getModel(modelId).getSrcAppNum();
        }
    }


    public static void openAuthSetEntryF7(IFormView view, TabManager<TabInfo<AuthBizBean>> tabManager) {
        AuthBizBean bean = tabManager.getSelectedTabInfo().getData();
        Long modelId = getModelId(view);
        // The model's app decides the dialog: an EPDM model gets the catalog tree list, and every
        // other app goes through OpenF7.
        String appNum = getModelAppNum(modelId);
        if (AppTypeEnum.EPDM.getAppNum().equals(appNum)) {
            TreeListF7Context context = new TreeListF7Context("iscx_catalog", "iscx_catalog");
            context.setQueryAllChilds(true);
            context.setOrderby("priority");
            context.addFilter(EpdmDataModelCacheHelper.getIscCategoryCommonQFilter());
            // The consumer passes the model, the auth type and the whole selected tab, serialized
            // to bytes under AUTHSET_SET_VALUES, into the catalog list.
            TreeListSelectedF7Helper.createListShowParameter("epdm_datamodel_catef7", context, input -> {
                ListShowParameter listShowParameter = ((ListShowParameter) input);
                listShowParameter.setMultiSelect(true);
                listShowParameter.setShowTitle(true);
                listShowParameter.setCustomParam("model", modelId);
                listShowParameter.setCustomParam(AuthSetF7Helper.AUTH_TYPE_KEY, bean.getAuthType() + "");
                listShowParameter.setBillFormId(null);
                TabInfo<AuthBizBean> selectedTabInfo = tabManager.getSelectedTabInfo();
                listShowParameter.setCustomParam(AuthSetF7Helper.AUTHSET_SET_VALUES, ObjectSerialUtil.toByteSerialized(selectedTabInfo));
                view.showForm(listShowParameter);
            });
            // Returning here keeps OpenF7 from opening a second dialog for EPDM models.
            return;
        }
        OpenF7(view, bean, k -> {
            AuthTypeEnum authType = AuthTypeEnum.indexof(bean.getAuthType());
            k.setCustomParam(AuthSetF7Helper.AUTHSET_TAB_TYPE, bean.getAuthbiz());
            k.setCustomParam(AuthSetF7Helper.AUTH_TYPE_KEY, bean.getAuthType() + "");
            // For the bizset list, only rows of the model's source app with biztype "1" are shown,
            // and for ADMIN only rows whose type contains ",3,". The model's app numbers are also
            // passed joined by commas.
            if ("epbs_auth_bizset".equals(k.getBillFormId())) {
                QFilter qFilter = new QFilter("appnum", "=", ModelCacheHelper.getModel(modelId).getSrcAppNum());
                qFilter.and("biztype", "=", "1");
                if (bean.getAuthType() == AuthTypeEnum.ADMIN.getType()) {
                    qFilter.and("type", "like", "%,3,%");
                }
                k.setCustomParam("appnums", ModelCacheHelper.getModel(modelId).getAppNums().stream().collect(Collectors.joining(",")));
                k.getListFilterParameter().setFilter(qFilter);
            } else if (authType == AuthTypeEnum.REF_MODEL) {
                k.setCustomParam("model", modelId);
                TabInfo<AuthBizBean> selectedTabInfo = tabManager.getSelectedTabInfo();
                k.setCustomParam(AuthSetF7Helper.AUTHSET_SET_VALUES, ObjectSerialUtil.toByteSerialized(selectedTabInfo));
                k.setMultiSelect(true);
            } else {
                k.setCustomParam("model", modelId);
                String dimnums = null;

                //如果是维度授权要过滤已经选择过的维度
                if (authType == AuthTypeEnum.DIM) {
                    // Dimension numbers are taken from the first tab, not the selected one. Every
                    // detail's dimension number is flattened into one comma-separated string, e.g.
                    // details for dims A and B give "A,B". getDimNumsForQF later splits that
                    // string again.
                    AuthBizBean single = tabManager.getTabs().get(0).getData();
                    if (single != null && single.getDatas() != null) {
                        dimnums = single.getDatas().values()
                                .stream()
                                .flatMap(e -> e.getDetails().stream())
                                .map(e -> e.getDimNumber())
                                .collect(Collectors.joining(","));
                    }
                }
                k.setCustomParam("number", bean.getNumber());
                k.setCustomParam(AuthSetF7Helper.AUTHSET_DIM_NUMS, dimnums);

                // fromSource is forwarded only for the default setting, so isDefaultSet on the
                // opened page sees the same mode.
                if (isDefaultSet(view)) {
                    k.setCustomParam("fromSource", "1");
                }
            }
        });

    }


    /**
     * 获取维度编码条件，主要针对维度授权表单
     */
    public static QFilter getDimNumsForQF(boolean isDefualtSet, long modelId, IFormView formView) {
        // 获取维度编码(本方法是给维度授权适用)
        Long grId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam(AuthSetF7Helper.AUTHSET_TAB_TYPE));
        String customParam = (String) formView.getFormShowParameter().getCustomParam(AuthSetF7Helper.AUTHSET_DIM_NUMS);
        // A missing or empty AUTHSET_DIM_NUMS gives an empty list; otherwise the value is split on
        // commas, e.g. "A,B" gives [A, B].
        Collection<String> dimnums = StringUtils.isEmpty(customParam) ? new ArrayList<>() : Arrays.stream(customParam.split(",")).collect(Collectors.toList());
        // 单维度授权
        if (AuthTypeTabEnum.SINGLE_DIM.getBizId() == grId) {
            // Single-dimension tabs exclude the numbers already used, and return null, meaning no
            // restriction, when there are none. Multi-dimension tabs allow only the passed
            // numbers.
            if (CollectionUtils.isEmpty(dimnums)) {
                return null;
            }
            return new QFilter("number", "not in", dimnums);
        } else if (AuthTypeTabEnum.Multi_DIM.getBizId() == grId) {
            // 多维度授权
            return new QFilter("number", "in", dimnums);
        }
        // For any other tab type, the dimensions come from enabled single-dimension DIM settings
        // of the model's source app, stored either for this model or under model 0, which
        // genSaveData uses for the default setting.
        QFilter qf = new QFilter("authbiz", "=", AuthTypeTabEnum.SINGLE_DIM.getBizId());
        qf.and("appnum", "=", ModelCacheHelper.getModel(modelId).getSrcAppNum());
        qf.and("model", "in", Arrays.asList(0L, modelId));
        qf.and("enable", "=", "1");
        qf.and("authtype", "=", AuthTypeEnum.DIM.getType() + "");
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_auth_set", "id,authbiz_id,model_id,authtype,enable,entryentity.entitynumber,entryentity.dimnumber,entryentity.seq,entryentity.group,entryentity.hasperm", qf.toArray());
        // A model-specific setting replaces the parameter list with this model's dimension
        // numbers. In either mode an empty list then falls back to the model-0 rows, e.g. a model
        // with no rows of its own uses the default dimensions.
        if (!isDefualtSet) {
            dimnums = dys.stream().filter(e -> e.getLong("model_id") == modelId).map(e -> e.getString("entryentity.dimnumber")).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(dimnums)) {
            dimnums = dys.stream().filter(e -> e.getLong("model_id") == 0L).map(e -> e.getString("entryentity.dimnumber")).collect(Collectors.toList());
        }
        return new QFilter("number", "in", dimnums);
    }

    public static AuthTypeEnum getAuthType(IFormView view) {
        // Same precondition as the plugin's getAuthType: the authtype parameter must parse as a
        // byte.
        return AuthTypeEnum.indexof(Byte.parseByte((String) view.getFormShowParameter().getCustomParam(AuthSetF7Helper.AUTH_TYPE_KEY)));
    }

    private static void OpenF7(IFormView view, AuthBizBean bean, Consumer<ListShowParameter> consumer) {
        AuthTypeEnum authType = getAuthType(view);
        // Multi-select is on only for multi-dimension DIM tabs and for BIZ and REF_MODEL;
        // single-dimension and ADMIN selection stay single-select.
        boolean isMultiSelect = false;
        // 如果是多维度授权，支持多选
        if (AuthTypeEnum.DIM == authType && AuthTypeTabEnum.Multi_DIM.getBizId() == bean.getAuthbiz()) {
            isMultiSelect = true;
        } else if (AuthTypeEnum.BIZ == authType || AuthTypeEnum.REF_MODEL == authType) {
            isMultiSelect = true;
        }
        // The callback action is the prefix joined with the op, e.g.
        // "commonAuthDecorator_authTypeSetOp", and it names AuthSetFormPlugin by class name rather
        // than the current plugin instance.
        String op = isDefaultSet(view) ? "authTypeSetdefaultOp" : "authTypeSetOp";
        CloseCallBack closeCallBack = new CloseCallBack(AuthSetFormPlugin.class.getName(), CLOSECALLBACK + "_" + op);
        ListShowParameter listShowParameter = BosListF7Utils.createListShowParameter(bean.getEntityNumber(), isMultiSelect, closeCallBack);
        String pageIdAndCache = InteractivePageUtil.getPageIdAndCache(view.getPageCache(), listShowParameter.getFormId(), true);
        listShowParameter.setPageId(pageIdAndCache);
        // The consumer runs after the page ID is set and before showForm, so the parameters it
        // adds reach the shown dialog.
        consumer.accept(listShowParameter);
        view.showForm(listShowParameter);
    }

    public static boolean isDefaultSet(IFormView view) {
        return "1".equals(view.getFormShowParameter().getCustomParam("fromSource"));
    }

    public static void openEpdmDataModelCategoryPage(IFormView formView, TabManager<TabInfo<AuthBizBean>> tabManager) {
        // Unlike the EPDM branch of openAuthSetEntryF7, this tree uses SimpleDynamicTreeBuilder
        // with the root hidden and no catalog filter or ordering, and it restricts the list to
        // source_app "epdm".
        TreeListF7Context context = new TreeListF7Context("iscx_catalog", "iscx_catalog");
        context.setTreeBuilderClazz(SimpleDynamicTreeBuilder.class.getName());
        context.setQueryAllChilds(true);
        context.addTreeBooleanProp(false, TreePropEnum.TREEVIEW_RootVisible);
        TreeListSelectedF7Helper.createListShowParameter("epdm_datamodel_catef7", context, input -> {
            ListShowParameter listShowParameter = (ListShowParameter) input;
            listShowParameter.setMultiSelect(true);
            listShowParameter.getListFilterParameter().setFilter(new QFilter("source_app", "=", "epdm"));
            listShowParameter.setShowTitle(true);
            listShowParameter.setShowQuickFilter(false);
            formView.showForm(listShowParameter);
        });
    }


}
