/*
 * Opens or reuses a click-F7 form shown inside a container of the calling view. `clickDimMemberF7`
 * packs a `DimMemF7Bean` and its options into a parameter map and hands it to `clickF7`. If a page
 * id is already cached for the form id, `clickF7` sends the map to the open form as a message.
 * Otherwise it closes the form it opened last (tracked in the page cache) and shows a new one.
 */
package kd.epm.epbs.formplugin.common.reportform;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.DimMemF7Bean;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 跳转应用帮助
 */
public class SkipAppF7ClickHelper {

    //报表页面缓存中数据源key
    public static final String SOURCE_TYPE_KEY = "sourcetype_KEY";
    //打开报表界面参数key
    public static final String PARAM_CLICK_KEY = "paramClickKey";
    //OPKEY
    public static final String CLOSECALLBACK_F7_KEY = "f7callback_key";

    //关闭F7界面后,执行的操作，是否是F8
    public static final String IS_F8 = "is_f8_key";

    /**
     * Passes a null panel key, so `clickF7` falls back to the container `clickflexpanelap`.
     */
    public static void clickDimMemberF7(IPluginProviderService service, DimMemF7Bean bean, String closeCallBackKey, boolean isF8) {
        clickDimMemberF7(service, bean, closeCallBackKey, null,isF8);
    }

    //弹出动态表单
    public static void clickDimMemberF7(IPluginProviderService service, DimMemF7Bean bean, String closeCallBackKey, String flexpanelap, boolean isF8) {
        String formId = "bcm_click_f7form";
        String srcAppNum = ModelCacheHelper.get(bean.getModelId()).getModel().getSrcAppNum();
        if (AppTypeEnum.isCMApp(srcAppNum)) {
            formId = "bcm_click_f7form";
        }

        // The bean travels as its `toString` text, the source type as "0", and the F8 flag as "1"
        // or "0", together with the close-callback key.
        Map<String, Object> param = new HashMap<>(16);
        param.put(PARAM_CLICK_KEY, bean.toString());
        param.put(SOURCE_TYPE_KEY, "0");
        param.put(IS_F8, isF8 ? "1" : "0");
        param.put(CLOSECALLBACK_F7_KEY, closeCallBackKey);
        clickF7(service, formId, flexpanelap , param);
    }

    public static void clickF7(IPluginProviderService service, String formId, String flexpanelap, Map<String, Object> param) {
        // Page-cache key remembering the form id this helper opened last.
        String formIdCacheKey = "app_formId.key";
        String preFormId = service.getView().getPageCache().get(formIdCacheKey);
        // 页面已打开，发送消息
        Collection<String> pageIds = InteractivePageUtil.getPageId(service.getView().getPageCache(), formId);
        // Any cached page id means the form is open. The parameters are then sent as an
        // `EpbsContext` under `PARAM_CLICK_KEY`, and no new form is shown.
        if (CollectionUtils.isNotEmpty(pageIds)) {
            service.sendMessage(formId, new EpbsContext(SkipAppF7ClickHelper.PARAM_CLICK_KEY, param));
            return;
        }
        // 页面未打开，新创建子界面
        if (StringUtils.isNotEmpty(preFormId)) {
            // The previously opened form is closed and forgotten before a new one is shown, so the
            // container holds one form at a time.
            service.getView().getPageCache().remove(formIdCacheKey);
            InteractivePageUtil.closePage(service.getView(), preFormId);
        }
        FormShowParameter showParameter = FormShowParameterUtil.getFormShowParameter(formId, ShowType.InContainer, null, null, null, null);
        // A null or empty panel key falls back to `clickflexpanelap`.
        showParameter.getOpenStyle().setTargetKey(StringUtils.isEmpty(flexpanelap)?"clickflexpanelap": flexpanelap);
        showParameter.setPageId(InteractivePageUtil.getPageIdAndCache(service.getView().getPageCache(), showParameter.getFormId()));
        showParameter.setCustomParams(param);
        // Records this form id so the next call that must open a new form can close this one
        // first.
        service.getView().getPageCache().put(formIdCacheKey, formId);
        service.getView().showForm(showParameter);
    }

}
