package kd.epm.epbs.business.log.bcm;

import kd.epm.epbs.business.log.trace.TraceOpLogService;

/**
 * The trace log service of consolidation models (the same completion as any model's).
 */
public class BcmTraceOpLogService extends TraceOpLogService {
    private static final BcmTraceOpLogService INSTANCE = new BcmTraceOpLogService();

    public static BcmTraceOpLogService getInstance() {
        return INSTANCE;
    }
}
