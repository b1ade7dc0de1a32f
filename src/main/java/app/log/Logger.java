/*
 * Forwards verbose, debug, info and warning messages to a LogSink, but only while enabled is true.
 * enabled starts false, so nothing is logged until setEnabled(true). A shared instance is created
 * lazily by getInstance with double-checked locking on a volatile field and uses
 * LogSink.defaultSink(). The format variants use Locale.ENGLISH, so numbers are formatted the same
 * on every device, and they call String.format only when logging is enabled.
 */
package app.log;

import java.util.Locale;

public class Logger {
    private static volatile Logger instance;

    private final LogSink delegate;
    private boolean enabled;

    /**
     * A null sink is replaced by the default sink, so delegate is never null.
     */
    public Logger(LogSink sink) {
        if (sink == null) {
            sink = LogSink.defaultSink();
        }
        this.delegate = sink;
    }

    public static Logger getInstance() {
        // The second null check inside the lock keeps two threads from each building an instance.
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    public void logVerbose(String message) {
        if (enabled) {
            delegate.verbose(message);
        }
    }

    public void logVerboseFormat(String pattern, Object... args) {
        if (enabled) {
            delegate.verbose(String.format(Locale.ENGLISH, pattern, args));
        }
    }

    public void logDebug(String message) {
        if (enabled) {
            delegate.debug(message);
        }
    }

    public void logDebugFormat(String pattern, Object... args) {
        if (enabled) {
            delegate.debug(String.format(Locale.ENGLISH, pattern, args));
        }
    }

    public void logInfo(String message) {
        if (enabled) {
            delegate.info(message);
        }
    }

    public void logInfoFormat(String pattern, Object... args) {
        if (enabled) {
            delegate.info(String.format(Locale.ENGLISH, pattern, args));
        }
    }

    public void logWarning(String message) {
        if (enabled) {
            delegate.warning(message);
        }
    }

    public void logWarningFormat(String pattern, Object... args) {
        if (enabled) {
            delegate.warning(String.format(Locale.ENGLISH, pattern, args));
        }
    }

    private Logger() {
        this(null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
