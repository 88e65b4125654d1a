package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

/**
 * A union (integrated) model a data model is made from: its id, number and name, and whether it keeps
 * its plain fields as extended dimensions.
 */
public class UnionModelBean implements Serializable {
    private final long id;
    private final String number;
    private final String name;
    private final boolean extModel;

    public UnionModelBean(long id, String number, String name, boolean extModel) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.extModel = extModel;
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

    public boolean isExtModel() {
        return extModel;
    }
}
