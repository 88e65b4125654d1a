package kd.epm.epbs.business.model.impor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.util.StringUtils;

/**
 * What an Excel import works with: the template of its sheet (a subclass gives it), the uploaded
 * workbooks read into rows, the rows as field maps, and whether existing records are updated.
 * <p>
 * The first sheet of each .xlsx file is read: the header row (index 2) must hold the template's field
 * keys in the template's columns (more columns to the right are allowed), and the data begins two rows
 * below it.
 */
public abstract class ExcelImportContext {
    /** The most data rows one workbook may have. */
    public static final int MAX_ROW_COUNT = 500000;

    private MemberOperEnum operationType = MemberOperEnum.ADD;
    private final List<Map<String, Object>> excelDataList = new ArrayList<>();

    /** The layout of the sheet: for an import only the columns that are read, for an export all. */
    public abstract ImportEntity getTemplateData(boolean forImport);

    /** The sheet row of the field keys; data rows begin two rows below it. */
    public int getHeaderRowIndex() {
        return FileImportUtils.HEADER_ROW_INDEX;
    }

    public MemberOperEnum getOperationType() {
        return operationType;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }

    /** Whether rows of existing records update them (else they are refused). */
    public boolean isAddAndUpdate() {
        return MemberOperEnum.ADD_AND_UPDATE == operationType;
    }

    /**
     * The non-blank data rows of the workbooks last read, each as field key to cell text (trimmed), in
     * the order of the files and rows.
     */
    public List<Map<String, Object>> getExcelDataList() {
        return excelDataList;
    }

