package com.melrolin.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.FeedServer;
import com.melrolin.Host;
import com.melrolin.R;
import com.melrolin.RefreshIntentService;
import com.melrolin.database.DB;

import com.melrolin.AppTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Subscribing by address (the RSS tab), from another app, and from code.
 */

public class SubscribeTest extends AppTest {
    /**
     * JUnit builds a new test object for each test method, so this is read once per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first FragmentSubscribe in the activity's fragment manager. When there is none,
     * the test fails with an AssertionError instead of getting null.
     */
    private static FragmentSubscribe fragment(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentSubscribe) return (FragmentSubscribe) f;
        }
        throw new AssertionError("no FragmentSubscribe");
    }

    /**
     * Page 1 of the pager is the RSS tab. Idling the main looper lets the pager attach that page's
     * fragment before it is looked up.
     */
    private static FragmentSubscribe rssTab() {
        ActivitySubscribe activity = Robolectric.buildActivity(ActivitySubscribe.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return fragment(activity);
    }

    /**
     * Fills the address field and clicks button1. The result comes later, so callers poll for it.
     */
    private static void subscribe(FragmentSubscribe f, String address) {
        ((EditText) f.getView().findViewById(R.id.feed_url_edit_text)).setText(address);
        f.getView().findViewById(R.id.button1).performClick();
    }

    @Test
    public void feedAddressInTheRssTabSubscribes() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FragmentSubscribe f = rssTab();
            subscribe(f, server.url("rss2.xml"));
            // Polls until a title is stored under the feed link, then checks that it is the title
            // from the served rss2.xml.
            Host.waitFor(() -> Host.channelTitle(server.url("rss2.xml")) != null);
            assertEquals("Harbour Talk", Host.channelTitle(server.url("rss2.xml")));
            // After a successful subscription the activity is expected to finish itself.
            Host.waitFor(() -> f.getActivity().isFinishing());
        }
    }

    @Test
    public void rssTabRefusesEmptyBadAndFeedlessAddressesAndListsFeedLinksOfAPage() throws Exception {
        try (FeedServer server = new FeedServer()) {
            FragmentSubscribe f = rssTab();
            EditText field = f.getView().findViewById(R.id.feed_url_edit_text);
            subscribe(f, "");
            // There is no wait here: an empty field gets its error at once, unlike the cases
            // below.
            assertEquals(app.getString(R.string.subscribe_enter_feed_url), field.getError().toString());

            subscribe(f, "not an address");
            // These errors come after a background check. The error from the previous step is
            // still set while the check runs, so the test waits for this exact string rather than
            // for any non-null error.
            Host.waitFor(() -> field.getError() != null && field.getError().toString()
                    .equals(app.getString(R.string.subscribe_no_valid_feed)));

            subscribe(f, server.url("nofeed.html"));
            Host.waitFor(() -> field.getError() != null && field.getError().toString()
                    .equals(app.getString(R.string.subscribe_no_feed_found)));

            // A page that links to a feed is not subscribed to. Its feed links are listed instead
            // (here one absolute link), and the channel table stays empty.
            subscribe(f, server.url("page.html"));
            ListView list = f.getListView();
            Host.waitFor(() -> list.getAdapter().getCount() == 1);
            assertEquals("http://example.org/show/feed.xml", list.getAdapter().getItem(0));
            assertEquals(0, Host.count(DB.Channel.CONTENT_URI, null));
        }
    }

    @Test
    public void feedLinkFromAnotherAppIsPrefilledAndGivesOneChannel() throws Exception {
        try (FeedServer server = new FeedServer()) {
            String feed = server.url("rss2.xml");
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.replace("http://", "feed://")));
            FragmentActivity activity = Robolectric.buildActivity(ActivityExternalSubscriber.class, view).setup().get();
            FragmentSubscribe f = fragment(activity);
            EditText field = f.getView().findViewById(R.id.feed_url_edit_text);
            assertEquals(feed.replace("http://", "feed://"), field.getText().toString());
            f.getView().findViewById(R.id.button1).performClick();
            Host.waitFor(() -> Host.channelTitle(feed) != null);

            // The same feed subscribed from code is stored under the link the parser looks it up by.
            SubscribeUtils.subscribeSync(app, Collections.singletonList(feed.replace("http://", "itpc://")));
            assertEquals(1, Host.count(DB.Channel.CONTENT_URI, null));
        }
    }

    @Test
    public void subscribingFromCodeStoresTheChannelAndRefreshesIt() throws Exception {
        try (FeedServer server = new FeedServer()) {
            String feed = server.url("atom.xml");
            SubscribeUtils.subscribeSync(app, Collections.singletonList(feed));
            // Just after subscribeSync, the channel holds the need_refresh placeholder rather than
            // the feed's own title.
            assertEquals(app.getString(R.string.need_refresh), Host.channelTitle(feed));

            // getNextStartedService takes the oldest recorded service start. It must be the
            // refresh service with ACTION_REFRESH_ONLY_REQUIRED set.
            Intent refresh = shadowOf(app).getNextStartedService();
            assertEquals(RefreshIntentService.class.getName(), refresh.getComponent().getClassName());
            assertTrue(refresh.getBooleanExtra("ACTION_REFRESH_ONLY_REQUIRED", false));
            // Robolectric does not run started services by itself, so the test builds the service
            // and calls handleIntent with the recorded intent. Only after that does the title come
            // from atom.xml.
            Robolectric.buildIntentService(RefreshIntentService.class, refresh).create().handleIntent();
            assertEquals("Garden Hour", Host.channelTitle(feed));
        }
    }

    @Test
    public void recreatedExternalSubscribeScreenHoldsOneForm() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("feed://example.org/feed.xml"));
        // recreate tears down the activity and rebuilds it from saved state, and the fragment
        // manager restores its fragments. A form added again in every onCreate would therefore
        // show up twice.
        FragmentActivity activity = Robolectric.buildActivity(ActivityExternalSubscriber.class, view).setup().recreate().get();
        long forms = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentSubscribe).count();
        assertEquals(1, forms);
    }
}
