package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * New records of an entity.
 */
public class DynamicObjectUtils {
    public static DynamicObject newDynamicObject(String entityNumber) {
        return BusinessDataServiceHelper.newDynamicObject(entityNumber);
    }
}
