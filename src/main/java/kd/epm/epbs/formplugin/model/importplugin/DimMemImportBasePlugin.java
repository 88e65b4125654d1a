/*
 * Specializes the import dialog for dimension members by always running the import as a background
 * job of the class from getTaskClass. Inline imports and the job both use a SaveMemberContext
 * built from the model cache and the dimension and view ids passed in the form's show parameters.
 * After a successful import it writes an operation log listing the saved member numbers.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.handler.MemberExcelImportHandler;
import kd.epm.epbs.business.model.view.handler.MemberExcelImportTask;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * 导入基类
 *
 */
public abstract class DimMemImportBasePlugin extends BaseImportBasePlugin {

	protected static Log log = LogFactory.getLog(DimMemImportBasePlugin.class);

	@Override
	protected MemberExcelImportHandler getExcelImportHandler() {
		SaveMemberContext importContext = new SaveMemberContext(this.getModelCache(), this.getDimensionId(), this.getViewId());
		// ADD is used when the add-new option is selected; any other value means ADD_AND_UPDATE.
		importContext.setOperationType(this.isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
		return new MemberExcelImportHandler(importContext);
	}

	@Override
	protected boolean isImportBySync() {
		return true;
	}

	/**
	 * Subclasses can override this to run a different task class in the background job.
	 */
	protected Class<? extends MemberExcelImportTask> getTaskClass(){
		return MemberExcelImportTask.class;
	}
	@Override
	protected RealTimeJobBuilder getRealTimeJobBuilder() {
		RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
		// The progress form hides its close button; the model, dimension, view and mode are passed
		// to the task, and the base class adds excelUrlList.
		realTimeJobBuilder.setShowClose(false)
				.setJobTitle(ResManager.loadKDString("导入数据中，请勿关闭页面。", "DimMemImportBasePlugin_12", "epm-epbs-formplugin"))
				.setTaskClassName(getTaskClass().getName()).addCustomParams("modelId", this.getModelId())
				.addCustomParams("dimensionId", this.getDimensionId())
				.addCustomParams("viewId", this.getViewId())
				.addCustomParams("isAddNew", this.isAddNew());
		return realTimeJobBuilder;
	}

	protected Long getDimensionId() {
		// The dimensionId parameter must already be a Long for this cast, unlike viewId, which is
		// converted through IDUtils.toLong.
		return (Long) this.getView().getFormShowParameter().getCustomParam("dimensionId");
	}

	protected Long getViewId() {
		return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("viewId"));
	}

	@Override
	protected void afterSuccess(ExcelImportHandler handle) {
		// The base call shows the notification and closes the view before the log entry is
		// written.
		super.afterSuccess(handle);
		//写日志
		MultiLangEnumBridge opDescription = new MultiLangEnumBridge("导入成员编码：%s。", "DimMemImportBasePlugin_2", "epm-epbs-formplugin",
				String.join(",", ((MemberExcelImportHandler) handle).getSaveMemberNumbers()));
		this.writeLog(new OperationTypeInfo("dimmemberimport", new MultiLangEnumBridge("维度成员批量导入", "DimMemImportBasePlugin_1", "epm-epbs-formplugin")), opDescription);
	}
}
