package kd.epm.epbs.business.userSelect;

import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Remembers, per user and page, the model chosen last and what was chosen under it (entity
 * epbs_usermemory), and keeps the page's copy in its page cache.
 */
public class UserQuerySelectHelper {
    public static final UserMemoryBean EMPTY = new UserMemoryBean(new UserMemoryProp(new UserMemoryProp.Tree("", "")), 0L);
    private static final String ENTITY = "epbs_usermemory";
    private static final String CACHE_KEY = "epbs.usermemoryCache";
    /** The form id a selector's memory is kept under, followed by the app. */
    private static final String F7_FORM = "memberf7_";

    /**
     * The page's memory with the model field as root; a remembered model the context no longer allows is
     * forgotten.
     */
    public static UserMemoryBean get(IFormView view, String modelSign, Supplier<F7ParamContext> ctx) {
        String formId = view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "data", filter(RequestContext.get().getCurrUserId(), formId));
        UserMemoryProp prop = new UserMemoryProp(new UserMemoryProp.Tree(modelSign, modelSign));
        UserMemoryBean bean = row == null ? new UserMemoryBean(prop, 0L) : (UserMemoryBean) ObjectSerialUtil.deSerializedBytes(row.getString("data"));
        bean.setProp(prop);
        bean.setFormId(formId);
        if (bean.getModelId() != 0L && !QueryServiceHelper.exists("epbs_model",
                new QFilter("id", "=", bean.getModelId()).and(ctx.get().genQFilter()).toArray())) {
            bean.setModelId(0L);
        }
        return bean;
    }

    /** Any model the context allows (the first by id), or 0. */
    public static Long getRandomModelId(F7ParamContext ctx) {
        DynamicObjectCollection rows = QueryServiceHelper.query("epbs_model", "id", ctx.genQFilter().toArray(), "id", 1);
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }

    /** No memory: none, the empty one, or a page's memory that remembers nothing. */
    public static boolean isEmptyUserMemoryBean(UserMemoryBean bean) {
        return bean == null || bean == EMPTY || bean instanceof kd.epm.epbs.common.user.EmptyDefaultUserMemoryBean;
    }

    public static void saveAndCache(UserMemoryBean bean, IPageCache pageCache) {
        if (isEmptyUserMemoryBean(bean)) {
            return;
        }
        saveOrUpdate(bean);
        pageCache.put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(bean));
    }

    /**
     * The memory the page keeps, else the one given; a selector's memory (one that names the fields it keeps)
     * is the user's stored memory of selectors of the app when there is one.
     */
    public static UserMemoryBean getUserMemoryCache(IPageCache pageCache, Supplier<UserMemoryBean> orElse) {
        String serial = pageCache.get(CACHE_KEY);
        if (serial != null) {
            return (UserMemoryBean) ObjectSerialUtil.deSerializedBytes(serial);
        }
        UserMemoryBean bean = orElse.get();
        if (!isEmptyUserMemoryBean(bean) && bean.getFormId() == null && bean.getProp().getF7Fields() != null) {
            bean.setFormId(F7_FORM + bean.getProp().getAppId());
            DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "data", filter(RequestContext.get().getCurrUserId(), bean.getFormId()));
            if (row != null) {
                UserMemoryBean stored = (UserMemoryBean) ObjectSerialUtil.deSerializedBytes(row.getString("data"));
                stored.setProp(bean.getProp());
                stored.setModelId(bean.getModelId());
                bean = stored;
            }
        }
        return bean;
    }

    public static void saveOrUpdate(UserMemoryBean bean) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,user,formid,data", filter(userId, bean.getFormId()));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("user", userId);
            row.set("formid", bean.getFormId());
        }
        row.set("data", ObjectSerialUtil.toByteSerialized(bean));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static QFilter[] filter(long userId, String formId) {
        return new QFilter("user", "=", userId).and(new QFilter("formid", "=", formId)).toArray();
    }
}
