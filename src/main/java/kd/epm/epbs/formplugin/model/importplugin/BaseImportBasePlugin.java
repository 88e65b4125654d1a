/*
 * Runs an Excel import dialog: uploaded file URLs are kept as a JSON list under the page-cache key
 * "file_url", and the OK button imports them while the download button builds an empty template.
 * When isImportBySync returns true the import runs as a background job, and closedCallBack picks
 * up its result. Otherwise the import runs inline through the handler that subclasses supply from
 * getExcelImportHandler. Both paths end in afterDo, which either reports success or writes one
 * error workbook per imported workbook with the original rows and a leading error column.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public abstract class BaseImportBasePlugin extends AbstractBaseListPlugin implements UploadListener {

	protected static Log log = LogFactory.getLog(BaseImportBasePlugin.class);


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok", "btndownload");
		AttachmentPanel attach = this.getControl("attachmentpanelap");
		attach.addUploadListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The cast assumes that only the two buttons registered above send click events here.
		String key = ((Button) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			try {
				this.doImport();
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
		} else if ("btndownload".equals(key)) {
			this.downImportTemplate();
		}
	}


	protected boolean isImportBySync() {
		return false;
	}

	protected RealTimeJobBuilder getRealTimeJobBuilder() {
		return null;
	}

	private void doImport() {
		if (this.isImportBySync()) {
			// The flag marks that this view started the job, so importClose ignores other
			// callbacks; importClose removes it in its finally block.
			this.getView().getPageCache().put("syncDoImport", "1");
			// A subclass that returns true from isImportBySync must also override
			// getRealTimeJobBuilder, because the default here returns null.
			this.getRealTimeJobBuilder()
					.addCustomParams("excelUrlList", this.getUrls())
					.showForm(this, new CloseCallBack(this, "syncDoImport"));
		} else {
			ExcelImportHandler handle = this.getExcelImportHandler();
			// valid carries only a workbook-wide failure; per-workbook results stay on each
			// WorkBookData for afterDo to inspect.
			ValidResult<String> valid = new ValidResult<>();
			List<WorkBookData> workBookDataList = handle.getContext().readExcelData(this.getUrls());
			try {
				handle.execute(workBookDataList);
			} catch (Throwable ex) {
				// Falls back to the stack trace so that the error file or message never receives
				// an empty reason.
				if (StringUtils.isNotEmpty(ex.getMessage())) {
					valid = new ValidResult<>(ex.getMessage());
				} else {
					valid = new ValidResult<>(CommonServiceHelper.getStackTraceStr(ex));
				}
				log.error(CommonServiceHelper.getStackTraceStr(ex));
			} finally {
				// afterDo runs whether or not execute threw, and the rows are cleared afterwards
				// to release memory; a failure in readExcelData happens before the try and skips
				// both.
				this.afterDo(handle, workBookDataList, valid);
				workBookDataList.clear();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("syncDoImport".equals(actionId)) {
			this.importClose(closedCallBackEvent);
		}
	}

	protected void importClose(ClosedCallBackEvent closedCallBackEvent) {
		if ("1".equals(this.getView().getPageCache().get("syncDoImport"))) {
			Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
			try {
				// An unfinished job is reported through the catch below as "still importing", and
				// the finally block still clears the flag.
				if (!Objects.equals(returnData.get("taskend"), "true")) {
					throw new KDBizException(ResManager.loadKDString("数据导入中，请稍后查看。", "BaseImportBasePlugin_2", "epm-epbs-formplugin"));
				}
				ValidResult<String> valid = new ValidResult<>();
				Map<String, Object> resultData = (Map) RealTimeJobBuilder.getResultData(returnData);
				//重新构造excelImportHandler
				if(resultData==null){
					return;
				}
				if (resultData.get("error") != null) {
					valid = new ValidResult<>((String) resultData.get("error"));
				}
				ExcelImportHandler<?, ?> excelImportHandler = this.getExcelImportHandler();
				// The files are read again from the cached URLs because the rows were processed in
				// the job; results are matched by list position i, and a missing entry becomes an
				// empty ValidResult.
				List<WorkBookData> excelDataList = excelImportHandler.getContext().readExcelData(this.getUrls());
				String validResultMapStr = (String) resultData.get("validResultMap");
				Map<Integer, ValidResult<String>> validResultMap = null;
				if (validResultMapStr != null) {
					validResultMap = (Map<Integer, ValidResult<String>>) ObjectSerialUtil.deSerializedBytes(validResultMapStr);
				}
				for (int i = 0; i < excelDataList.size(); i++) {
					ValidResult<String> validResult = (validResultMap != null && (validResultMap.get(i) != null)) ? validResultMap.get(i) : new ValidResult<>();
					excelDataList.get(i).setValidResult(validResult);
				}
				this.afterDo(excelImportHandler, excelDataList, valid);
				excelDataList.clear();
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			} finally {
				this.getView().getPageCache().remove("syncDoImport");
			}
		}
	}

	protected abstract ExcelImportHandler getExcelImportHandler();


	/**
	 * Returns the URLs cached by upload, or fails with "please upload a file" when none are
	 * cached.
	 */
	protected List<String> getUrls() {
		String fileUrl = this.getPageCache().get("file_url");
		if (StringUtils.isEmpty(fileUrl)) {
			throw new KDBizException(ResManager.loadKDString("请上传导入文件。", "DimMemImportBasePlugin_10", "epm-epbs-formplugin"));
		}
		return (List<String>) SerializationUtils.fromJsonString(fileUrl, List.class);
	}


	/**
	 * Success requires both the overall result and every workbook's result to be ok; with an empty
	 * list only valid decides.
	 */
	protected void afterDo(ExcelImportHandler handle, List<WorkBookData> workBookDataList, ValidResult<String> valid) {
		boolean result = valid.isOk();
		for (WorkBookData workBookData : workBookDataList) {
			ValidResult<String> validResult = workBookData.getValidResult();
			result = result && validResult.isOk();
		}
		if (result) {
			this.afterSuccess(handle);
		} else {
			this.downErrorFile(workBookDataList, valid);
		}
	}

	protected void afterSuccess(ExcelImportHandler handle) {
		// The notification goes to the parent view because this view is closed on the next line.
		this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "DimMemImportBasePlugin_3", "epm-epbs-formplugin"));
		this.getView().close();
	}


	protected void downImportTemplate() {
		//抽象方式获取导入模板
		ImportEntity importEntity = this.getExcelImportHandler().getContext().getTemplateData(true);
		FileImportUtils instance = FileImportUtils.getInstance(importEntity);
		String url = instance.saveFileAsUrl(instance.createImportTemplate(), importEntity.getTemplateName());
		if (StringUtils.isNotEmpty(url)) {
			POIUtils.downloadFile(this.getView(), url);
		}
	}

	/**
	 * Handles workbooks in order; each one reaching the file-building part is downloaded, even one
	 * without row errors.
	 */
	protected void downErrorFile(List<WorkBookData> workBookDataList, ValidResult<String> valid) {
		try {
			for (WorkBookData workBookData : workBookDataList) {
				List<Map<Integer, String>> rows = workBookData.getRows();
				ValidResult<String> _valid = workBookData.getValidResult();
				// A failed workbook with more than 50000 rows is shown as a message instead of a
				// file, and the return skips any remaining workbooks.
				if (!_valid.isOk() && rows.size() > 50000) {
					Map<String, String> validResultMap = _valid.getValidResultMap();
					List<String> errMsg = new ArrayList<>(validResultMap.size());
					for (Map.Entry<String, String> entry : validResultMap.entrySet()) {
						// Keys are zero-based row indexes, so key "7" is shown as row 8.
						errMsg.add(String.format(ResManager.loadKDString("第%1$s行：%2$s", "DimMemImportBasePlugin_11", "epm-epbs-formplugin"), Integer.parseInt(entry.getKey()) + 1, entry.getValue()));
					}
					this.getView().showMessage(String.join(" ", errMsg));
					return;
				}
				FileImportUtils fileImportUtils = FileImportUtils.getInstance(workBookData.getImportHead());
				SXSSFWorkbook errorBook = new SXSSFWorkbook();
				fileImportUtils.createImportSheetIndex(errorBook, 1);
				SXSSFSheet sheet = errorBook.getSheetAt(0);
				CellStyle errorStyle = POIUtils.getErrorStyle(errorBook);

				POIUtils.POIConfig config = new POIUtils.POIConfig();
				config.getSheetConfig(0).COPY_ColBeginIndex = 1;

				String errMsg = valid.getErrMsg();
				String errMsg1 = _valid.getErrMsg();
				if (StringUtils.isNotEmpty(errMsg) || StringUtils.isNotEmpty(errMsg1)) {
					// The combined overall and workbook messages go into row 2, column 0 of the
					// sheet.
					Cell errorCell = POIUtils.getCell(sheet, 2, 0);
					if (errorCell != null) {
						errorCell.setCellStyle(errorStyle);
						errorCell.setCellValue((errMsg != null ? errMsg : "") + (errMsg1 != null ? errMsg1 : ""));
					}
				}

				Map<String, String> validResultMap = _valid.getValidResultMap();
				int headerRowIndex = this.getExcelImportHandler().getContext().getHeaderRowIndex();
				for (int i = 0; i < rows.size(); i++) {
					Map<Integer, String> rowData = rows.get(i);
					// Example: with headerRowIndex 3, the first data row (i 0) is written to sheet
					// row 5.
					int rowIndex = i + headerRowIndex + 2;
					Row row = fileImportUtils.getRow(sheet, rowIndex);
					for (Map.Entry<Integer, String> data : rowData.entrySet()) {
						// Data columns shift right by one so that column 0 is free for the error
						// text.
						Cell cell = fileImportUtils.getCell(row, data.getKey() + 1);
						fileImportUtils.setCellStringValue(cell, data.getValue());
					}
					if (!_valid.isOk()) {
						// Errors are looked up by the string of the sheet row index, so the
						// handler must key its errors by that same index.
						String value = validResultMap.get(String.valueOf(rowIndex));
						if (value != null) {
							Cell errorCell = POIUtils.getCell(sheet, rowIndex, 0);
							errorCell.setCellStyle(errorStyle);
							errorCell.setCellValue(value);
						}
					}
					// SXSSF keeps rows in memory until flushed; flushing every 1000 rows bounds
					// memory, and the i != 0 check skips the first row.
					if (i != 0 && i % 1000 == 0) {
						sheet.flushRows(1000);
					}
				}
				this.getView().showTipNotification(ResManager.loadKDString("导入数据存在错误，请查看详情。", "DimMemImportBasePlugin_4", "epm-epbs-formplugin"));
				this.beforeDownErrorFile(errorBook, workBookData.getImportHead());
				POIUtils.downloadFile(this.getView(), errorBook);
			}
		} catch (Throwable ex) {
			log.error(ex);
			// Every failure is rethrown as KDBizException so that the callers' catch blocks show
			// it as a tip.
			throw new KDBizException(ex.getMessage());
		}
	}

	/**
	 * Hook that lets subclasses adjust the error workbook before download; it does nothing by
	 * default.
	 */
	protected void beforeDownErrorFile(SXSSFWorkbook errorBook, ImportEntity importEntity) {

	}

	@Override
	public void upload(UploadEvent evt) {
		UploadListener.super.upload(evt);
		// Appends to the existing list so that several uploads accumulate; the cache is written
		// only when the list is non-empty.
		String file_url = this.getPageCache().get("file_url");
		List<String> urls = null;
		if (file_url == null) {
			urls = new ArrayList<>(10);
		} else {
			urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
		}
		for (Object url : evt.getUrls()) {
			urls.add((String) ((Map) url).get("url"));
		}
		if (!urls.isEmpty()) {
			this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
		}
	}

	public void afterRemove(UploadEvent evt) {
		String file_url = this.getPageCache().get("file_url");
		if (file_url == null) {
			return;
		}
		List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
		Object[] objects = evt.getUrls();
		for (Object object : objects) {
			String url = (String) ((Map<Object, Object>) object).get("url");
			// List.remove drops only the first matching URL, so a file uploaded twice keeps one
			// entry.
			urls.remove(url);
		}
		this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
	}

	protected boolean isAddNew() {
		// The import mode is read from the radio group field and compared with the enum index.
		return ImportEnum.IMPORTTYPE_NEW.getIndex().equals(this.getModel().getValue("radiogroupfield"));
	}

	protected boolean isAddAndUpdate() {
		return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(this.getModel().getValue("radiogroupfield"));
	}
}
