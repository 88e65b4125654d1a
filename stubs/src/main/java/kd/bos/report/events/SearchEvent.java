/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.report.events;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;

/** The user starts a report query; the parameter it will run with can still be changed. */
public class SearchEvent extends EventObject {
    private final ReportQueryParam param;

    public SearchEvent(Object source, ReportQueryParam param) {
        super(source);
        this.param = param;
    }

    public ReportQueryParam getRepotParam() {
        return param;
    }
}
