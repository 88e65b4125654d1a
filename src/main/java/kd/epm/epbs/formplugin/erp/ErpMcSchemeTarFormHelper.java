/*
 * Handles the target picker for distribution schemes. It opens the "epbs_mc_sc_tar" modal and
 * turns the targets selected there into a display string and an id string. It also parses id
 * strings back into (tenant, target model, target business model) triples or an OR filter.
 * formatValues writes the id format that getTarIds reads: targets joined by ";" and parts by "_",
 * with the business model part present only when it is non-zero.
 */
package kd.epm.epbs.formplugin.erp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.erp.bean.McSchemeTarSelectBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

public class ErpMcSchemeTarFormHelper {

    /**
     * The caller's function receives the prepared parameters, may add its own, and returns the
     * view that shows the form.
     */
    public static void openShow(Function<FormShowParameter, IFormView> e) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epbs_mc_sc_tar");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        e.apply(formShowParameter)
                .showForm(formShowParameter);
    }

    public static void getClickCloseBack(ClosedCallBackEvent evt, BiConsumer<String, String> consumer) {
        // The return data is cast to a list of selected targets; if it is null or empty, the
        // consumer is never called.
        List<McSchemeTarSelectBean> list = (List<McSchemeTarSelectBean>) evt.getReturnData();
        ErpMcSchemeTarFormHelper.formatValues(list, consumer);
    }

    public static void formatValues(List<McSchemeTarSelectBean> list, BiConsumer<String, String> consumer) {
        if (CollectionUtils.isNotEmpty(list)) {
            List<String> nameStr = new ArrayList<>(list.size());
            List<String> idStr = new ArrayList<>(list.size());
            for (McSchemeTarSelectBean mcSchemeTarSelectBean : list) {
                // Example: tenant "A", model "M" and business model "B" with ids 1, 2, 3 give name
                // "A_M_B" and id "1_2_3". With no business model (null name, id 0) they give "A_M"
                // and "1_2".
                String name = mcSchemeTarSelectBean.getTenantName() + "_" + mcSchemeTarSelectBean.getTarModelName();
                if (mcSchemeTarSelectBean.getTarBizModelName() != null) {
                    name += "_" + mcSchemeTarSelectBean.getTarBizModelName();
                }
                nameStr.add(name);
                String tarId = mcSchemeTarSelectBean.getTenantId() + "_" + mcSchemeTarSelectBean.getTarModelId();
                if (mcSchemeTarSelectBean.getTarBizModelId() != 0L) {
                    tarId += "_" + mcSchemeTarSelectBean.getTarBizModelId();
                }
                idStr.add(tarId);
            }
            // The consumer receives the joined names first and the joined ids second.
            consumer.accept(String.join(";", nameStr), String.join(";", idStr));
        }
    }

    /**租户_目标模型_目标业务模型  用;分割 多个目标*/
    public static List<ThreeTuple<Long, Long, Long>> getTarIds(String tarIdStr) {
        // Null or empty input returns an empty list.
        List<ThreeTuple<Long, Long, Long>> list = new ArrayList<>(2);
        if (StringUtils.isNotEmpty(tarIdStr)) {
            String[] tarIdArr = tarIdStr.split(";");
            Long tenantId = 0L;
            Long tarModelId = 0L;
            Long tarBizModelId = 0L;
            for (String string : tarIdArr) {
                String[] tarIds = string.split("_");
                // An entry with fewer than two parts fails the whole parse; any parts after the
                // third are ignored.
                if (tarIds.length < 2) {
                    throw new KDBizException("get tarFilter error");
                }
                tenantId = IDUtils.toLong(tarIds[0]);
                tarModelId = IDUtils.toLong(tarIds[1]);
                // Reset for each entry, so a missing third part reads as 0 rather than the
                // previous entry's value. For example, "1_2_3;4_5" gives (1,2,3) and (4,5,0).
                tarBizModelId = 0L;
                if (tarIds.length >= 3) {
                    tarBizModelId = IDUtils.toLong(tarIds[2]);
                }
                list.add(new ThreeTuple<>(tenantId, tarModelId, tarBizModelId));
            }
        }
        return list;
    }

    public static QFilter getTarIds2Qfilter(String tarIds, Function<ThreeTuple<Long, Long, Long>, QFilter> func) {
        // Each parsed triple is turned into a filter by func, and the resulting filters are
        // combined with OR.
        return QFBuilder.iterator2AllOr(getTarIds(tarIds), (tarId) -> func.apply(tarId));
    }


}
