package kd.epm.epbs.common.log;

import kd.bos.logging.LogFactory;

public class EpbsLogFactory {
    public static WatchLogger getWatchLogInstance(Class<?> type) {
        return new WatchLogger(LogFactory.getLog(type));
    }
}
