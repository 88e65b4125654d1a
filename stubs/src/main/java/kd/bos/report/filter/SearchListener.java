/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.report.filter;

import kd.bos.report.events.SearchEvent;

public interface SearchListener {
    void search(SearchEvent e);
}
