package kd.epm.epbs.business.bosscheme;

import java.util.Collection;
import java.util.function.Function;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.report.filter.ReportFilter;

/**
 * The filter schemes of a report page and the look of the controls a page makes by code.
 */
public class BosSchemeHelper {
    /** The background of controls made by code, so users tell them from the form's own. */
    private static final String DYNAMIC_CONTROL_COLOR = "#F2F7FF";

    public static String getDynamicControlColor() {
        return DYNAMIC_CONTROL_COLOR;
    }

    /**
     * The filter's schemes as the page offers them: the user's schemes passed through the function (which
     * may change them, e.g. take the default flag off), then set on the filter for this page.
     */
    public static Collection<FilterScheme> initSchemeList(ReportFilter filter, Function<Collection<FilterScheme>, Collection<FilterScheme>> function) {
        Collection<FilterScheme> schemes = function.apply(filter.getFilterSchemes());
        filter.setFilterSchemes(schemes);
        return schemes;
    }
}
