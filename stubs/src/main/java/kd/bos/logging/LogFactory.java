/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through java.util.logging. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void error(String message) {
                logger.severe(message);
            }

            // A throwable with no message gives a log record whose message is null.
            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }
        };
    }
}
