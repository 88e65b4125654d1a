/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.flex;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

/** A saved filter: its rows and the text describing it. */
public class FlexBDValueCondition implements Serializable {
    private LocaleString description;
    private FilterCondition filterCondition = new FilterCondition();

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
