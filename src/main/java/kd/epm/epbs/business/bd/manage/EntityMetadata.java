package kd.epm.epbs.business.bd.manage;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;

/**
 * The fields of an entity as a base-data object refers to them: by key, dotted through base data
 * ("group.number").
 */
public class EntityMetadata {
    private final DynamicObjectType type;

    public EntityMetadata(String entityNumber) {
        this.type = EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** The field of this key; null when the entity has none. */
    public RefFieldProp getRefFieldProp(String propKey) {
        DynamicObjectType t = type;
        StringBuilder displayName = new StringBuilder();
        IDataEntityProperty p = null;
        for (String seg : propKey.split("\\.")) {
            p = t == null ? null : t.getProperty(seg);
            if (!(p instanceof FieldProp)) {
                return null;
            }
            displayName.append(displayName.length() == 0 ? "" : ".").append(((FieldProp) p).getDisplayName().getLocaleValue());
            t = p instanceof BasedataProp ? ((BasedataProp) p).getComplexType() : null;
        }
        return new RefFieldProp(propKey, displayName.toString(), (FieldProp) p);
    }

    /**
     * A field: its key, its display name, and how its values are shown (conversion "combo" or "boolean",
     * with the text of each value; empty when shown as they are).
     */
    public static class RefFieldProp {
        private final String name;
        private final String displayName;
        private final String conversion;
        private final Map<String, String> texts = new LinkedHashMap<>();

        RefFieldProp(String name, String displayName, FieldProp prop) {
            this.name = name;
            this.displayName = displayName;
            if (prop instanceof ComboProp) {
                conversion = "combo";
                for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                    texts.put(item.getValue(), item.getName().getLocaleValue());
                }
            } else if ("boolean".equals(prop.getKind())) {
                conversion = "boolean";
                texts.put("true", "是");
                texts.put("false", "否");
            } else {
                conversion = "";
            }
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getConversion() {
            return conversion;
        }

        public Map<String, String> getTexts() {
            return texts;
        }
    }
}
