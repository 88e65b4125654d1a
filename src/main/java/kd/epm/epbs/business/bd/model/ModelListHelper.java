package kd.epm.epbs.business.bd.model;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.permission.admin.AdminContext;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Builds the model picker's context of a page and hands it to the model list it opens.
 */
public class ModelListHelper {
    public static final String F7_PARAMS = "f7params";

    public static F7ParamContext createModelF7Ctx(IFormView view) {
        return createTempModelF7Ctx(view.getFormShowParameter());
    }

    /** The context of a model list page: the models of its apps the user administers, each of which they manage. */
    public static ModelF7ParamContext getCtx(IFormView view) {
        ModelF7ParamContext ctx = createTempModelF7Ctx(view.getFormShowParameter());
        ctx.setOnlyManager(true);
        return ctx;
    }

    /** The models of the page's apps that the current user administers. */
    public static ModelF7ParamContext createTempModelF7Ctx(FormShowParameter parameter) {
        ModelF7ParamContext ctx = new ModelF7ParamContext();
        List<AppTypeEnum> apps = AppTypeEnum.getApps(parameter.getAppId());
        ctx.getQueryAppTypes().addAll(apps);
        for (Object id : BizAdminHelper.getAdminIds(new AdminContext(null, apps.toArray(new AppTypeEnum[0])))) {
            ctx.getLimitedModelIds().add(IDUtils.toLong(id));
        }
        return ctx;
    }

    /** The models of the page's apps that take part in group distribution and report-up (consolidation, budget, reports). */
    public static ModelF7ParamContext createTempModelF7Ctx2Erp(FormShowParameter parameter) {
        ModelF7ParamContext ctx = createTempModelF7Ctx(parameter);
        ctx.getQueryAppTypes().retainAll(java.util.Arrays.asList(AppTypeEnum.CM, AppTypeEnum.RPT, AppTypeEnum.EB, AppTypeEnum.BG,
                AppTypeEnum.BGMD, AppTypeEnum.EMR));
        return ctx;
    }

    /** The model list opened by an F7 gets the context, and shows only the models it allows. */
    public static void handleModelShowParam(ListShowParameter parameter, F7ParamContext ctx) {
        parameter.getListFilterParameter().getQFilters().add(ctx.genQFilter());
        parameter.setCustomParam(F7_PARAMS, ObjectSerialUtil.toByteSerialized(ctx));
    }
}
