/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The caption of the property (its name when it has none). */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }

    /** The value of the property on the record. */
    default Object getValueFast(kd.bos.dataentity.entity.DynamicObject obj) {
        return obj.get(getName());
    }

    /** The property's metadata as plain values (a base-data field names its entity under _dynamicComplexPropertyType). */
    default java.util.Map<String, Object> buildPlainStrMap() {
        return new java.util.HashMap<>();
    }
}
