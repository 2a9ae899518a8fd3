package app.util;

import java.util.function.Supplier;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Logs {
    /**
     * Fixed once at class load; SLF4J added to the classpath later does not switch loggers.
     */
    static final boolean slf4jAvailable;

    // Use SLF4J when it is on the classpath, otherwise fall back to java.util.logging
    static {
        boolean available;
        try {
            // Only probes for the class; if it is absent, ClassNotFoundException lands in the
            // catch below.
            Class.forName("org.slf4j.Logger");
            available = true;
        } catch (Exception e) {
            available = false;
        }
        slf4jAvailable = available;
    }

    public static Log getLogger(Class<?> cls) {
        if (slf4jAvailable) {
            // Slf4jLog is constructed only after the probe found SLF4J.
            return new Slf4jLog(cls);
        } else {
            return new JulLog(cls);
        }
    }

    private static class Slf4jLog implements Log {
        final Logger logger;

        Slf4jLog(Class<?> cls) {
            logger = LoggerFactory.getLogger(cls);
        }

        @Override
        public void trace(Supplier<String> message) {
            // The level is checked first so the supplier runs only when the message will be
            // logged.
            if (logger.isTraceEnabled()) {
                logger.trace(message.get());
            }
        }

        @Override
        public void info(Supplier<String> message) {
            if (logger.isInfoEnabled()) {
                logger.info(message.get());
            }
        }

        @Override
        public void warn(Supplier<String> message) {
            if (logger.isWarnEnabled()) {
                logger.warn(message.get());
            }
        }

        @Override
        public void error(Supplier<String> message, Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error(message.get(), e);
            }
        }
    }

    private static class JulLog implements Log {
        final java.util.logging.Logger logger;

        public JulLog(Class<?> cls) {
            logger = java.util.logging.Logger.getLogger(cls.getCanonicalName());
        }

        @Override
        public void trace(Supplier<String> message) {
            // Trace maps to FINEST; warn and error map to WARNING and SEVERE.
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(java.util.logging.Level.FINEST, message.get());
            }
        }

        @Override
        public void info(Supplier<String> message) {
            if (logger.isLoggable(java.util.logging.Level.INFO)) {
                logger.log(java.util.logging.Level.INFO, message.get());
            }
        }

        @Override
        public void warn(Supplier<String> message) {
            if (logger.isLoggable(java.util.logging.Level.WARNING)) {
                logger.log(java.util.logging.Level.WARNING, message.get());
            }
        }

        @Override
        public void error(Supplier<String> message, Throwable e) {
            if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
                // The throwable is passed along so its stack trace is logged with the message.
                logger.log(java.util.logging.Level.SEVERE, message.get(), e);
            }
        }
    }
}