    /**
     * Reads the uploaded files, one workbook each in the order given, checking each header row against
     * the import template. Throws (KDBizException) when there is no file, a file cannot be read or is
     * not of the template, or a sheet has more than MAX_ROW_COUNT data rows.
     */
    public List<WorkBookData> readExcelData(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请上传要导入的数据文件。", "ExcelImportContext_0", "epm-epbs-business"));
        }
        ImportEntity template = getTemplateData(true);
        excelDataList.clear();
        List<WorkBookData> books = new ArrayList<>(urls.size());
        for (String url : urls) {
            WorkBookData book = readWorkBook(url);
            checkHead(book, template);
            book.setImportHead(template);
            books.add(book);
            for (Map<Integer, String> row : book.getRows()) {
                Map<String, String> data = toFieldMap(template, row);
                if (!isBlank(data)) {
                    excelDataList.add(new LinkedHashMap<>(data));
                }
            }
        }
        return books;
    }

    /** The cells of a data row by field key (trimmed text; a missing cell is ""). */
    public static Map<String, String> toFieldMap(ImportEntity template, Map<Integer, String> row) {
        Map<String, String> data = new LinkedHashMap<>();
        for (Map.Entry<String, Header> e : template.getSheetHeaderMap().entrySet()) {
            String value = row.get(Integer.parseInt(e.getKey()));
            data.put(e.getValue().getColumnNum(), value == null ? "" : value.trim());
        }
        return data;
    }

    /** Whether every cell of a row (as a field map) is blank. */
    public static boolean isBlank(Map<String, String> data) {
        for (String v : data.values()) {
            if (StringUtils.isNotEmpty(v)) {
                return false;
            }
        }
        return true;
    }

    /** The stream of an uploaded file: an address with a scheme (file:, http:, ...) or a local path. */
    protected InputStream openStream(String url) throws IOException {
        int colon = url.indexOf(':');
        if (colon > 1 && url.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.\\-]*")) {
            return URI.create(url).toURL().openStream();
        }
        return Files.newInputStream(Path.of(url));
    }

    private WorkBookData readWorkBook(String url) {
        int dataBegin = getHeaderRowIndex() + 2;
        List<Map<Integer, String>> rows = new ArrayList<>();
        WorkBookData book = new WorkBookData(rows);
        InputStream in;
        try {
            in = openStream(url);
        } catch (IOException | IllegalArgumentException e) {
            throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。", "ExcelImportContext_1", "epm-epbs-business"));
        }
        OPCPackage pkg = null;
        try {
            pkg = OPCPackage.open(in);
            XSSFReader reader = new XSSFReader(pkg);
            Iterator<InputStream> sheets = reader.getSheetsData();
            if (!sheets.hasNext()) {
                throw formatError();
            }
            SheetRows handler = new SheetRows(book, dataBegin);
            try (InputStream sheet = sheets.next()) {
                XMLReader parser = XMLHelper.newXMLReader();
                parser.setContentHandler(new XSSFSheetXMLHandler(reader.getStylesTable(), new ReadOnlySharedStringsTable(pkg),
                        handler, new DataFormatter(), false));
                parser.parse(new InputSource(sheet));
            }
        } catch (KDBizException e) {
            throw e;
        } catch (NotOfficeXmlFileException e) {
            throw formatError();
        } catch (Exception e) {
            KDBizException biz = findBizException(e);
            throw biz != null ? biz : formatError();
        } finally {
            if (pkg != null) {
                pkg.revert();
            }
            try {
                in.close();
            } catch (IOException ignored) {
                // the file was read, or failed for a reason already told
            }
        }
        return book;
    }

    /** Every column of the template must hold its field key in the file's header row. */
    private void checkHead(WorkBookData book, ImportEntity template) {
        Map<Integer, String> head = book.getHeadMap();
        if (head == null) {
            throw new KDBizException(ResManager.loadKDString("上传的文件中缺少表头信息，请下载正确的格式模板。", "ExcelImportContext_2", "epm-epbs-business"));
        }
        for (Map.Entry<String, Header> e : template.getSheetHeaderMap().entrySet()) {
            String inFile = head.get(Integer.parseInt(e.getKey()));
            String key = e.getValue().getColumnNum();
            if (inFile == null || key == null || !inFile.trim().equals(key.trim())) {
                throw formatError();
            }
        }
    }

    private static KDBizException formatError() {
        return new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "ExcelImportContext_3", "epm-epbs-business"));
    }

    private static KDBizException findBizException(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof KDBizException) {
                return (KDBizException) t;
            }
        }
        return null;
    }

    /** Collects the header row and the data rows of a sheet as it is streamed. */
    private static final class SheetRows implements XSSFSheetXMLHandler.SheetContentsHandler {
        private final WorkBookData book;
        private final int headerRow;
        private final int dataBegin;
        private Map<Integer, String> current;
        private int currentCol;

        SheetRows(WorkBookData book, int dataBegin) {
            this.book = book;
            this.dataBegin = dataBegin;
            this.headerRow = dataBegin - 2;
        }

        @Override
        public void startRow(int rowNum) {
            current = new TreeMap<>();
            currentCol = -1;
        }

        @Override
        public void endRow(int rowNum) {
            if (rowNum == headerRow) {
                book.setHeadMap(current);
            } else if (rowNum >= dataBegin && !current.isEmpty()) {
                // a row without values is kept only as the gap before a later row with values
                List<Map<Integer, String>> rows = book.getRows();
                int index = rowNum - dataBegin;
                if (index >= MAX_ROW_COUNT) {
                    throw new KDBizException(String.format(ResManager.loadKDString("最多可以导入%s行数据。", "ExcelImportContext_4",
                            "epm-epbs-business"), MAX_ROW_COUNT));
                }
                while (rows.size() < index) {
                    rows.add(new TreeMap<>());
                }
                rows.add(current);
            }
        }

        @Override
        public void cell(String cellReference, String formattedValue, XSSFComment comment) {
            currentCol = cellReference == null ? currentCol + 1 : new CellReference(cellReference).getCol();
            if (formattedValue != null && !formattedValue.isEmpty()) {
                current.put(currentCol, formattedValue);
            }
        }
    }
}
