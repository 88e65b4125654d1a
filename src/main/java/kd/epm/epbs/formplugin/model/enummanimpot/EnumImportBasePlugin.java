/*
 * Imports enum data from uploaded Excel files into the item named by the form's itemId parameter,
 * and downloads the import template. Uploads and removals keep a JSON list of file URLs in the
 * page cache under "file_url", and beforeDo reads that list back, so files must be uploaded before
 * the OK button is clicked. On OK, BeforeDoCheck parses each file into a WorkBookData, checking
 * its header row against the template. EnumExcelImportHandler then imports the rows, and afterDo
 * either reports success or writes an error workbook. The reading side and the error workbook both
 * take their row positions from getHeaderRowIndex.
 */
package kd.epm.epbs.formplugin.model.enummanimpot;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.enumman.enumimport.EnumExcelImportHandler;
import kd.epm.epbs.business.model.enumman.enumimport.EnumImportTemplateHeader;
import kd.epm.epbs.business.model.enumman.enumimport.bean.EnumImportContext;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.ImportUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class EnumImportBasePlugin extends AbstractBaseListPlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(EnumImportBasePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations neither click nor upload/afterRemove would be called, so the
        // buttons would do nothing and no file URL would be cached.
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, "newandcover");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes every click source is a Button; only the two keys registered above are
        // acted on.
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.doImport();
        } else if ("btndownload".equals(key)) {
            this.downImportTemplate();
        }
    }

    /**
     * Only KDBizException becomes a tip notification: a missing file, a header mismatch, the row
     * limit, or a wrapped error-file failure. Any other exception passes to the caller.
     */
    protected void doImport() {
        try {
            doImportInternal();
        } catch (KDBizException ex) {
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    private void doImportInternal() {
        EpbsModelCache modelCache = this.getModelCache();
        EnumImportContext context = new EnumImportContext(this.getPageCache(),modelCache, getItemId());
        // Any radio value other than the "new" index, including null, gives ADD_AND_UPDATE.
        context.setOperationType(isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        List<WorkBookData> workBookDataList = Lists.newArrayListWithExpectedSize(16);
        ValidResult<String> valid = new ValidResult<>();
        EnumExcelImportHandler handle = new EnumExcelImportHandler(context);
        // beforeDo runs outside the try, so its KDBizException skips afterDo and the operation log
        // and reaches doImport directly.
        this.beforeDo(context, workBookDataList);
        try {
            handle.execute(workBookDataList);
        } catch (Throwable ex) {
            if (StringUtils.isNotEmpty(ex.getMessage())) {
                valid = new ValidResult<>(ex.getMessage());
            } else {
                valid = new ValidResult<>(CommonServiceHelper.getStackTraceStr(ex));
            }
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            return;
        } finally {
            // The list is cleared only after afterDo has reported success or written the error
            // file. The log entry, listing saved member numbers joined by commas, is written on
            // success and on failure.
            this.afterDo(context, workBookDataList, valid);
            workBookDataList.clear();
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("导入成员编码：%s。",
                    "DimMemImportBasePlugin_2",
                    "epm-epbs-formplugin", String.join(",", handle.getSaveMemberNumbers()));
            writeLog(new OperationTypeInfo("dimmemberimport",
                    new MultiLangEnumBridge("维度成员批量导入",
                            "DimMemImportBasePlugin_1",
                            "epm-epbs-formplugin")), opDescription);
        }
    }

    /**
     * Defaults to 0 when the form was opened without an "itemId" custom parameter.
     */
    private Long getItemId() {
        Long itemId = 0L;
        Object itemIdObj = this.getView().getFormShowParameter().getCustomParam("itemId");
        if (itemIdObj != null) {
            itemId = LongUtil.toLong(itemIdObj);
        }
        return itemId;
    }

    /**
     * "file_url" holds the JSON list written by upload; a missing or empty entry stops the import
     * here. Each file's parsed data is appended to the caller's list, one WorkBookData per
     * uploaded file.
     */
    protected void beforeDo(EnumImportContext context, List<WorkBookData> workBookDataList) {
        String fileUrl = this.getPageCache().get("file_url");
        if (StringUtils.isEmpty(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请上传导入文件。",
                    "DimMemImportBasePlugin_10",
                    "epm-epbs-formplugin"));
        }
        List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        BeforeDoCheck check = new BeforeDoCheck(context);
        check.execute(urls);
        workBookDataList.addAll(check.getWorkBookDataList());
    }

    /**
     * The import counts as successful only if the overall result and every workbook's result are
     * ok; with no workbooks, only the overall result decides. On success the parent view is
     * notified and this form closes.
     */
    protected void afterDo(EnumImportContext context, List<WorkBookData> workBookDataList, ValidResult<String> valid) {
        boolean result = valid.isOk();
        for (WorkBookData workBookData : workBookDataList) {
            ValidResult<String> validResult = workBookData.getValidResult();
            result = result && validResult.isOk();
        }
        if (result) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                    "DimMemImportBasePlugin_3",
                    "epm-epbs-formplugin"));
            this.getView().close();
        } else {
            this.downErrorFile(workBookDataList, valid);
        }
    }

    /**
     * The template comes from the same EnumImportTemplateHeader call that checkWorkBookStyle
     * compares against, so a downloaded template passes the header check. Nothing is downloaded
     * when saving yields an empty URL.
     */
    private void downImportTemplate() {
        EnumImportContext context = new EnumImportContext(this.getPageCache(), this.getModelCache(), getItemId());
        // 下载批量导入模版
        ImportEntity importEntity = EnumImportTemplateHeader.get(context).getTemplateData(true);
        FileImportUtils instance = FileImportUtils.getInstance(importEntity);
        String url = instance.saveFileAsUrl(instance.createImportTemplate(), importEntity.getTemplateName());
        if (StringUtils.isNotEmpty(url)) {
            POIUtils.downloadFile(this.getView(), url);
        }
    }

    /**
     * Builds one error workbook per parsed file, with data shifted one column right so that column
     * 0 can hold error text. Any failure is rethrown as KDBizException with the original message,
     * which doImport then shows.
     */
    protected void downErrorFile(List<WorkBookData> workBookDataList, ValidResult<String> valid) {
        try {
            for (WorkBookData workBookData : workBookDataList) {
                List<Map<Integer, String>> rows = workBookData.getRows();
                ValidResult<String> _valid = workBookData.getValidResult();
                // A failed file with more than 50000 rows gets a message dialog instead of a
                // workbook. The return ends the loop, so later files get no error output.
                if (!_valid.isOk() && rows.size() > 50000) {
                    Map<String, String> validResultMap = _valid.getValidResultMap();
                    List<String> errMsg = new ArrayList<>(validResultMap.size());
                    for (Map.Entry<String, String> entry : validResultMap.entrySet()) {
                        // Each key is parsed and shown plus one; for example, key "4" is displayed
                        // as row 5.
                        errMsg.add(String.format(ResManager.loadKDString("第%1$s行：%2$s",
                                "DimMemImportBasePlugin_11",
                                "epm-epbs-formplugin"), Integer.parseInt(entry.getKey()) + 1, entry.getValue()));
                    }
                    this.getView().showMessage(String.join(" ", errMsg));
                    return;
                }
                FileImportUtils fileImportUtils = FileImportUtils.getInstance(workBookData.getImportHead());
                SXSSFWorkbook errorBook = new SXSSFWorkbook();
                // The sheet layout is rebuilt from the template stored on the workbook by
                // checkWorkBookStyle, so the error file has the uploaded file's header.
                fileImportUtils.createImportSheetIndex(errorBook, 1);
                SXSSFSheet sheet = errorBook.getSheetAt(0);
                CellStyle errorStyle = POIUtils.getErrorStyle(errorBook);
                POIUtils.POIConfig config = new POIUtils.POIConfig();
                config.getSheetConfig(0).COPY_ColBeginIndex = 1;
                String errMsg = valid.getErrMsg();
                String errMsg1 = _valid.getErrMsg();
                // The overall message and this file's message are concatenated into row 2, column
                // 0, each null treated as empty; getCell may return null there, hence the check.
                if (StringUtils.isNotEmpty(errMsg) || StringUtils.isNotEmpty(errMsg1)) {
                    Cell errorCell = POIUtils.getCell(sheet, 2, 0);
                    if (errorCell != null) {
                        errorCell.setCellStyle(errorStyle);
                        errorCell.setCellValue((errMsg != null ? errMsg : "") + (errMsg1 != null ? errMsg1 : ""));
                    }
                }
                Map<String, String> validResultMap = _valid.getValidResultMap();
                for (int i = 0; i < rows.size(); i++) {
                    Map<Integer, String> rowData = rows.get(i);
                    // With the header at row 2, the first data row (i = 0) lands at row 4, the
                    // same row it was read from. That index, as a string, is also the key used to
                    // find the row's error message.
                    int rowIndex = i + getHeaderRowIndex() + 2;
                    Row row = fileImportUtils.getRow(sheet, rowIndex);
                    for (Map.Entry<Integer, String> data : rowData.entrySet()) {
                        Cell cell = fileImportUtils.getCell(row, data.getKey() + 1);
                        fileImportUtils.setCellStringValue(cell, data.getValue());
                    }
                    if (!_valid.isOk()) {
                        String value = validResultMap.get(String.valueOf(rowIndex));
                        if (value != null) {
                            Cell errorCell = POIUtils.getCell(sheet, rowIndex, 0);
                            errorCell.setCellStyle(errorStyle);
                            errorCell.setCellValue(value);
                        }
                    }
                    // SXSSF keeps rows in memory until flushed. Every 1000 rows all but the most
                    // recent 1000 are written out, which keeps memory bounded for large files. Row
                    // 2 is written before the loop, so flushing does not lose it.
                    if (i != 0 && i % 1000 == 0) {
                        sheet.flushRows(1000);
                    }
                }
                this.getView().showTipNotification(ResManager.loadKDString("导入数据存在错误，请查看详情。",
                        "DimMemImportBasePlugin_4",
                        "epm-epbs-formplugin"));
                // A tip and a download are issued for every file reaching this point, including
                // files whose own result is ok.
                POIUtils.downloadFile(this.getView(), errorBook);
            }
        } catch (Throwable ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Each entry in the event is a map whose "url" value is appended to the cached list, or to
        // a new list if nothing is cached yet. Uploading the same URL twice stores it twice. The
        // cache is written only when the list is non-empty.
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()){
            urls.add((String)((Map) url).get("url"));
        }
        if (!urls.isEmpty()) {
            getPageCache().put("file_url" , SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * List.remove drops only the first occurrence of each removed URL. The list is written back
     * even when empty, so "[]" passes beforeDo's emptiness check and is then rejected by
     * checkInputStream.
     */
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            return ;
        }
        List<String> urls = SerializationUtils.fromJsonString(file_url,List.class);
        Object[] objects = evt.getUrls();
        for(Object object : objects){
            String url = (String)((Map) object).get("url");
            urls.remove(url);
        }
        getPageCache().put("file_url" , SerializationUtils.toJsonString(urls));
    }



    /**
     * Both checks compare the radio group's value with an ImportEnum index; a null value makes
     * both false.
     */
    protected boolean isAddNew() {
        return ImportEnum.IMPORTTYPE_NEW.getIndex().equals(getModel().getValue("radiogroupfield"));
    }

    protected boolean isAddAndUpdate() {
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(getModel().getValue("radiogroupfield"));
    }

    /**
     * Holds the import context for the template lookup and, after execute, the parsed data of each
     * file, in the order of the URLs.
     */
    static class BeforeDoCheck {
        private final EnumImportContext context;

        protected EnumImportContext getContext() {
            return context;
        }

        //sheet与excel行数据映射
        private List<WorkBookData> workBookDataList = null;

        public List<WorkBookData> getWorkBookDataList() {
            return workBookDataList;
        }

        public void setWorkBookDataList(List<WorkBookData> workBookDataList) {
            this.workBookDataList = workBookDataList;
        }


        public BeforeDoCheck(EnumImportContext context) {
            this.context = context;
        }


        /**
         * Each stream is parsed into its own WorkBookData. The header row is stored and checked,
         * and rows from header+2 onward are collected; the row between them is skipped.
         */
        public void execute(List<String> urls) {
            this.checkInputStream(urls);
            ExcelReader reader = new ExcelReader();
            List<WorkBookData> workBookDataList = new ArrayList<>(10);
            List<InputStream> inputStreams = ImportUtil.getImportStreams(urls);
            for (InputStream inputStream : inputStreams) {
                List<Map<Integer, String>> rows = new ArrayList<>(10000);
                WorkBookData workBookData = new WorkBookData(rows);
                try {
                    SheetHandler sheetHandler = new SheetHandler() {

                        @Override
                        public void handleRow(SheetHandler.ParsedRow parsedRow) {
                            Map<Integer, String> data = parsedRow.getData();

                            final int rowNum = parsedRow.getRowNum();
                            // The header check runs only when a row with this number is read, and
                            // it throws on mismatch. Reading therefore stops at the header, before
                            // any data row of a wrong-format file is collected.
                            if (rowNum == EnumImportBasePlugin.getHeaderRowIndex()) {
                                workBookData.setHeadMap(data);
                                checkWorkBookStyle(workBookData);
                            }
                            if (rowNum >= EnumImportBasePlugin.getHeaderRowIndex() + 2) {
                                rows.add(data);
                                // The limit counts rows per file, so the 500001st data row of one
                                // file stops the import.
                                if (rows.size() > 500000) {
                                    throw new KDBizException(ResManager.loadKDString("最多可以导入500000行数据。",
                                            "DimMemImportBasePlugin_7",
                                            "epm-epbs-formplugin"));
                                }
                            }
                        }
                    };
                    // The rowNum comparisons in handleRow depend on the numbering this flag
                    // selects.
                    sheetHandler.setReadOriginalNum(Boolean.TRUE);
                    reader.read(inputStream, sheetHandler);
                } catch (Exception ex) {
                    // On failure every opened stream is closed, including unread ones.
                    // KDBizException, such as a header mismatch or the row limit, is passed on
                    // unchanged. A NotOfficeXmlFileException is reported as an expired cached
                    // file, and anything else as a wrong format.
                    POIUtils.safeClose(Lists.newArrayList(inputStreams));
                    if (ex instanceof NotOfficeXmlFileException) {
                        throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。",
                                "DimMemImportBasePlugin_5",
                                "epm-epbs-formplugin"));
                    } else if (ex instanceof KDBizException) {
                        throw (KDBizException) ex;
                    } else {
                        throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。",
                                "DimMemImportBasePlugin_6",
                                "epm-epbs-formplugin"));
                    }
                } finally {
                    POIUtils.safeClose(Lists.newArrayList(inputStream));
                }
                workBookDataList.add(workBookData);
            }
            this.setWorkBookDataList(workBookDataList);
        }

        /**
         * Also triggered when afterRemove has left the cached list empty.
         */
        protected void checkInputStream(List<String> urls) {
            if (urls == null || urls.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请上传要导入的数据文件。",
                        "DimMemImportBasePlugin_8",
                        "epm-epbs-formplugin"));
            }
        }

        /**
         * Every failure here, including the missing-header case, reaches the user as the same
         * format message; unexpected errors are logged first.
         */
        protected void checkWorkBookStyle(WorkBookData workBookData) {
            try {
                Map<Integer, String> headRow = workBookData.getHeadMap();
                if (headRow == null) {
                    throw new KDBizException(ResManager.loadKDString("上传的文件中缺少表头信息，请下载正确的格式模板。",
                            "DimMemImportBasePlugin_9",
                            "epm-epbs-formplugin"));
                }
                // 格式比较
                ImportEntity importHead = EnumImportTemplateHeader.get(getContext()).getTemplateData(true);
                // Stored so that downErrorFile can rebuild the sheet with the same columns.
                workBookData.setImportHead(importHead);
                Map<String, Header> sheetHeaderMap = importHead.getSheetHeaderMap();
                for (Map.Entry<String, Header> entry : sheetHeaderMap.entrySet()) {
                    // Template keys are column numbers as strings. A template column absent from
                    // the file makes headRow.get return null, and trimming it throws, which the
                    // Throwable branch turns into the format message.
                    int colNum = Integer.parseInt(entry.getKey());
                    String _headStr = entry.getValue().getColumnNum();
                    if (_headStr != null) {
                        _headStr = _headStr.trim();
                    }
                    String _fileHead = headRow.get(colNum).trim();
                    if (!_fileHead.equals(_headStr)) {
                        throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。",
                                "DimMemImportBasePlugin_6",
                                "epm-epbs-formplugin"));
                    }
                }
            } catch (KDBizException ex) {
                throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。",
                        "DimMemImportBasePlugin_6",
                        "epm-epbs-formplugin"));
            } catch (Throwable ex) {
                log.error("checkWorkBookStyle-error", CommonServiceHelper.getStackTraceStr(ex));
                throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。",
                        "DimMemImportBasePlugin_6",
                        "epm-epbs-formplugin"));
            }
        }
    }

    /**
     * 表头行下标。
     */
    protected static int getHeaderRowIndex() {
        // The header is at row 2, data is read from row 4, and error rows are written from row 4.
        // Changing this value moves reading and error output together.
        return 2;
    }

}
