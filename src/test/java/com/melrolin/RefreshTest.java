/*
 * Exercises feed refreshing under Robolectric. A FeedServer supplies the feed, the content
 * provider holds the channel row, started services are pulled from the shadow application and run
 * by hand, and WorkManager state is read back through work. The validator test checks the address
 * the activity's WebView loads.
 */
package com.melrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.melrolin.database.DB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Refreshing feeds: by hand from the main screen, on a schedule, when power connects; and the
 * feed validator.
 */
public class RefreshTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<WorkInfo> work(String name) throws Exception {
        // Blocks on the future for the unique work's infos; a name that was never scheduled gives
        // an empty list.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    @Test
    public void refreshMenuItemRefreshesTheSubscriptions() throws Exception {
        try (FeedServer server = new FeedServer()) {
            ContentValues values = new ContentValues();
            // The placeholder title is the need_refresh string, so the later title assertion shows
            // the refresh replaced it.
            values.put("ch_title", app.getString(R.string.need_refresh));
            values.put("ch_feedlink", server.url("rss2.xml"));
            // Auto-download and notifications are turned on both for the channel and in the
            // preferences, so the refresh both starts a download and posts a notification.
            values.put("ch_autod", 1);
            values.put("ch_notif", 1);
            app.getContentResolver().insert(DB.Channel.CONTENT_URI, values);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_download", true)
                    .putBoolean("notifications", true).commit();

            Host.bindPlaybackService();
            Melrolin activity = Robolectric.buildActivity(Melrolin.class).setup().get();
            while (shadowOf(app).getNextStartedService() != null) ;
            shadowOf(activity).clickMenuItem(R.id.menuitem_refresh);

            // The intent service runs synchronously on the test thread with the intent the click
            // started.
            Robolectric.buildIntentService(RefreshIntentService.class, Host.startedService(RefreshIntentService.class))
                    .create().handleIntent();
            assertEquals("Harbour Talk", Host.channelTitle(server.url("rss2.xml")));
            // The channel asks for new episodes to be downloaded and announced.
            Intent download = Host.startedService(com.melrolin.download.ServiceDownload.class);
            assertTrue(download.getBooleanExtra("download", false));
            assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());
        }
    }

    @Test
    public void refreshIsScheduledAtTheChosenIntervalAndNightlyToo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_refresh", "2hr").commit();
        Automatics.schedule(app);
        // The first schedule enqueues unique work named periodicw; its id is kept to compare after
        // rescheduling.
        WorkInfo info = work("periodicw").get(0);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_refresh", "nightly").commit();
        Automatics.schedule(app);
        assertEquals(WorkInfo.State.ENQUEUED, work("periodicw").get(0).getState());
        // Scheduling again keeps the existing work instead of starting a new period.
        assertEquals(info.getId(), work("periodicw").get(0).getId());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_refresh", "never").commit();
        Automatics.schedule(app);
        // Choosing "never" cancels the work but leaves its info listed, with state CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, work("periodicw").get(0).getState());
    }

    @Test
    public void powerConnectedStartsARefreshWhenRefreshOnPowerIsOn() throws Exception {
        // Enabling the component makes the broadcast reach the receiver whatever its manifest
        // state.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, Automatics.PowerConnectReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Idling the main looper delivers the broadcast; exactly one refresh work is expected
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, work("refresh").size());
    }

    @Test
    public void validatorIsAskedAboutTheFeed() {
        // The data holds a space, '?' and '=' so the expected address shows each character
        // percent-encoded inside the validator's url parameter, as ':' %3A, '/' %2F and space %20.
        Intent intent = new Intent(app, ActivityValidateFeed.class).setData(Uri.parse("http://example.org/a feed?x=1"));
        ActivityValidateFeed activity = Robolectric.buildActivity(ActivityValidateFeed.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView1);
        assertEquals("http://feed1.w3.org/check.cgi?url=http%3A%2F%2Fexample.org%2Fa%20feed%3Fx%3D1",
                shadowOf(web).getLastLoadedUrl());
    }
}
