package kd.epm.epbs.business.model.impor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * Imports workbooks read by its context, one after the other: each non-blank data row is read into a
 * row object (a subclass says how, and records what is wrong with the row), then a subclass checks the
 * rows against each other and the store and saves the good ones. What is wrong is kept on the workbook
 * by sheet row index; a workbook with no data row gets a message of its own.
 *
 * @param <C> the context
 * @param <R> what a data row is read into
 */
public abstract class ExcelImportHandler<C extends ExcelImportContext, R> {
    private final C context;

    protected ExcelImportHandler(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }

    /**
     * Imports the workbooks, setting each one's outcome. An error that is not about the rows (the store
     * failing) is thrown and ends the import.
     */
    public void execute(List<WorkBookData> workBookDataList) {
        int dataBegin = context.getHeaderRowIndex() + 2;
        for (WorkBookData book : workBookDataList) {
            ValidResult<String> valid = new ValidResult<>();
            ImportEntity head = book.getImportHead() != null ? book.getImportHead() : context.getTemplateData(true);
            Map<Integer, R> rows = new LinkedHashMap<>();
            List<Map<Integer, String>> sheetRows = book.getRows();
            for (int i = 0; i < sheetRows.size(); i++) {
                Map<String, String> data = ExcelImportContext.toFieldMap(head, sheetRows.get(i));
                if (ExcelImportContext.isBlank(data)) {
                    continue;
                }
                int rowIndex = i + dataBegin;
                try {
                    R row = readRow(rowIndex, data, valid);
                    if (row != null) {
                        rows.put(rowIndex, row);
                    }
                } catch (KDBizException e) {
                    valid.addError(String.valueOf(rowIndex), e.getMessage());
                }
            }
            if (rows.isEmpty() && valid.isOk()) {
                valid.setErrMsg(ResManager.loadKDString("导入文件中没有数据。", "ExcelImportHandler_0", "epm-epbs-business"));
            } else {
                importRows(rows, valid);
            }
            sortByRow(valid);
            book.setValidResult(valid);
        }
    }

    /**
     * Reads a data row (field key to trimmed cell text). What is wrong with the row alone is recorded
     * in valid under the row index as text, or thrown as a KDBizException (the row is then dropped).
     */
    protected abstract R readRow(int rowIndex, Map<String, String> data, ValidResult<String> valid);

    /**
     * Checks the rows of a workbook (by sheet row index) against each other and the store, records
     * what is wrong in valid, and saves the rows with nothing wrong.
     */
    protected abstract void importRows(Map<Integer, R> rows, ValidResult<String> valid);

    /** Puts the messages of the rows in the order of the rows. */
    private static void sortByRow(ValidResult<String> valid) {
        Map<String, String> messages = valid.getValidResultMap();
        List<Map.Entry<String, String>> entries = new ArrayList<>();
        for (Map.Entry<String, String> e : messages.entrySet()) {
            entries.add(Map.entry(e.getKey(), e.getValue()));
        }
        entries.sort(Comparator.comparingInt(e -> Integer.parseInt(e.getKey())));
        messages.clear();
        for (Map.Entry<String, String> e : entries) {
            messages.put(e.getKey(), e.getValue());
        }
    }

    /** The key of a row in a ValidResult. */
    protected static String rowKey(int rowIndex) {
        return String.valueOf(rowIndex);
    }
}
