package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthTypeBizBean;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * Authorization sets. A business set (epbs_auth_bizset) is something an app lets roles be given rights on:
 * its dimensions (biztype "0"), business records ("1") or referenced models ("2"), with the kinds of
 * authorization it serves (type codes ",1,2,3,4,"). An authorization set (epbs_auth_set) is one business set
 * set up for a model (model 0: the app's default) and a kind of authorization: its rows (entries with a
 * group id, in order) name what a role's assignments go by.
 */
public class AuthSetUtils {
    /** The form that edits the authorization sets of the models (a tree of models and each model's sets). */
    public static final String AUTHSET_FORM = "epbs_authset";

    /**
     * The authorization sets of a kind for an app: mode 0 the app's default sets (model 0), 1 the model's
     * own, 2 what a data role of the model goes by (the model's own, else the default). The extra filter, if
     * any, narrows them. Only sets in use, in the order of their business sets.
     */
    public static List<AuthBizBean> queryAuthSets(AuthTypeEnum authType, Long modelId, String appNum, int mode, QFilter extra) {
        long model = mode == 0 || modelId == null ? 0L : modelId;
        List<AuthBizBean> beans = load(authType, model, appNum, extra);
        if (mode == 2 && beans.isEmpty() && model != 0L) {
            beans = load(authType, 0L, appNum, extra);
        }
        return beans;
    }

    private static List<AuthBizBean> load(AuthTypeEnum authType, long modelId, String appNum, QFilter extra) {
        QFilter filter = new QFilter("model", "=", modelId).and("appnum", "=", appNum)
                .and("authtype", "=", String.valueOf(authType.getType())).and("enable", "=", true);
        if (extra != null) {
            filter.and(extra);
        }
        List<DynamicObject> sets = new ArrayList<>();
        for (DynamicObject set : BusinessDataServiceHelper.load("epbs_auth_set", "", filter.toArray())) {
            if (set.getDynamicObject("authbiz") != null) {
                sets.add(set);
            }
        }
        sets.sort(Comparator.comparingInt(s -> s.getDynamicObject("authbiz").getInt("dseq")));
        String dimEntity = dimEntityNumber(appNum);
        List<AuthBizBean> beans = new ArrayList<>();
        for (DynamicObject set : sets) {
            DynamicObject bizset = set.getDynamicObject("authbiz");
            AuthTypeTabEnum tab = AuthTypeTabEnum.indexofBizAuthId(bizset.getLong("id"));
            AuthBizBean bean = new AuthBizBean(bizset.getString("number"), bizset.getString("name"), entityOf(bizset, tab, dimEntity),
                    authType.getType(), bizset.getLong("id"), bizset.getString("type"));
            for (DynamicObject row : set.getDynamicObjectCollection("entryentity")) {
                bean.addData(row.getLong("group"), new AuthSetDetailBean(row.getLong("group"), row.getString("entitynumber"),
                        row.getString("dimnumber"), row.getString("name")), row.getBoolean("hasperm"));
            }
            beans.add(bean);
        }
        return beans;
    }

    /** The entity of the app's dimensions: that of its business set of dimensions (biztype "0"). */
    private static String dimEntityNumber(String appNum) {
        DynamicObject dim = QueryServiceHelper.queryOne("epbs_auth_bizset", "entitynumber",
                new QFilter("appnum", "=", appNum).and("biztype", "=", "0").toArray());
        return dim == null ? "epbs_dimension" : dim.getString("entitynumber");
    }

    /** The entity the rows of a tab pick from: dimensions for the dimension tabs and sets bound to dimensions (",4,"), the business sets for the admin-business tab, else the set's own. */
    private static String entityOf(DynamicObject bizset, AuthTypeTabEnum tab, String dimEntityNumber) {
        if (tab == AuthTypeTabEnum.ADMIN_BIZ) {
            return "epbs_auth_bizset";
        }
        String type = bizset.getString("type");
        if (tab == AuthTypeTabEnum.SINGLE_DIM || tab == AuthTypeTabEnum.Multi_DIM || tab == AuthTypeTabEnum.ADMIN_DIM
                || type != null && type.contains(",4,")) {
            return dimEntityNumber;
        }
        return bizset.getString("entitynumber");
    }

