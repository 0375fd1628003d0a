/*
 * Small working replacement for the in-app locale library the app calls as LocaleManager
 * (no registry serves it). It sets the app's language: the default Locale, the application's
 * resources and, through activity callbacks, the resources of every activity created afterwards.
 */
package locale;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class LocaleManager {
    private static LocaleManager sInstance;

    private final Application mApplication;
    private Locale mLocale;

    private LocaleManager(Application application, String language) {
        mApplication = application;
        mLocale = new Locale(language);
    }

    /** Applies the language to the app now and to each activity as it is created. */
    public static synchronized LocaleManager init(Application application, String language) {
        sInstance = new LocaleManager(application, language);
        sInstance.apply(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                sInstance.apply(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return sInstance;
    }

    public static synchronized LocaleManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("LocaleManager.init was not called");
        }
        return sInstance;
    }

    public void setLocale(Context context, String language) {
        mLocale = new Locale(language);
        apply(mApplication);
        apply(context);
    }

    private void apply(Context context) {
        Locale.setDefault(mLocale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(mLocale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
