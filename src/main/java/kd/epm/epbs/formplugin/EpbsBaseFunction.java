/*
 * Supplies shared default behaviour to the base plugins and reaches the implementing plugin's
 * view, model and page cache through getPlugin. Values are read and written through getValue and
 * setValue, which also use the DynamicPage store when the implementer is a DynamicPage. The
 * interface resolves the form id for license checks and cancels the open when a check reports no
 * license. It also exports entity data to a file, which is then offered for download under an
 * authorized URL.
 */
package kd.epm.epbs.formplugin;

import java.lang.reflect.ParameterizedType;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.licence.LicenceControl;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.ExportUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public interface EpbsBaseFunction {
    /**
     * Default key of the model field returned by getModelSign. Implementers can override
     * getModelSign to use a different key.
     */
    String MODEL = "model";

    AbstractFormPlugin getPlugin();

    default String getModelSign() {
        return MODEL;
    }

    default <T> T getFormCustomParam(String key) {
        return (T)getPlugin().getView().getFormShowParameter().getCustomParam(key);
    }

    default <T> T deSerializedBytes(String serial) {
        return serial == null ? null : (T)ObjectSerialUtil.deSerializedBytes(serial);
    }

    default String toByteSerialized(Object t) {
        return ObjectSerialUtil.toByteSerialized(t);
    }

    /**
     * Reads the type argument at index from the implementer's direct generic superclass. For
     * example, for class P extends Base<A, B>, getClazz(1) returns B. It throws ClassCastException
     * when the superclass is not parameterized.
     */
    default Class getClazz(int index) {
        ParameterizedType superClass = (ParameterizedType) getClass().getGenericSuperclass();
        return (Class)(superClass.getActualTypeArguments())[index];
    }

    default Long getLongValue(String sign) {
        // Unchecked cast, so a field holding a value that is not a Long fails here.
        return (Long)getValue(sign);
    }

    default Object getValue(String sign) {
        // A DynamicPage reads from its own dynamic store instead of the view model.
        if (this instanceof DynamicPage) {
            return ((DynamicPage) this).getDynamicValue(sign);
        }
        else {
            return getPlugin().getView().getModel().getValue(sign);
        }
    }

    default void setValue(String sign, Object value) {
        setValue(sign, value, true);
    }

    default void setValue(String sign, Object value, boolean cachePage) {

        // The view model is written first in every case. A DynamicPage also mirrors the value,
        // with cachePage passed through unchanged.
        getPlugin().getView().getModel().setValue(sign, value);
        if (this instanceof DynamicPage) {
            ((DynamicPage)this).setDynamicValue(sign, value, cachePage);
        }
    }

    default boolean isTrueFlagInCache(String key) {
        String str = getPlugin().getPageCache().get(key);
        // A missing or empty entry counts as false, and so does any value other than "true" in any
        // letter case.
        return !StringUtils.isEmpty(str) && Boolean.parseBoolean(str);
    }

    default void cacheTrueOrFalseFlag(String key, boolean b) {
        getPlugin().getPageCache().put(key, Boolean.toString(b));
    }


    default String getFormId(PreOpenFormEventArgs e) {
        String formId = ((FormShowParameter) e.getSource()).getFormId();
        // For a list whose form id starts with "bos_", the list's bill form id is used instead, so
        // the license is checked against the entity being listed.
        if (e.getFormShowParameter() instanceof ListShowParameter && formId.startsWith("bos_")) {
            formId = ((ListShowParameter)e.getFormShowParameter()).getBillFormId();
        }
        return formId;
    }

    default void licenseCheck(PreOpenFormEventArgs e) {
        String appId = e.getFormShowParameter().getAppId();
        String formId = this.getFormId(e);

        LicenseCheckResult re = LicenceControl.getInstance(appId).check(appId, formId);
        // A null result is treated as licensed. Only an explicit no-license result cancels the
        // open, sets its message and adjusts the show parameter.
        if (re != null && !re.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(re.getMsg());
            LicenceControl.setCancelFormShowParameter(e, re);
        }
    }

    /**
     *
     * @param filename 导出名称
     * @param templateNumber 模板编码
     */
    default void exportData(String entityName, QFilter[] qFilters, String filename, String templateNumber, String entityNum, String permItemId) {

        // An empty filter array exports nothing and returns without any message.
        if (qFilters.length == 0) {
            return;
        }

        if (StringUtils.isEmpty(filename)) {
            filename = ResManager.loadKDString("导出数据", "EpbsBaseFunction_2", "epm-epbs-formplugin", new Object[0]);
        }

        String entityNameImp = entityName;
        QFBuilder filters = new QFBuilder();
        // An explicit template number selects the template directly; otherwise templates are
        // matched on the entity's business object number. In both cases only import-type templates
        // or templates with no type qualify.
        if (StringUtils.isEmpty(templateNumber)) {
            filters.add(new QFilter("bizobject.number", "=", entityNameImp));
        } else {
            filters.add(new QFilter("number", "=", templateNumber));
        }

        String tempLateType = "templatetype";
        filters.add(new QFilter(tempLateType, "=", "IMPT").or(new QFilter(tempLateType, "is null", null)));

        QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters.toArray(), "", 2);

        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            // Loads every record matching qFilters through the cache and lets handleDys adjust
            // them. It then exports them under the routed service app id and hands the resulting
            // URL to downloadFile.
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName, qFilters)
                    .values().toArray(new DynamicObject[0]);

            handleDys(dys);
            String download = ExportUtil.export(dys, routeAppId, entityName, filename);
            downloadFile(download, entityNum, permItemId);
        } catch (KDBizException e) {
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在。", "EpbsBaseFunction_1", "epm-epbs-formplugin", new Object[0])));

        }
    }

    default  IFormView getView() {
        return getPlugin().getView();
    }

    /**
     * 处理导出前的数据
     * @param bos 导出数据
     */
    default void handleDys(DynamicObject[] bos) {

    }

    default void downloadFile(String url, String entityNum, String permItemId) {

        // Does nothing for a null or empty URL. The model field must hold a DynamicObject, whose
        // id is used to authorize the download before the client is told to fetch the file.
        if (kd.bos.util.StringUtils.isNotEmpty(url)) {
            // 新增授权的下载路径
            DownFileUtil.authorizedDownLoadFileUrl(url,
                   ((DynamicObject)this.getView().getModel().getValue(this.getModelSign())).getLong("id"),
                    this.getView().getFormShowParameter().getAppId(),
                    entityNum,
                    permItemId);

            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url );
        }
    }


}