    /** Gives a model the default authorization sets of its app, when it has none of its own. */
    public static void copyDefaultAuthSet2Model(long modelId) {
        if (modelId == 0L || QueryServiceHelper.exists("epbs_auth_set", new QFilter("model", "=", modelId).toArray())) {
            return;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "srcappnum", new QFilter("id", "=", modelId).toArray());
        if (model == null) {
            return;
        }
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject set : BusinessDataServiceHelper.load("epbs_auth_set", "",
                new QFilter("model", "=", 0L).and("appnum", "=", model.getString("srcappnum")).toArray())) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("epbs_auth_set");
            copy.set("model", modelId);
            copy.set("appnum", set.get("appnum"));
            copy.set("authtype", set.get("authtype"));
            copy.set("authbiz", set.get("authbiz"));
            copy.set("enable", set.get("enable"));
            for (DynamicObject row : set.getDynamicObjectCollection("entryentity")) {
                DynamicObject r = copy.getDynamicObjectCollection("entryentity").addNew();
                for (String f : new String[]{"group", "entitynumber", "dimnumber", "name", "hasperm"}) {
                    r.set(f, row.get(f));
                }
            }
            copies.add(copy);
        }
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }

    /** Whether data roles have assignments by these rows (groups) of the model's authorization sets. */
    public static boolean groupCheck(String appNum, long modelId, List<Object> groupIds) {
        return CollectionUtils.isNotEmpty(groupIds)
                && QueryServiceHelper.exists("epbs_dataperm_assign", assignFilter(appNum, modelId, groupIds).toArray());
    }

    /**
     * The assignments of data roles by these rows (groups) of the model's authorization sets: those on the model's
     * node; for the app's default sets (model 0), those on nodes with no rows of their own by the groups (a model's
     * copied sets keep the default groups).
     */
    public static QFilter assignFilter(String appNum, long modelId, Collection<?> groupIds) {
        QFilter filter = new QFilter("group", "in", groupIds);
        if (modelId != 0L) {
            return filter.and("permtree.model", "=", modelId);
        }
        Set<Long> own = new LinkedHashSet<>();
        QueryServiceHelper.query("epbs_auth_set", "model", new QFilter("appnum", "=", appNum).and("model", "!=", 0L)
                .and("entryentity.group", "in", groupIds).toArray()).forEach(r -> own.add(r.getLong("model")));
        return filter.and("permtree.model", "not in", own);
    }

    /** A tab of a business set (id, number, name, type, entitynumber) picked for an authorization set; the tab says its kind. */
    public static AuthBizBean createBizBean2Biz(DynamicObject bizset, AuthTypeTabEnum tab, String dimEntityNumber) {
        return new AuthBizBean(bizset.getString("number"), bizset.getString("name"), entityOf(bizset, tab, dimEntityNumber),
                tab.getAuthType().getType(), bizset.getLong("id"), bizset.getString("type"));
    }

    /** A tab of its own kind (the admin-business tab, for example) picking from the entity. */
    public static AuthBizBean createBizBean(AuthTypeTabEnum tab, String entityNumber, String type) {
        return new AuthBizBean(tab.name().toLowerCase(), tab.getDesc(), entityNumber, tab.getAuthType().getType(), tab.getBizId(), type);
    }

    /** Opens the authorization sets of a kind (modal); the close callback hears a result when they were saved. */
    public static void openF7(IFormView view, CloseCallBack closeCallBack, AuthTypeEnum authType) {
        openF7(view, closeCallBack, authType, null);
    }

    /** The same; the consumer may set more of the parameter (fromSource "1" edits the defaults, appnum their app). */
    public static void openF7(IFormView view, CloseCallBack closeCallBack, AuthTypeEnum authType, Consumer<FormShowParameter> consumer) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(AUTHSET_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(getAuthSetTitleName(authType == AuthTypeEnum.ADMIN));
        parameter.setCustomParam("authtype", String.valueOf(authType.getType()));
        parameter.setCloseCallBack(closeCallBack);
        if (consumer != null) {
            consumer.accept(parameter);
        }
        view.showForm(parameter);
    }

    /** The name of the authorization sets: of administration, or of use. */
    public static String getAuthSetTitleName(boolean isAdmin) {
        return isAdmin ? ResManager.loadKDString("管理权设置", "AuthSetUtils_0", "epm-epbs-business")
                : ResManager.loadKDString("使用权设置", "AuthSetUtils_1", "epm-epbs-business");
    }

    /**
     * The kinds of authorization each app offers, by app number: administration alone for the admin sets;
     * else dimensions, business records and referenced models, as far as the app has business sets of them.
     */
    public static Map<String, List<AuthTypeBizBean>> queryAuthBizs2AppNum(boolean isAdmin) {
        Map<String, List<AuthTypeBizBean>> map = new LinkedHashMap<>();
        for (DynamicObject bizset : QueryServiceHelper.query("epbs_auth_bizset", "appnum,biztype,type", null, "dseq")) {
            List<AuthTypeBizBean> kinds = map.computeIfAbsent(bizset.getString("appnum"), k -> new ArrayList<>());
            String type = bizset.getString("type") == null ? "" : bizset.getString("type");
            List<AuthTypeEnum> offered = new ArrayList<>();
            if (isAdmin) {
                if (type.contains(",3,")) {
                    offered.add(AuthTypeEnum.ADMIN);
                }
            } else if ("0".equals(bizset.getString("biztype"))) {
                offered.add(AuthTypeEnum.DIM);
            } else if ("2".equals(bizset.getString("biztype"))) {
                offered.add(AuthTypeEnum.REF_MODEL);
            } else if (type.contains(",2,")) {
                offered.add(AuthTypeEnum.BIZ);
            }
            for (AuthTypeEnum kind : offered) {
                if (kinds.stream().noneMatch(b -> b.getAuthType() == kind)) {
                    kinds.add(new AuthTypeBizBean(kind));
                }
            }
        }
        map.values().removeIf(List::isEmpty);
        map.values().forEach(list -> list.sort(Comparator.comparingInt(b -> b.getAuthType().getType())));
        return map;
    }

    /** The records an app's referenced-model sets name (their rows' groups are the records' ids). */
    public static Collection<Long> queryRefModelId(String appNum) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_auth_set", "entryentity.group", new QFilter("appnum", "=", appNum)
                .and("authtype", "=", String.valueOf(AuthTypeEnum.REF_MODEL.getType())).toArray())) {
            if (row.getLong("entryentity.group") != 0L) {
                ids.add(row.getLong("entryentity.group"));
            }
        }
        return ids;
    }
}
