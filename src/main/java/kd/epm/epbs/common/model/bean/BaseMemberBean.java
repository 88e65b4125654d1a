package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A member's own data (its epbs_basemember record), shared by the member's rows in all views. The members
 * of some dimension types carry more of it (PeriodBaseMemberBean).
 */
public class BaseMemberBean implements Serializable {
    private long id;
    private String number;
    private String name;

    public BaseMemberBean(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getNameString() {
        return name;
    }
}
