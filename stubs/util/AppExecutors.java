/*
 * Plain stand-in for the in-app message library's executors: the app's disk thread and the main
 * thread.
 */
package util;

import java.util.concurrent.Executor;

public final class AppExecutors {
    public static final AppExecutors instance = new AppExecutors();

    private final Executor background = com.melrolin.utils.AppExecutors.getINSTANCE().getDiskIO();
    private final Executor main = com.melrolin.utils.AppExecutors.getINSTANCE().getMainThread();

    public Executor background() {
        return background;
    }

    public Executor main() {
        return main;
    }
}
