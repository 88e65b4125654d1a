/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.report;

/** How a report reads its rows in batches: rows per batch, the most rows kept, the batch being read. */
public interface IReportBatchQueryInfo {
    void setCountPerBatch(int countPerBatch);

    int getCountPerBatch();

    void setMaxRowCountCached(int maxRowCountCached);

    int getMaxRowCountCached();

    int getCurrentBatchIndex();
}
