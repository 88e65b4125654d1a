package kd.epm.epbs.business.permission.funcPerm;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * The permission item of a button comes from the page's form metadata; whether the user holds it comes
 * from the platform's granted permissions.
 */
public class PermItemHelper {
    public static final PermItemHelper SERVICE = new PermItemHelper();

    /** The button's permission item on this page, or null when the button is not guarded. */
    public PermItemBean getPermItemBean(IFormView view, String btnKey) {
        String formId = view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
        FormConfig config = view instanceof IListView ? FormMetadataCache.getListFormConfig(formId) : FormMetadataCache.getFormConfig(formId);
        String permItemId = config == null ? null : config.getPermItems().get(btnKey);
        return permItemId == null ? null : new PermItemBean(permItemId, formId);
    }

    /** True when the button is not guarded or the current user holds its permission item in the page's app. */
    public boolean check(IFormView view, String btnKey, long modelId) {
        PermItemBean bean = getPermItemBean(view, btnKey);
        if (bean == null) {
            return true;
        }
        String appNum = view.getFormShowParameter().getAppId();
        AppTypeEnum app = AppTypeEnum.getEnumByAppnum(appNum);
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), app == null ? appNum : app.getAppId(),
                bean.getTarFormId(), bean.getPermItemId());
    }

    public static String getPermItemNameById(String permItemId) {
        DynamicObject item = QueryServiceHelper.queryOne("perm_permitem", "name", new QFilter("number", "=", permItemId).toArray());
        return item == null ? permItemId : item.getString("name");
    }
}
