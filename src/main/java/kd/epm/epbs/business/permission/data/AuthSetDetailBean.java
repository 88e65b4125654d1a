package kd.epm.epbs.business.permission.data;

import java.io.Serializable;

/**
 * One part of a row of an authorization set: the entity and number of what it names (a dimension, a
 * business set, a referenced model), its name, and the row (group) it belongs to.
 */
public class AuthSetDetailBean implements Serializable {
    private final Long groupId;
    private final String entityNumber;
    private final String dimNumber;
    private final String name;

    public AuthSetDetailBean(long groupId, String entityNumber, String dimNumber, String name) {
        this.groupId = groupId;
        this.entityNumber = entityNumber;
        this.dimNumber = dimNumber;
        this.name = name;
    }

    /** A part of no row yet (group 0). */
    public AuthSetDetailBean(String entityNumber, String dimNumber, String name) {
        this(0L, entityNumber, dimNumber, name);
    }

    /** A part from its value "entity#number" (a value without "#" is the number alone). */
    public static AuthSetDetailBean createInstance(String value, String name) {
        int sharp = value.indexOf('#');
        return sharp < 0 ? new AuthSetDetailBean(null, value, name) : new AuthSetDetailBean(value.substring(0, sharp), value.substring(sharp + 1), name);
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getName() {
        return name;
    }
}
