/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

/** The search of a filter panel: its common filter and its fast (text) filters. */
public class SearchClickEvent extends EventObject {
    private final FilterParameter filterParameter = new FilterParameter();
    private final List<QFilter> fastQFilters = new ArrayList<>();

    public SearchClickEvent(Object source) {
        super(source);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
