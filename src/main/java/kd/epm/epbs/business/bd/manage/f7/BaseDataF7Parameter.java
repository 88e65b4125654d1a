package kd.epm.epbs.business.bd.manage.f7;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;

/**
 * How the base-data object F7 opens: what it offers, single or multiple choice, whether a choice is
 * required, sub-catalogs and disabled objects shown, and the objects chosen already. It travels as
 * JSON with its class name, so a subclass may add to it.
 */
public class BaseDataF7Parameter {
    private BaseDataF7TypeEnum type;
    private boolean multiSelect = true;
    private boolean mustSelected;
    private boolean includeChildren = true;
    private boolean showDisable;
    private Set<Long> selectIds = new LinkedHashSet<>();

    /** The F7 cannot open without knowing what it offers. */
    public void check() {
        if (type == null) {
            throw new KDBizException("base-data F7 parameter without a type");
        }
    }

    public BaseDataF7TypeEnum getType() {
        return type;
    }

    public void setType(BaseDataF7TypeEnum type) {
        this.type = type;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean isIncludeChildren() {
        return includeChildren;
    }

    public void setIncludeChildren(boolean includeChildren) {
        this.includeChildren = includeChildren;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public void setShowDisable(boolean showDisable) {
        this.showDisable = showDisable;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }
}
