/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {
    /**
     * The columns a filter grid offers on an entity: each field of the main record (fieldName, caption);
     * a base-data field offers the number and name of the record it refers to.
     */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : parameter.getEntityType().getProperties()) {
            if (!(p instanceof FieldProp) || "id".equals(p.getName())) {
                continue;
            }
            String caption = ((FieldProp) p).getDisplayName().getLocaleValue();
            if (p instanceof BasedataProp) {
                for (String sub : new String[]{"number", "name"}) {
                    if (((BasedataProp) p).getComplexType() != null && ((BasedataProp) p).getComplexType().getProperty(sub) != null) {
                        columns.add(column(p.getName() + "." + sub, caption + "." + sub));
                    }
                }
            } else {
                columns.add(column(p.getName(), caption));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String caption) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("fieldName", fieldName);
        c.put("caption", caption);
        return c;
    }
}
