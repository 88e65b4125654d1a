package kd.epm.epbs.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of records of a search: the page number, its size, the total found and the records.
 */
public class Page<T> implements Serializable {
    private final int pageNo;
    private final int pageSize;
    private final long total;
    private final List<T> records;

    public Page(int pageNo, int pageSize, long total, List<T> records) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.total = total;
        this.records = records == null ? new ArrayList<>() : records;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTotal() {
        return total;
    }

    public List<T> getRecords() {
        return records;
    }
}
