/*
 * Static helpers that sort page entity ids into budget page groups using fixed name lists, and a
 * check of whether the installation counts as new budgeting. isNewEb queries epbs models whose
 * source app is EB or BG and caches the boolean result in ThreadCache under a fixed key, so within
 * one thread cache scope the query runs only once.
 */
package kd.epm.epbs.formplugin.permission.fun.util;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ModelUtil;

public class NewEbAppUtil {


    /**
     * Looked up by isNewEbPage together with the "_nbg" suffix rule.
     */
    private static final List<String> specialNewEbPage = Arrays.asList("bgm_adjustrule","eb_approvebill","eb_currconvertupdate",
            "bgm_adjustbill", "bgm_adjpstbill", "eb_approvaltypelist_new","eb_centralrela_setting","eb_bailorg_modify","bgc_recipientmapping", "bgc_controlwarnningscheme",
            "eb_predict_param", "bgm_rptpreparation", "eb_executeanalyselist", "bgm_report_share_list",
            "eb_execanalysereport", "eb_diffanalysis", "eb_relexecuterecord");
    /**
     * Tested by isBgrpNewEbPage. It holds the same nine ids as bgrpEbModelPage, minus
     * eb_executetask.
     */
    public static final Set<String> bgrpNewEbPage = Sets.newHashSet("bgm_rptpreparation", "eb_approvebill",
            "eb_execanalysereport", "eb_diffanalysis", "eb_relexecuterecord", "eb_executeanalyselist",
            "bgm_report_share_list", "bgm_adjustbill", "bgm_adjpstbill");

    /**
     * Tested by isBgrpEbModelPage. It is bgrpNewEbPage plus eb_executetask.
     */
    public static final Set<String> bgrpEbModelPage = Sets.newHashSet("eb_executetask", "eb_approvebill", "eb_execanalysereport", "eb_diffanalysis",
            "eb_relexecuterecord", "bgm_rptpreparation", "bgm_report_share_list", "eb_executeanalyselist", "bgm_adjustbill",
            "bgm_adjpstbill");

    /**
     * 是否是新预算页面
     * @param entityId 页面标识
     */
    public static boolean isNewEbPage(String entityId){
        //以_nbg结尾的页面或特殊列出的页面
        return entityId.endsWith("_nbg") || specialNewEbPage.contains(entityId);
    }

    public static boolean isBgrpNewEbPage(String entityId) {
        return bgrpNewEbPage.contains(entityId);
    }

    public static boolean isBgrpEbModelPage(String entityId) {
        return bgrpEbModelPage.contains(entityId);
    }

    /**
     * 用于判断是否是新预算或者新全面预算
     */
    public static boolean isNewEb(){
        // The lambda runs only when the key is absent from the thread cache, and its result is
        // reused after that.
        return (boolean)ThreadCache.get("NewEbAppUtil.isNewEb", () -> {
            boolean isNewEb = false;
            // Only models whose srcappnum is the EB or BG app number count.
            DynamicObjectCollection models = ModelUtil.queryEpbsModel(new QFilter("srcappnum", "in", Sets.newHashSet(AppTypeEnum.EB.getAppNum(), AppTypeEnum.BG.getAppNum())));
            if (CollectionUtils.isEmpty(models)) {
                // When no EB or BG model exists, the result is true.
                isNewEb = true;
            } else {
                // When models exist, the result is true only if at least one has the BG app
                // number. If they are all EB models, the result is false.
                DynamicObject dyn = models.stream().filter(e -> Objects.equals(AppTypeEnum.BG.getAppNum(), e.getString("srcappnum"))).findFirst().orElseGet(() -> null);
                isNewEb = null != dyn;
            }
            return isNewEb;
        });
    }
}
