/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/** A grid where the user writes conditions on the fields of an entity (the columns it offers). */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();

    /** The conditions as the user left them. */
    public class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    private final List<kd.bos.form.field.events.BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.FilterGridF7ClickListener> f7ClickListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeFilterF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public void addFilterGridF7ClickEvents(kd.bos.form.control.events.FilterGridF7ClickListener listener) {
        if (!f7ClickListeners.contains(listener)) {
            f7ClickListeners.add(listener);
        }
    }

    /** The entity whose fields the grid offers. */
    public void setMainEntityType(kd.bos.entity.MainEntityType type) {
        this.entityNumber = type.getName();
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        List<Object> names = new ArrayList<>();
        filterColumns.forEach(c -> names.add(c.get("fieldName")));
        host.Client.record(view, "filter " + key + " on " + entityNumber + ": " + names);
    }

    public void setBtnStatus() {
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        host.Client.record(view, "filter " + key + ": " + condition.getFilterRow().size() + " rows");
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /**
     * The user adds a row (its id the grid's key and the row's number): a field the grid offers, an operator
     * (=, like, in, ...) and comma-separated values.
     */
    public void addRow(String fieldName, String compareType, String values) {
        if (filterColumns.stream().noneMatch(c -> fieldName.equals(c.get("fieldName")))) {
            throw new IllegalArgumentException("the filter offers no field " + fieldName);
        }
        List<FilterValue> list = new ArrayList<>();
        for (String v : values.split(",")) {
            FilterValue fv = new FilterValue();
            fv.setValue(v);
            list.add(fv);
        }
        SimpleFilterRow row = new SimpleFilterRow("", compareType, fieldName, "", "0", list);
        row.setId(key + "_" + (state.condition.getFilterRow().size() + 1));
        state.condition.getFilterRow().add(row);
    }
}
