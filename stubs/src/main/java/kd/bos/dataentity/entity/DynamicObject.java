/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A record typed by a DynamicObjectType; a value is kept per property name. */
public class DynamicObject implements Serializable {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private transient DataEntityState dataEntityState;

    private transient java.util.BitSet lastDirty;

    /** Which properties changed last (by index). */
    public java.util.BitSet getLastDirty() {
        if (lastDirty == null) {
            lastDirty = new java.util.BitSet();
        }
        return lastDirty;
    }

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty) {
                Object d = ((DynamicProperty) p).getDefaultValue();
                if (d instanceof DynamicObjectCollection) {
                    d = kd.bos.entity.property.EntryProp.newRows(((DynamicObjectCollection) d).getDynamicObjectType(), this);
                }
                values.put(p.getName().toLowerCase(), d);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type != null && type.getProperty(name) != null;
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.endsWith("_id") && values.get(key.substring(0, key.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(key.substring(0, key.length() - 3))).getPkValue();
        }
        if (key.endsWith("_id") && values.containsKey(key.substring(0, key.length() - 3)) && values.get(key.substring(0, key.length() - 3)) == null
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp) {
            return ((kd.bos.entity.property.BasedataProp) type.getProperty(name.substring(0, name.length() - 3))).emptyKey();
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.containsKey(name.substring(0, dot).toLowerCase())) {
            Object head = values.get(name.substring(0, dot).toLowerCase());
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (type != null && type.getProperty(name) instanceof DynamicProperty) {
            // a property registered on the type after this record was made: its default until set
            return ((DynamicProperty) type.getProperty(name)).getDefaultValue();
        }
        throw new IllegalArgumentException("property " + name + " is not in " + type);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (p == null && type != null && name.toLowerCase().endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp) {
            setRefId((kd.bos.entity.property.BasedataProp) type.getProperty(name.substring(0, name.length() - 3)), value);
            return;
        }
        if (p == null && type != null && !values.containsKey(name.toLowerCase())) {
            throw new IllegalArgumentException("property " + name + " is not in " + type);
        }
        if (p instanceof kd.bos.entity.property.ItemClassProp && ((kd.bos.entity.property.ItemClassProp) p).getTypePropName() != null) {
            // a reference whose entity another field of the record names
            Object type = values.get(((kd.bos.entity.property.ItemClassProp) p).getTypePropName().toLowerCase());
            values.put(name.toLowerCase(), ((kd.bos.entity.property.ItemClassProp) p).convert(value, type == null ? null : type.toString()));
            return;
        }
        values.put(name.toLowerCase(), p instanceof DynamicProperty ? ((DynamicProperty) p).convert(value) : value);
    }

    /**
     * Sets the id of a base-data reference (name_id): the record of that id, or, for a record not stored
     * yet, a record of the referenced type that carries only the id.
     */
    private void setRefId(kd.bos.entity.property.BasedataProp ref, Object id) {
        String key = ref.getName().toLowerCase();
        Object current = values.get(key);
        if (current instanceof DynamicObject && id != null && id.toString().equals(String.valueOf(((DynamicObject) current).getPkValue()))) {
            return;
        }
        Object loaded = ref.convert(id);
        boolean none = id == null || id.toString().trim().isEmpty() || id instanceof Number && ((Number) id).longValue() == 0L;
        if (loaded == null && !none && ref.getComplexType() != null) {
            DynamicObject pending = new DynamicObject(ref.getComplexType());
            pending.set("id", id);
            loaded = pending;
        }
        values.put(key, loaded);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        // rows of a field of several base-data records: none give no text
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) {
            return null;
        }
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString || v == null ? (ILocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
