/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** A type of DynamicObject: a name, the table behind it and its properties. */
public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {
    protected String name;
    protected String alias;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Table name in the store. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty p) {
        if (p instanceof DynamicProperty) {
            ((DynamicProperty) p).setParent(this);
        }
        properties.add(p);
    }

    /** Adds a property of a plain value unless the type has one of that name. */
    public void registerSimpleProperty(DynamicSimpleProperty prop) {
        if (getProperty(prop.getName()) == null) {
            addProperty(prop);
        }
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty getPrimaryKey() {
        return (DynamicProperty) properties.get("id");
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            copy.addProperty(p instanceof DynamicProperty ? ((DynamicProperty) p).clone() : p);
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
