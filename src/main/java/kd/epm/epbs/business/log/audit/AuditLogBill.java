package kd.epm.epbs.business.log.audit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One record of a model's audit log: the event, the user (bos_user) and address, the operation type and
 * transaction, when it happened (as text), the new value and the cell's member per dimension (by
 * lower-case dimension number, as "number name").
 */
public class AuditLogBill implements Serializable {
    private String eventId;
    private DynamicObject userDy;
    private String ip;
    private String operateType;
    private String transactionType;
    private String operateTime;
    private String newValue;
    private final Map<String, String> dimMemberToDojMap = new LinkedHashMap<>();

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public DynamicObject getUserDy() {
        return userDy;
    }

    public void setUserDy(DynamicObject userDy) {
        this.userDy = userDy;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(String operateTime) {
        this.operateTime = operateTime;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public Map<String, String> getDimMemberToDojMap() {
        return dimMemberToDojMap;
    }
}
