/*
 * Holds a custom property's id, number, name, value type and scope, all fixed at construction. The
 * name is kept as plain text and is offered both as that text and as a LocaleString.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.common.enums.model.PropScopeEnum;

/**
 * A custom property of a dimension's members (epbs_propertydefined).
 */
public class PropBean implements Serializable {
    private final long id;
    private final String number;
    private final String name;
    private final String type;
    private final PropScopeEnum propScope;

    public PropBean(long id, String number, String name, String type, PropScopeEnum propScope) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.propScope = propScope;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Builds a new LocaleString from the plain name on each call, so callers never share one
     * instance; getNameString gives the text itself.
     */
    public LocaleString getName() {
        return new LocaleString(name);
    }

    public String getNameString() {
        return name;
    }

    public String getType() {
        return type;
    }

    public PropScopeEnum getPropScope() {
        return propScope;
    }
}
