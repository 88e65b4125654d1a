/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The property's metadata as plain values (a base-data field names its entity under _dynamicComplexPropertyType). */
    default java.util.Map<String, Object> buildPlainStrMap() {
        return new java.util.HashMap<>();
    }
}
