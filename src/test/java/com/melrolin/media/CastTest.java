package com.melrolin.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;

import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.FragmentDownloads;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Cast without a Cast device: the main screen's Cast button and episodes started from the lists.
 */
// a phone's height, so the downloads tab shows both rows below the home carousel
@Config(qualifiers = "h800dp")
public class CastTest extends MediaTest {

    @Test
    public void castButtonStaysHiddenWithoutDevicesAndAnEpisodeTappedInDownloadsPlaysHere() throws Exception {
        long[] ids = library();
        download(ids[0], 1);
        download(ids[1], 2);
        startService();
        MediaControllerCompat controller = controller();
        controller.getTransportControls().playFromMediaId(String.valueOf(ids[0]), null);
        waitForState(controller, STATE_PLAYING);

        ActivityController<Melrolin> main = Robolectric.buildActivity(Melrolin.class).setup();
        View cast = main.get().findViewById(R.id.media_route_button);
        cast.setVisibility(View.VISIBLE);
        // Coming back to the screen, the Cast state listener hears that there is no device.
        main.pause().resume();
        assertEquals(View.GONE, cast.getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.minicontainer).getVisibility());

        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(2);
        idle(0);
        FragmentDownloads downloads = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentDownloads) downloads = (FragmentDownloads) f;
        }
        ListView list = downloads.getListView();
        Host.waitFor(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Host.waitFor(() -> "Second Watch".equals(title(controller)) && state(controller) == STATE_PLAYING);
    }
}
