package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;

/**
 * The user of the request.
 */
public class UserUtils {
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
