/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Rows of a data set as plain records. */
public class ORMUtil {
    /** The rows as records of a type named entityName, one property per column of the data set. */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String column : dataSet.getRowMeta().getFieldNames()) {
            type.addProperty(new DynamicSimpleProperty(column));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject o = new DynamicObject(type);
            for (String column : dataSet.getRowMeta().getFieldNames()) {
                o.set(column, row.get(column));
            }
            rows.add(o);
        }
        return rows;
    }
}
