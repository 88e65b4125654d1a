/*
 * Shows the outcome of a base-data import from the DivisionBaseDataTaskResult that the opening
 * form passes as JSON in the custom param "divisionBaseDataTaskResult". When there are failures,
 * it shows success and fail counts; otherwise it shows the total imported. The details button
 * starts BaseDataImportResultDivisionTask through ManageHelper.handleDysData with action id
 * "taskcloseback". When that task's form closes, closedCallBack either shows the task's message or
 * sends the client a download of the returned url.
 */
package kd.epm.epbs.formplugin.bd.manage;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;

/**
 * 导入结果
 */
public class ManagImportResultPlugin extends AbstractFormPlugin {

    private static final String BTNDETAILS = "btndetails";
    private static final String FAILPANEL = "failpanel";
    private static final String SUCCESSPANEL = "successpanel";

    @Override
    public void initialize() {
        // Registered here so that click is raised for the details button.
        this.addClickListeners(BTNDETAILS);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The form must be opened with this param; if it is missing, toString fails before
        // anything is shown.
        Object resultParam = this.getFormCustomParam("divisionBaseDataTaskResult");
        DivisionBaseDataTaskResult divisionBaseDataTaskResult = SerializationUtils.fromJsonString(resultParam
                .toString(), DivisionBaseDataTaskResult.class);
        DivisionBaseDataResult result = divisionBaseDataTaskResult.getResult();
        int failCount = result.getFailCount();
        // With 8 succeeded and 2 failed, the success panel is hidden and the labels show 8 and 2.
        // With 0 failed, the fail panel is hidden and "successall" shows 8.
        if (failCount > 0) {
            this.getView().setVisible(false, SUCCESSPANEL);
            Label successLabel = (Label) this.getView().getControl("success");
            successLabel.setText(Integer.toString(result.getSuccessCount()));
            Label failedLabel = (Label) this.getView().getControl("failed");
            failedLabel.setText(Integer.toString(failCount));
        } else {
            this.getView().setVisible(false, FAILPANEL);
            Label successallLabel = (Label) this.getView().getControl("successall");
            successallLabel.setText(Integer.toString(result.getSuccessCount()));
        }
    }

    @Override
    public void click(EventObject evt) {
        String eventKey = ((Control) evt.getSource()).getKey();
        // The key match ignores case.
        if (BTNDETAILS.equalsIgnoreCase(eventKey)) {
            btndetailsData();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object backData = evt.getReturnData();

        switch (actionId) {
            // This id ties the callback to the task started by btndetailsData; other action ids
            // are ignored.
            case "taskcloseback":
                DivisionBaseDataTaskResult divisionBaseDataTaskResult = ManageHelper
                        .taskCallBack(backData);
                // A null result from taskCallBack ends the callback without any message or
                // download.
                if (divisionBaseDataTaskResult == null) {
                    return;
                }
                if (!divisionBaseDataTaskResult.getSuccess()) {
                    this.getView().showTipNotification(divisionBaseDataTaskResult.getMessage());
                } else {
                    String url = divisionBaseDataTaskResult.getResult().getUrl();
                    if (StringUtils.isNotEmpty(url)) {
                        // The url is pushed as a client "download" action only when the task
                        // succeeded and returned a non-empty url.
                        this.getClientViewProxy().addAction("download", url);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The client view proxy is looked up from the view on each call and is used to send actions to
     * the browser.
     */
    public IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }

    private void btndetailsData() {
        Object resultParam = this.getFormCustomParam("divisionBaseDataTaskResult");
        // The result is read again from the show parameter rather than kept from
        // afterCreateNewData.
        DivisionBaseDataTaskResult divisionBaseDataTaskResult = SerializationUtils.fromJsonString(resultParam
                .toString(), DivisionBaseDataTaskResult.class);
        String className = "kd.epm.epbs.business.bd.manage.task.BaseDataImportResultDivisionTask";
        String jobName = ResManager.loadKDString("基础资料错误数据导出进度。", "ManagImportResultPlugin_1",
                "epm-epbs-formplugin", new Object[0]);
        // The result is re-serialized as JSON and passed with the task class name and a localized
        // job name. "taskcloseback" is the action id that closedCallBack matches.
        ManageHelper.handleDysData(this,this.getView(), JSON.toJSONString(divisionBaseDataTaskResult),
                className, jobName, "taskcloseback");
    }

    public Object getFormCustomParam(String key) {
        return this.getView().getFormShowParameter().getCustomParam(key);
    }
}
