/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return host.Meta.require(entityNumber).entityType();
    }
}
