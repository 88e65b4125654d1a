/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of a dynamic type; the value lives in the owning DynamicObject under the property name. */
public class DynamicProperty implements IDataEntityProperty, Serializable, Cloneable {
    protected String name;
    protected DynamicObjectType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Value a new object starts with. */
    public Object getDefaultValue() {
        return null;
    }

    /** Turns a value given to set() into the value kept. */
    public Object convert(Object value) {
        return value;
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    /** The value of this property on the record. */
    public Object getValueFast(DynamicObject obj) {
        return getValue(obj);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }

    @Override
    public DynamicProperty clone() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
