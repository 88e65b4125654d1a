package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

/**
 * A dimension of a model as reports show it: id, number, name and the entity its members are kept in.
 */
public class Dimension implements Serializable {
    private final long id;
    private final String number;
    private final String name;
    private final String memberTreemodel;

    public Dimension(long id, String number, String name, String memberTreemodel) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.memberTreemodel = memberTreemodel;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The entity of the dimension's member tree (its type's membertreemodel). */
    public String getMemberTreemodel() {
        return memberTreemodel;
    }
}
