package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A strategy of group integration for a model (epbs_mc_strategy): whether received data may be changed or
 * added to, whether those choices are locked, and who changed it last.
 */
public class McStrategyBean implements Serializable {
    private final String number;
    private final String name;
    private final boolean modify;
    private final boolean modify2Disable;
    private final boolean addSub;
    private final boolean addSub2Disable;
    private final Long modifier;
    private final Date modifytime;

    public McStrategyBean(DynamicObject row) {
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.modify = row.getBoolean("ismodify");
        this.modify2Disable = row.getBoolean("ismodifylock");
        this.addSub = row.getBoolean("isaddsub");
        this.addSub2Disable = row.getBoolean("isaddsublock");
        this.modifier = row.getLong("modifier") == 0L ? null : row.getLong("modifier");
        this.modifytime = row.getDate("modifytime");
    }

    public String getNumber() {
        return number;
    }

    public String getNameString() {
        return name;
    }

    public boolean isModify() {
        return modify;
    }

    public boolean isModify2Disable() {
        return modify2Disable;
    }

    public boolean isAddSub() {
        return addSub;
    }

    public boolean isAddSub2Disable() {
        return addSub2Disable;
    }

    /** The user (id) who changed it last; null when nobody has. */
    public Long getModifier() {
        return modifier;
    }

    public Date getModifytime() {
        return modifytime;
    }
}
