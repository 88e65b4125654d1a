/*
 * Runs an Excel import of relation fields. It builds a RelationFieldExcelImportHandler around a
 * context filled from the model cache and the form's custom parameters, then on success returns
 * the parsed rows to the parent form and closes.
 */
package kd.epm.epbs.formplugin.model.bizmodel.relationimport;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.model.bizmodel.impor.context.RelationFieldImportContext;
import kd.epm.epbs.business.model.bizmodel.impor.handler.RelationFieldExcelImportHandler;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;

public class RelationFieldImportFormPlugin extends BaseImportBasePlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(RelationFieldImportFormPlugin.class);


    @Override
    protected RelationFieldExcelImportHandler getExcelImportHandler() {
        RelationFieldImportContext importContext = new RelationFieldImportContext(this.getModelCache());
        // isAddNew returns false here, so the operation type is always ADD_AND_UPDATE.
        importContext.setOperationType(isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        // The parent passes the existing fields as "fieldMap"; the casts are unchecked, and an
        // absent parameter leaves the value null.
        importContext.setOldFieldMap((Map<String, Map<String, Object>>) this.getFormCustomParam("fieldMap"));
        importContext.setUseMultiCube(( Boolean ) this.getFormCustomParam("isUseMultiCube"));

        return new RelationFieldExcelImportHandler(importContext);
    }

    @Override
    protected void afterSuccess(ExcelImportHandler handle) {
        List<Map<String, Object>> excelDataList = handle.getContext().getExcelDataList();
        // The rows go back exactly as the handler's context holds them, before the dialog closes.
        this.getView().returnDataToParent(excelDataList);
        this.getView().close();
    }


    /**
     * 是否仅新增
     *
     * @return
     */
    @Override
    protected boolean isAddNew() {
        return false;
    }
}
