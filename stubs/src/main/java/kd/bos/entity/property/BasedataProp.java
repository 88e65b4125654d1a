/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** A reference to a base-data record; the value is the loaded record, its id is kept in column f{name}id. */
public class BasedataProp extends FieldProp {
    private String baseEntityId;
    private transient DynamicObjectType complexType;

    public BasedataProp() {
        this.kind = "basedata";
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.alias = "f" + name + "id";
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public java.util.Map<String, Object> buildPlainStrMap() {
        java.util.Map<String, Object> map = super.buildPlainStrMap();
        map.put("_dynamicComplexPropertyType", java.util.Map.of("_name", baseEntityId));
        return map;
    }

    /** Whether the referenced entity's key is a text (else a long). */
    private boolean textKey() {
        DynamicObjectType t = getComplexType();
        return t != null && t.getProperty("id") instanceof FieldProp && "text".equals(((FieldProp) t.getProperty("id")).getKind());
    }

    /** What a column or an x_id holds for no reference: 0, or an empty text key. */
    public Object emptyKey() {
        return textKey() ? "" : 0L;
    }

    @Override
    public String getSqlType() {
        return textKey() ? "VARCHAR" : "BIGINT";
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        if (textKey()) {
            return v.toString().trim().isEmpty() ? null : host.Store.get().loadOne(baseEntityId, v.toString().trim());
        }
        long id = v instanceof Number ? ((Number) v).longValue() : v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
        return id == 0L ? null : host.Store.get().loadOne(baseEntityId, id);
    }

    /** The referenced id; 0 when there is none. */
    @Override
    public Object toDb(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? emptyKey() : v;
    }

    @Override
    public Object fromDb(Object v) {
        return convert(v);
    }

    private LongProp refIdProp;
    private String refIdPropName;

    /** The property that holds the referenced id (name_id). */
    public void setRefIdProp(LongProp refIdProp) {
        this.refIdProp = refIdProp;
    }

    public LongProp getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
