/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** What a report query is run with: the filter values, custom parameters and filters the form adds, batch reading. */
public class ReportQueryParam implements Serializable {
    private FilterInfo filter;
    private final Map<String, Object> customParam = new HashMap<>();
    private List<QFilter> customFilter = new ArrayList<>();
    private final BatchInfo batchInfo = new BatchInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter == null ? new ArrayList<>() : customFilter;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }

    /** Batch reading of the query (host plumbing: the report sets the batch it reads). */
    public static class BatchInfo implements IReportBatchQueryInfo, Serializable {
        private int countPerBatch = 1000;
        private int maxRowCountCached = 10000;
        private int currentBatchIndex;

        @Override
        public void setCountPerBatch(int countPerBatch) {
            this.countPerBatch = countPerBatch;
        }

        @Override
        public int getCountPerBatch() {
            return countPerBatch;
        }

        @Override
        public void setMaxRowCountCached(int maxRowCountCached) {
            this.maxRowCountCached = maxRowCountCached;
        }

        @Override
        public int getMaxRowCountCached() {
            return maxRowCountCached;
        }

        @Override
        public int getCurrentBatchIndex() {
            return currentBatchIndex;
        }

        public void setCurrentBatchIndex(int currentBatchIndex) {
            this.currentBatchIndex = currentBatchIndex;
        }
    }
}
