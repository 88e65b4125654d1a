/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** A search box: the text last entered, and the listeners that hear the enter key. */
public class Search extends Control {
    private String searchKey;
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /** The user types the text and presses enter. */
    public void enter(String text) {
        this.searchKey = text;
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        new ArrayList<>(listeners).forEach(l -> l.search(e));
    }
}
