package kd.epm.epbs.business.log.olap;

import java.io.Serializable;

/**
 * One transaction that changed a cell: which member combination of the query it belongs to (its index),
 * the operation, when (as text), the value it left, its trace id and transaction id.
 */
public class TransactionTraceInfo implements Serializable {
    private final int groupIndex;
    private final OlapOpLog opLog;
    private final String time;
    private final String value;
    private final Long traceId;
    private final String transactionId;

    public TransactionTraceInfo(int groupIndex, OlapOpLog opLog, String time, String value, Long traceId, String transactionId) {
        this.groupIndex = groupIndex;
        this.opLog = opLog;
        this.time = time;
        this.value = value;
        this.traceId = traceId;
        this.transactionId = transactionId;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public OlapOpLog getOpLog() {
        return opLog;
    }

    public String getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }

    public Long getTraceId() {
        return traceId;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
