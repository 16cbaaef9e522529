/*
 * Puts the platform Log interface on top of slf4j: getLog wraps the slf4j logger of a class, and
 * each method calls the slf4j method of the same level, so whether a level is enabled and where
 * output goes depend on the slf4j binding's configuration.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates loggers backed by slf4j.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Slf4jLog(LoggerFactory.getLogger(type));
    }

    /** Log that forwards to an slf4j logger. */
    private static final class Slf4jLog implements Log {

        private final Logger logger;

        Slf4jLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void error(String msg) {
            logger.error(msg);
        }

        @Override
        public void error(String format, Object... args) {
            // Placeholders are slf4j's "{}", not String.format's.
            logger.error(format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.error(msg, t);
        }

        @Override
        public void error(Throwable t) {
            // The exception's own message is used as the log message, and becomes the text "null"
            // when it has none; the stack trace is still logged.
            logger.error(String.valueOf(t.getMessage()), t);
        }

        @Override
        public void warn(String msg) {
            logger.warn(msg);
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void debug(String format, Object... args) {
            logger.debug(format, args);
        }

        @Override
        public boolean isErrorEnabled() {
            return logger.isErrorEnabled();
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }
    }
}
