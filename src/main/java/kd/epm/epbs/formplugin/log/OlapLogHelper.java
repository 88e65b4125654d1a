package kd.epm.epbs.formplugin.log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;

/**
 * Shared steps of the multidimensional log reports: how many records one query shows, and the member
 * combinations of the members picked in each dimension.
 */
public class OlapLogHelper {
    /** The parameter of the suite (model 0) that limits the rows of one log query. */
    public static final String PAGE_SIZE_PARAM = "POlapLogPageSize";
    private static final int DEFAULT_PAGE_SIZE = 5000;

    public static int getPageSize() {
        int size = ParamSettingServiceHelper.getInt(0L, PAGE_SIZE_PARAM);
        return size > 0 ? size : DEFAULT_PAGE_SIZE;
    }

    /**
     * Every combination of one member from each dimension, e.g. {E: [e1, e2], A: [a1]} gives
     * [{E: e1, A: a1}, {E: e2, A: a1}]; no dimensions give one empty combination.
     */
    public static List<Map<String, String>> cartesianDimMember(Map<String, List<String>> dimMembers) {
        List<Map<String, String>> groups = new ArrayList<>();
        groups.add(new LinkedHashMap<>());
        for (Map.Entry<String, List<String>> dim : dimMembers.entrySet()) {
            List<Map<String, String>> next = new ArrayList<>();
            for (Map<String, String> group : groups) {
                for (String member : dim.getValue()) {
                    Map<String, String> g = new LinkedHashMap<>(group);
                    g.put(dim.getKey(), member);
                    next.add(g);
                }
            }
            groups = next;
        }
        return groups;
    }
}
