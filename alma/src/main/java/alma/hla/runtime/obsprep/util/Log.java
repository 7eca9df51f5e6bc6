package alma.hla.runtime.obsprep.util;

import java.util.logging.Level;

import lombok.NonNull;

/**
 * Logging over java.util.logging: one named logger per class.
 */
public final class Log {

    private Log() {
    }

    /**
     * @param source a class, or an object whose class names the logger
     */
    public static Logger logger(@NonNull Object source) {
        // A Class argument names the logger itself. Any other object is named by its runtime
        // class, so a subclass instance logs under the subclass name.
        Class<?> type = source instanceof Class<?> c ? c : source.getClass();
        // A new wrapper is made on each call. Level and handlers belong to the named
        // java.util.logging logger, not to the wrapper.
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }

    public static final class Logger {
        private final java.util.logging.Logger delegate;

        private Logger(java.util.logging.Logger delegate) {
            this.delegate = delegate;
        }

        /** @return whether FINE messages are logged, so callers can skip building them */
        public boolean fine() {
            return delegate.isLoggable(Level.FINE);
        }

        public void fine(String message) {
            delegate.fine(message);
        }

        public boolean finer() {
            return delegate.isLoggable(Level.FINER);
        }

        public void finer(String message) {
            delegate.finer(message);
        }

        public void config(String message) {
            delegate.config(message);
        }

        public void info(String message) {
            delegate.info(message);
        }

        public void warning(String message) {
            delegate.warning(message);
        }

        public void severe(String message) {
            delegate.severe(message);
        }

        public void log(Level level, String message, Throwable thrown) {
            delegate.log(level, message, thrown);
        }
    }
}
