/*
 * Opens the modal list form "epbs_erp_list" and supplies its rows from a tenant reached through a
 * web API. open stores the tenant id, form id, app number and an optional serialized filter as
 * custom parameters, and getData, called from the opened form, reads them back to build the API
 * request and returns the rows as maps.
 */
package kd.epm.epbs.formplugin.erp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.openapi.CommonDBExecuteWebApiService;
import kd.epm.epbs.common.openapi.bean.EpbsCommonWebApiRequest;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.IDUtils;

public class EpbsMcTarF7Helper {
    /**
     * Custom-parameter key shared by open and getData; both methods must use the same keys.
     */
    public final static String CTSY_TENANTID = "ctsyTenantId";

    public static void open(String billFormId, String appNum, QFilter qFilter, Long ctsyTenantId, AbstractFormPlugin plugin, CloseCallBack closeCallBack, String caption) {
        FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(plugin.getView(), "epbs_erp_list", ShowType.Modal, caption, closeCallBack, null, null);
        formShowParameter.setCustomParam(CTSY_TENANTID, ctsyTenantId);
        formShowParameter.setCustomParam("billFormId", billFormId);
        formShowParameter.setCustomParam("appNum", appNum);
        if (qFilter != null) {
            // QFilter is stored in serialized form and rebuilt with fromSerializedString in
            // getData; with no filter, the parameter is simply absent.
            formShowParameter.setCustomParam("qf", qFilter.toSerializedString());
        }

        plugin.getView().showForm(formShowParameter);
    }

    public static List<Map<String, Object>> getData(IFormView view) {
        // Resolves the tenant info used for the remote call from the id stored by open.
        Long ctsyTenantId = IDUtils.toLong(view.getFormShowParameter().getCustomParam(CTSY_TENANTID));
        CstyTenantInfo info = CtsyTenantServiceHelper.get(ctsyTenantId);
        EpbsCommonWebApiRequest request = new EpbsCommonWebApiRequest();
        request.setFormId((String) view.getFormShowParameter().getCustomParam("billFormId"));

        // For epbs_model the shownumber field is aliased to number, so every form returns id,
        // number and name, which ErpCommonEntryF7Plugin copies into its entry.
        if ("epbs_model".equals(request.getFormId())) {
            request.setFields("id,shownumber as number,name");
        } else {
            request.setFields("id,number,name");
        }
        if (view.getFormShowParameter().getCustomParam("qf") != null) {
            request.setQFilter(QFilter.fromSerializedString((String) view.getFormShowParameter().getCustomParam("qf")));
        }
        request.setAppNum((String) view.getFormShowParameter().getCustomParam("appNum"));

        CustomApiResult<Object> rs = new CommonDBExecuteWebApiService().invokeApi(info, request);
        // On a failed call, the API message is shown as a tip and an empty list is returned, so
        // callers never get null on that path.
        if (!rs.isStatus()) {
            view.showTipNotification(rs.getMessage());
            return Collections.emptyList();
        }
        // The API data is cast unchecked to a list of field maps.
        List<Map<String, Object>> list = (List<Map<String, Object>>) rs.getData();

        return list;
    }
}
