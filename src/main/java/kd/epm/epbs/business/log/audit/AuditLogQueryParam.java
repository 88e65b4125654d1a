package kd.epm.epbs.business.log.audit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.common.cache.model.Dimension;

/**
 * What a multidimensional log is searched by: model and cube, the time span, users, operation types
 * (numbers joined with ","), the dimensions and the members picked in each, and how rows are shown.
 */
public class AuditLogQueryParam implements Serializable {
    private final long modelId;
    private String cubeNumber;
    private Date startTime;
    private Date endTime;
    private Long[] userIds;
    private String transactionTag;
    private List<Dimension> dimensionList = new ArrayList<>();
    private final Map<String, Set<String>> dimMemberMap = new LinkedHashMap<>();
    private IOlapLogListFunction function;

    public AuditLogQueryParam(long modelId, String cubeNumber, Date start, Date end) {
        this.modelId = modelId;
        this.cubeNumber = cubeNumber;
        this.startTime = start;
        this.endTime = end;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long[] getUserIds() {
        return userIds;
    }

    public void setUserIds(Long[] userIds) {
        this.userIds = userIds;
    }

    public String getTransactionTag() {
        return transactionTag;
    }

    public void setTransactionTag(String transactionTag) {
        this.transactionTag = transactionTag;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList == null ? new ArrayList<>() : new ArrayList<>(dimensionList);
    }

    /** The member numbers picked in each dimension (an empty set: none picked). */
    public Map<String, Set<String>> getDimMemberMap() {
        return dimMemberMap;
    }

    /**
     * The members picked per dimension, as a dimension panel gives them: a set or list of numbers, a list
     * of picked members (each with its "number"), numbers joined with ",", or nothing.
     */
    public void setDimMemberMap(Map<String, ?> members) {
        dimMemberMap.clear();
        if (members != null) {
            members.forEach((dim, value) -> dimMemberMap.put(dim, numbers(value)));
        }
    }

    private static Set<String> numbers(Object value) {
        Set<String> set = new LinkedHashSet<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                Object number = o instanceof Map ? ((Map<?, ?>) o).get("number") : o;
                if (number != null && !number.toString().isEmpty()) {
                    set.add(number.toString());
                }
            }
        } else if (value != null) {
            for (String s : value.toString().split(",")) {
                if (!s.trim().isEmpty()) {
                    set.add(s.trim());
                }
            }
        }
        return set;
    }

    public IOlapLogListFunction getFunction() {
        return function;
    }

    public void setFunction(IOlapLogListFunction function) {
        this.function = function;
    }
}
