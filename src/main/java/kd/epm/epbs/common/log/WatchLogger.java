/*
 * Wraps a kd.bos.logging Log and passes each call straight to its error method; only the error
 * level is offered.
 */
package kd.epm.epbs.common.log;

import kd.bos.logging.Log;

/**
 * The suite's logger of a class.
 */
public class WatchLogger {
    private final Log log;

    public WatchLogger(Log log) {
        this.log = log;
    }

    public void error(String message, Throwable e) {
        log.error(message, e);
    }

    public void error(Throwable e) {
        log.error(e);
    }

    public void error(String message) {
        log.error(message);
    }
}
