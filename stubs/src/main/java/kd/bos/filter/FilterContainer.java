/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;

/** The filter panel above a list; a search gives its fast filters to the search listeners. */
public class FilterContainer extends Control {
    private final Map<String, Object> context = new HashMap<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();

    public Map<String, Object> getContext() {
        return context;
    }

    public void setBillFormId(String billFormId) {
        context.put("billFormId", billFormId);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    /** A search for the text in the given field ("field=text"). */
    public void search(String fieldAndText) {
        SearchClickEvent e = new SearchClickEvent(this);
        int eq = fieldAndText.indexOf('=');
        e.getFastQFilters().add(new QFilter(fieldAndText.substring(0, eq), "like", "%" + fieldAndText.substring(eq + 1) + "%"));
        for (SearchClickListener l : new ArrayList<>(searchListeners)) {
            l.search(e);
        }
        // the page's list shows the rows that meet the search
        Control list = view.getControl("billlistap");
        if (list instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList) list).getQueryFilterParameter().getQFilters().clear();
            ((kd.bos.list.BillList) list).getQueryFilterParameter().getQFilters().addAll(e.getFastQFilters());
            ((kd.bos.list.BillList) list).refresh();
        }
    }
}
