package kd.epm.epbs.business.bd.manage.task.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a base-data import did: how many rows went in, how many failed (each failed row as its column
 * values, with why), and the file the failed rows were exported to.
 */
public class DivisionBaseDataResult implements Serializable {
    private int successCount;
    private int failCount;
    private List<Map<String, String>> failRows = new ArrayList<>();
    private String url;

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public List<Map<String, String>> getFailRows() {
        return failRows;
    }

    public void setFailRows(List<Map<String, String>> failRows) {
        this.failRows = failRows;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
