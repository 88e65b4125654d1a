/*
 * Holds a dimension's id, number, name, description and type as values fixed at construction.
 * getNameString returns the name as plain text, and the DimTypeBean links the dimension to the
 * entities that keep its members.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * A dimension of a model (epbs_dimension) with its type.
 */
public class DimensionBean implements Serializable {
    private final Long id;
    private final String number;
    private final String name;
    private final String desc;
    private final DimTypeBean dimType;

    public DimensionBean(Long id, String number, String name, String desc, DimTypeBean dimType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.desc = desc;
        this.dimType = dimType;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getNameString() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public DimTypeBean getDimType() {
        return dimType;
    }
}
