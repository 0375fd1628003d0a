/*
 * Small working replacement for the logging facade the app imports as logging.Logger; no
 * registry serves it. Hands on to Timber.
 */
package logging;

import timber.log.Timber;

public class Logger {
    public static final Logger root = new Logger(null);
    public static final Logger logger = root;

    private final String mTag;

    private Logger(String tag) {
        mTag = tag;
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public static void d(Throwable t, String message, Object... args) {
        Timber.d(t, message, args);
    }

    public static void logException(Throwable t) {
        Timber.e(t);
    }

    public Logger withTag(String tag) {
        return new Logger(tag);
    }

    private Timber.Tree tree() {
        return mTag != null ? Timber.tag(mTag) : Timber.asTree();
    }

    public void log(String message, Object... args) {
        tree().d(message, args);
    }

    public void debug(String message, Object... args) {
        tree().d(message, args);
    }

    public void info(String message, Object... args) {
        tree().i(message, args);
    }

    public void d(Throwable t, String message) {
        tree().d(t, message);
    }
}
