/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a form's or entity's main record, built from its metadata. */
public class MainEntityType extends DynamicObjectType {
    private LocaleString displayName;
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Adds a property to a type built at run time. */
    public void registerSimpleProperty(kd.bos.entity.property.FieldProp prop) {
        addProperty(prop);
    }

    public void registerComplexProperty(kd.bos.entity.property.BasedataProp prop) {
        addProperty(prop);
    }
}
