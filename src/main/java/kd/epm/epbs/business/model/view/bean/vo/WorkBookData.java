package kd.epm.epbs.business.model.view.bean.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * One uploaded workbook of an import: its data rows (row i is the sheet row header index + 2 + i; a
 * row maps the column index to the cell text, a blank row is empty), its header row, the template it
 * was checked against, and the outcome of importing it (ok until an import says otherwise).
 */
public class WorkBookData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Map<Integer, String>> rows;
    private Map<Integer, String> headMap;
    private ImportEntity importHead;
    private ValidResult<String> validResult = new ValidResult<>();

    public WorkBookData(List<Map<Integer, String>> rows) {
        this.rows = rows;
    }

    public List<Map<Integer, String>> getRows() {
        return rows;
    }

    public Map<Integer, String> getHeadMap() {
        return headMap;
    }

    public void setHeadMap(Map<Integer, String> headMap) {
        this.headMap = headMap;
    }

    public ImportEntity getImportHead() {
        return importHead;
    }

    public void setImportHead(ImportEntity importHead) {
        this.importHead = importHead;
    }

    public ValidResult<String> getValidResult() {
        return validResult;
    }

    public void setValidResult(ValidResult<String> validResult) {
        this.validResult = validResult;
    }
}
