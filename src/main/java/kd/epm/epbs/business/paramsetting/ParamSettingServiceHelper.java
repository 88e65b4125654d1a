/*
 * Reads and writes settings as text, one epbs_paramsetting row per model id and key (kept in
 * "number"). The typed getters parse what getValue returns, so a missing row and a blank value
 * read the same way.
 */
package kd.epm.epbs.business.paramsetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Parameter settings of a model (model 0: the suite's own settings), kept in epbs_paramsetting as text.
 * A setting that is not stored reads as false or 0.
 */
public class ParamSettingServiceHelper {
    private static final String ENTITY = "epbs_paramsetting";

    public static boolean getBoolean(long modelId, String key) {
        // Only "1" or "true" (in any case) count as true; null, "0", "yes" and anything else give
        // false.
        String v = getValue(modelId, key);
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    public static int getInt(long modelId, String key) {
        String v = getValue(modelId, key);
        // A missing or blank value gives 0, and surrounding spaces are trimmed, so " 12 " gives
        // 12. Other non-numeric text throws NumberFormatException.
        return v == null || v.trim().isEmpty() ? 0 : Integer.parseInt(v.trim());
    }

    public static String getValue(long modelId, String key) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", filter(modelId, key));
        return row == null ? null : row.getString("value");
    }

    public static void setValue(long modelId, String key, String value) {
        // Loading the existing row first and updating it keeps one row per model and key. A new
        // row is made only when none matches, so repeated saves do not add duplicates.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,model,number,value", filter(modelId, key));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
            row.set("number", key);
        }
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static QFilter[] filter(long modelId, String key) {
        // Both conditions must hold: the row's model and its number must equal the given key.
        return new QFilter("model", "=", modelId).and(new QFilter("number", "=", key)).toArray();
    }
}
