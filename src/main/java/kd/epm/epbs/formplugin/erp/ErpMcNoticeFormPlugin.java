/*
 * Fills display-only name fields on a distribution notice form once its data is bound. The target
 * business model name is read locally from the app's dataset entity. If the record carries tenant
 * info, the names of the source model, scheme and source business model are fetched from that
 * tenant over a web API. The ParamBuilder collects each lookup as its id becomes known, then sends
 * them all in one batched call. A name field is set only when its lookup returns a row; otherwise
 * it keeps its bound value.
 */
package kd.epm.epbs.formplugin.erp;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.model.openapi.QueryNameNumberDBWebApiService;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDatasetEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class ErpMcNoticeFormPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dy = this.getModel().getDataEntity();
        McSchemeNoticeBean noticeBean = new McSchemeNoticeBean(getModel().getDataEntity());

        QueryNameNumberDBWebApiService.ParamBuilder paramBuilder = new QueryNameNumberDBWebApiService.ParamBuilder();
        paramBuilder.addParam("epbs_model", noticeBean.getSrcModelId());
        paramBuilder.addParam("epbs_mc_disscheme", noticeBean.getSchemeId());

        // The target business model id is read directly as a long, while the target model id goes
        // through IDUtils.toLong2.
        long tarbizmodel = dy.getLong("tarbizmodel");
        long model = IDUtils.toLong2(dy.get("tarmodel"));
        // The target model's source app number decides whether business models apply. CM apps have
        // none, so no business model name is looked up locally or remotely.
        String srcAppNum = ModelCacheHelper.get(model).getModel().getSrcAppNum();
        String bigModelEntity = null;
        // 非CM应用时，按应用数据集查询业务模型名称
        if (!AppTypeEnum.isCMApp(srcAppNum)) {
            // The dataset enum maps the app number to the entity holding business models. The same
            // entity name is the key for the remote lookup of the source business model.
            bigModelEntity = AppDatasetEnum.getByNumber(srcAppNum).getBigModelEntity();
            DynamicObject d = QueryServiceHelper.queryOne(bigModelEntity, "id,name", new QFilter[]{new QFilter("id", "=", tarbizmodel)});
            if (d != null) {
                this.getModel().setValue("tarbizmodelname", d.getString("name"));
            }
            // This lookup is queued only for non-CM apps, which is why bigModelEntity stays null
            // otherwise and the later read is skipped.
            paramBuilder.addParam(bigModelEntity, noticeBean.getSrcBizModelId());
        }
        String tenantinfo = (String) this.getModel().getValue("tenantinfo");
        // Remote names need tenant info; without it only the local target business model name can
        // be filled.
        if (StringUtils.isNotEmpty(tenantinfo)) {
            String tenantCode = noticeBean.getTenantCode();
            this.getModel().setValue("tenantcode", tenantCode);
            // The tenant is resolved from the bean's tenant code and its account id turned into a
            // string.
            CstyTenantInfo info = CtsyTenantServiceHelper.get(tenantCode, noticeBean.getAccountId() + "");
            // One request returns every queued lookup; resovleResult then picks out each entry by
            // entity name and id.
            JSONObject res = paramBuilder.build(info);
            if (res != null) {
                JSONObject jsonObject = QueryNameNumberDBWebApiService.resovleResult(res, "epbs_model", noticeBean.getSrcModelId());
                if (jsonObject != null) {
                    // The returned name is a locale map, reduced to the value for the current
                    // locale.
                    this.getModel().setValue("srcmodelname", LocaleString.fromMap((Map<String, String>) jsonObject.get("name")).getLocaleValue());
                }
                jsonObject = QueryNameNumberDBWebApiService.resovleResult(res, "epbs_mc_disscheme", noticeBean.getSchemeId());
                if (jsonObject != null) {
                    this.getModel().setValue("schemename", LocaleString.fromMap((Map<String, String>) jsonObject.get("name")).getLocaleValue());
                }
                if (bigModelEntity != null) {
                    jsonObject = QueryNameNumberDBWebApiService.resovleResult(res, bigModelEntity, noticeBean.getSrcBizModelId());
                    if (jsonObject != null) {
                        this.getModel().setValue("srcbizmodelname", LocaleString.fromMap((Map<String, String>) jsonObject.get("name")).getLocaleValue());
                    }
                }
            }
        }
    }

}
