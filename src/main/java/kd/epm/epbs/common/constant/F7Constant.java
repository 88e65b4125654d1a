package kd.epm.epbs.common.constant;

/**
 * Control keys shared by the member selectors.
 */
public class F7Constant {
    /** The view field and its label on a member selector. */
    public static final String[] F7_VIEW_SHOW = {"view", "labelview"};
}
