/*
 * Model report plugin that embeds a per-application dimension child form in the container
 * `dimsflexpanelap` and gathers the dimension values it sends back. When the model changes,
 * `formatDimsFormPanel` closes the previous child and opens a new one whose form id comes from the
 * model's source application. The child reports values with op keys starting `queryDimValues_`,
 * which `receiveMessage` merges into the JSON string field `dimsvalue`. While the page is
 * initialising, the query is refused and deferred through a page-cache flag, and the
 * `default_set_query` client callback later runs the filter search.
 */
package kd.epm.epbs.formplugin.common.reportform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.filter.ReportFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 模型数据报表界面
 */
public class InhModelReportFormPlugin extends AbstractModelReportFormPlugin implements InetPluginProviderService, IConsumerService {
    protected static final Log log = LogFactory.getLog(InhModelReportFormPlugin.class);
    //子界面key后缀
    protected static final String CHILD_FORM_ID_PREFIX = "_dimcontrol_form";

    /**
     * Page-cache key holding the form id of the child currently open, so it can be closed on the
     * next model change.
     */
    private static final String CHILD_FORM_ID  ="curChildFormId";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected boolean formatDimsFormPanel(String name, DynamicObject modelDy) {
        // True from the superclass opens a fresh child form; false closes the child recorded in
        // the page cache.
        if (super.formatDimsFormPanel(name, modelDy)) {

            FormShowParameter formShowParameter = initFormPage();
            this.getView().showForm(formShowParameter);
            return true;
        }
        InteractivePageUtil.closePage(this.getView(),(String) this.getPageCache().get(CHILD_FORM_ID), true);
        return false;
    }

    @Override
    protected boolean verfiyData(ReportQueryParam param)    {
        // During initialisation the query is refused and the flag is left in the page cache. The
        // matching client callback clears it and runs the search.
        if (isInitPage) {
            this.getView().getPageCache().put("default_set_query", "1");
            return false;
        }
        return super.verfiyData(param);
    }

    public String getChildEntityNumber() {
        // Besides building the id, this also sets the visibility of the `bizmodel` field.
        ModelCache modelCache = ModelCacheHelper.get(getModelId());
        // `bizmodel` is hidden for CM apps and, for EB-family apps, shown only when the source app
        // is BGMD. It is shown for EMR, and its visibility is left unchanged for any other app.
        if (AppTypeEnum.isCMApp(modelCache.getModel().getSrcAppNum())) {
            this.getView().setVisible(false, "bizmodel");
        } else if (AppTypeEnum.isEbApp(modelCache.getModel().getSrcAppNum())) {
            this.getView().setVisible(AppTypeEnum.BGMD.getAppNum().equals(modelCache.getModel().getSrcAppNum()), "bizmodel");
        } else if (AppTypeEnum.EMR.getAppNum().equals(modelCache.getModel().getSrcAppNum())) {
            this.getView().setVisible(true, "bizmodel");
        }
        // CM-family apps map to "bcm" and EB-family apps to EB's number; any other app number is
        // used as is.
        String appNum = modelCache.getModel().getSrcAppNum();
        if (AppTypeEnum.isCMApp(appNum)) {
            appNum = "bcm";
        } else if (AppTypeEnum.isEbApp(appNum)) {
            appNum = AppTypeEnum.EB.getAppNum();
        }
        return appNum + CHILD_FORM_ID_PREFIX;
    }

    protected FormShowParameter initFormPage() {
        // The previous child is closed first, so only one child form occupies the panel.
        InteractivePageUtil.closePage(this.getView(), (String) this.getView().getPageCache().get(CHILD_FORM_ID), true);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(getChildEntityNumber());
        formShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        formShowParameter.getOpenStyle().setTargetKey("dimsflexpanelap");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The child receives the model id, the `bizmodel` id when one is selected, and the raw
        // `dimsvalue` JSON so it can restore earlier selections.
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        if (getModel().getValue("bizmodel") != null) {
            formShowParameter.setCustomParam("bizmodel",((DynamicObject)getModel().getValue("bizmodel")).getLong("id"));
        }
        formShowParameter.setCustomParam(DIMS_VALUE_KEY, getModel().getValue(DIMS_VALUE_KEY));
        // The page id is obtained from and cached per form id, and the form id is recorded under
        // `CHILD_FORM_ID` for later closing.
        formShowParameter.setPageId(InteractivePageUtil.getPageIdAndCache(getPageCache(),formShowParameter.getFormId()));
        getPageCache().put(CHILD_FORM_ID, formShowParameter.getFormId());
        return formShowParameter;
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        String dimsvalue = (String) this.getView().getModel().getValue(DIMS_VALUE_KEY);
        // Only op keys with the `queryDimValues_` prefix are handled; any other message just gets
        // an empty result.
        if (context.getOpKey().startsWith("queryDimValues_")) {
            Object dimdata = context.getData();
            JSONObject jsonObject = null;
            if (StringUtils.isNotEmpty(dimsvalue)) {
                jsonObject = JSON.parseObject(dimsvalue);
            } else {
                jsonObject = new JSONObject();
            }
            // The text after the prefix is the JSON key. For example, `queryDimValues_D1` with
            // data X turns `{}` into `{"D1":X}`, and a later message with null data removes `D1`
            // again.
            String dimnumber = context.getOpKey().replaceFirst("queryDimValues_", "");
            if (dimdata != null) {
                jsonObject.put(dimnumber, dimdata);
            } else {
                jsonObject.remove(dimnumber);
            }
            this.getView().getModel().setValue(DIMS_VALUE_KEY,jsonObject.toJSONString());
        }
        return new EpbsOperationResult();
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if ("default_set_query".equals(e.getName())) {
            try {
                // The loading mask has empty text and is hidden in `finally` even when the search
                // throws.
                getView().showLoading(new LocaleString(""));
                ReportFilter reportFilter =this.getControl(REPORT_FILTER_KEY);
                // The flag is removed before `search` runs.
                getPageCache().remove("default_set_query");
                reportFilter.search();
            } catch (Exception ee) {
                throw ee;
            } finally {
                getView().hideLoading();
            }
        }
    }
}
