/*
 * Groups the record states into six states for display, each with a number, a localized name and
 * the record states it covers, and builds lookup maps in both directions from that grouping. Each
 * of the eleven record states appears under exactly one shown state, so the two maps agree with
 * each other.
 */
package kd.epm.epbs.business.erp.enums;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a record's state is shown in lists: several record states show as one.
 */
public enum McSchemeRecordShowStatusEnum {
    /**
     * A new record (NULL) and the two success steps before the notice all show as reporting, so a
     * record still being prepared shows neither as failed nor as waiting.
     */
    REPORTING("1", "上报中", McSchemeRecordStatusEnum.NULL, McSchemeRecordStatusEnum.SNAPSHOT_SUCCESS, McSchemeRecordStatusEnum.INTEGRATION_SUCCESS),
    WAIT_RECEIVE("2", "待接收", McSchemeRecordStatusEnum.WAIT_RECEIVE),
    /**
     * Every failure step, from validation to notice, collapses into this one shown state.
     */
    FAIL("3", "上报失败", McSchemeRecordStatusEnum.VALIDATE_FAIL, McSchemeRecordStatusEnum.SNAPSHOT_FAIL, McSchemeRecordStatusEnum.INTEGRATION_FAIL,
            McSchemeRecordStatusEnum.NOTICE_FAIL),
    PORTION_RECEIVE("4", "部分接收", McSchemeRecordStatusEnum.PORTION_RECEIVE),
    ALL_RECEIVE("5", "已接收", McSchemeRecordStatusEnum.ALL_RECEIVE),
    CANCEL("6", "已取消", McSchemeRecordStatusEnum.CANCEL);

    private final String number;
    private final String name;
    /**
     * Fixed-size list over the constructor's varargs array, holding the covered record states in
     * the order they are declared.
     */
    private final List<McSchemeRecordStatusEnum> statuses;

    McSchemeRecordShowStatusEnum(String number, String name, McSchemeRecordStatusEnum... statuses) {
        this.number = number;
        this.name = name;
        this.statuses = Arrays.asList(statuses);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The name is the fallback text, and the resource key is built from the number, e.g.
        // "McSchemeRecordShowStatusEnum_3" for FAIL, so renumbering a constant changes which
        // translation it loads.
        return ResManager.loadKDString(name, "McSchemeRecordShowStatusEnum_" + number, "epm-epbs-business");
    }

    /** Record state number to the name it shows as. */
    public static Map<String, String> getStatusNumberMapShowStatusName() {
        // Keyed by record state number: "5" (SNAPSHOT_FAIL) maps to FAIL's name. Since each record
        // state sits under one shown state, no put overwrites another.
        Map<String, String> map = new LinkedHashMap<>();
        for (McSchemeRecordShowStatusEnum show : values()) {
            show.statuses.forEach(s -> map.put(s.getNumber(), show.getName()));
        }
        return map;
    }

    /** Shown state number to the record state numbers it covers. */
    public static Map<String, List<String>> getShowStatusNumberMapStatusNumber() {
        // Values keep constructor order, e.g. REPORTING's "1" maps to ["0", "1", "2"].
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (McSchemeRecordShowStatusEnum show : values()) {
            map.put(show.number, show.statuses.stream().map(McSchemeRecordStatusEnum::getNumber).collect(java.util.stream.Collectors.toList()));
        }
        return map;
    }
}
