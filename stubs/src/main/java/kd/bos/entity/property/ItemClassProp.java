/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * A reference to a record of one of several base-data entities: another field of the same record (the
 * type field, if any) names the entity; without a type the field refers to its default entity. A record the
 * store does not hold (a user of the platform, say) still keeps its id.
 */
public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName, String defaultEntityId) {
        super(name, defaultEntityId);
        this.typePropName = typePropName;
    }

    /** The field naming the entity referred to; null when there is none. */
    public String getTypePropName() {
        return typePropName;
    }

    /** The record of this id in the entity the type names (the default entity when it names none). */
    public Object convert(Object v, String entityId) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        String entity = entityId == null || entityId.isEmpty() ? getBaseEntityId() : entityId;
        long id = v instanceof Number ? ((Number) v).longValue() : v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
        if (id == 0L) {
            return null;
        }
        DynamicObject loaded = host.Store.get().loadOne(entity, id);
        if (loaded == null) {
            loaded = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            loaded.set("id", id);
        }
        return loaded;
    }

    @Override
    public Object convert(Object v) {
        return convert(v, null);
    }
}
