package kd.epm.epbs.business.permission.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers of data roles.
 */
public class DataRoleUtils {
    /** The data of a node of a data role's tree: the model and the entity the node stands for. */
    public static Map<String, Object> genTreeNodeData(long modelId, String entityNumber) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("model", modelId);
        data.put("entitynumber", entityNumber);
        return data;
    }
}
