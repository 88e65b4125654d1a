package kd.epm.epbs.common.log;

import kd.bos.logging.LogFactory;

public class EpbsLogFactory {
    public static WatchLogger getWatchLogInstance(Class<?> type) {
        return new WatchLogger(LogFactory.getLog(type));
    }

    /** A logger of the class; the flag asks for it to be watched (kept for monitoring), which every logger here is. */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> type) {
        return getWatchLogInstance(type);
    }
}
