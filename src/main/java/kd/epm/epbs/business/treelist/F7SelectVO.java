/*
 * Holds one picked record as three values fixed at construction. Being Serializable, it can be
 * passed around in serialized form.
 */
package kd.epm.epbs.business.treelist;

import java.io.Serializable;

/**
 * A record picked in a selector: its id, number and name.
 */
public class F7SelectVO implements Serializable {
    private final Long dataId;
    private final String number;
    private final String name;

    /**
     * No argument is checked, so any of the three may be null.
     */
    public F7SelectVO(Long dataId, String number, String name) {
        this.dataId = dataId;
        this.number = number;
        this.name = name;
    }

    public Long getDataId() {
        return dataId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
