package kd.epm.epbs.business.importscheme.f7;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the data-model (table) selector of import schemes is opened with: the business domain whose
 * tables it lists, whether it picks one or many, whether a pick is required, and the tables picked
 * already.
 */
public class DataModelF7Parameter {
    private long datamodelId;
    private boolean multiSelect = true;
    private boolean mustSelected = true;
    private Set<Long> selectIds = new LinkedHashSet<>();

    /** Makes a parameter read back from JSON whole: no picked tables means an empty set. */
    public void check() {
        if (selectIds == null) {
            selectIds = new LinkedHashSet<>();
        }
    }

    public long getDatamodelId() {
        return datamodelId;
    }

    public void setDatamodelId(long datamodelId) {
        this.datamodelId = datamodelId;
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

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }
}
