/*
 * Plain stand-in for the in-app message library's executors: one background thread and the main
 * thread.
 */
package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AppExecutors {
    public static final AppExecutors instance = new AppExecutors();

    private final Executor background = Executors.newSingleThreadExecutor();
    private final Executor main = new Handler(Looper.getMainLooper())::post;

    public Executor background() {
        return background;
    }

    public Executor main() {
        return main;
    }
}
