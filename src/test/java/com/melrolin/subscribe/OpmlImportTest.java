/*
 * Copies a bundled OPML resource to shadow external storage, then opens the subscribe screen on
 * its third page. The OPML tab is made to search for the file, list it and import it after a
 * confirmation dialog. Success means two stored channels, the checked one still carrying the
 * need_refresh placeholder title, and a started RefreshIntentService.
 */
package com.melrolin.subscribe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.AppTest;
import com.melrolin.Host;
import com.melrolin.R;
import com.melrolin.RefreshIntentService;
import com.melrolin.database.DB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The OPML tab finds OPML files on storage and imports the one picked.
 */
public class OpmlImportTest extends AppTest {

    @Test
    public void pickedOpmlFileSubscribesItsFeedsAndRefreshes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric this permission counts as denied unless it is granted here, before the
        // tab searches storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File opml = new File(Environment.getExternalStorageDirectory(), "podcasts/subscriptions.opml");
        // mkdirs creates the podcasts folder. Without it, Files.write would fail because the
        // parent directory would not exist.
        opml.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/feeds/subscriptions.opml")) {
            // Copies the classpath resource byte for byte. A missing resource gives a null stream
            // and a NullPointerException on this line.
            Files.write(opml.toPath(), in.readAllBytes());
        }

        ActivitySubscribe activity = Robolectric.buildActivity(ActivitySubscribe.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Idling the main looper lets the pager attach the fragment for page 2 before the fragment
        // list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // If no FragmentOPML is attached, tab stays null and the click below throws. If there are
        // several, the last one found is used.
        FragmentOPML tab = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentOPML) tab = (FragmentOPML) f;
        }
        tab.getView().findViewById(R.id.button7).performClick();
        ListView list = tab.getListView();
        // The search finishes in the background, so the test polls until exactly one file is
        // listed. Item 0 is that file's absolute path.
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(opml.getAbsolutePath(), list.getAdapter().getItem(0));

        // performItemClick fires the item click listener for position 0. That is expected to open
        // the confirmation dialog whose positive button is pressed next.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> Host.count(DB.Channel.CONTENT_URI, null) == 2);
        // The folder outline has no feed and is skipped; the itpc link is stored as http.
        assertEquals(app.getString(R.string.need_refresh), Host.channelTitle("http://127.0.0.1:1/garden.xml"));
        // The refresh service is polled for rather than read at once, since it may start after the
        // channels are stored.
        Host.waitFor(() -> Host.startedService(RefreshIntentService.class) != null);
    }
}
