/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return host.Meta.require(entityNumber).entityType();
    }
}
