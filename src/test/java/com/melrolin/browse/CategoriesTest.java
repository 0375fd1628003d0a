/*
 * Opens the category editor for Harbour Talk from the channels tab's context menu, in the
 * two-channel library where only Garden Hour is in Gardening. It then adds, picks, removes and
 * deletes categories through the editor page. Each step waits on the page's list or on the stored
 * category names, because both change only after the click's work has run.
 */
package com.melrolin.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melrolin.ActivityTagEditor;
import com.melrolin.AppTest;
import com.melrolin.FeedServer;
import com.melrolin.FragmentChannels;
import com.melrolin.R;
import com.melrolin.database.DB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * Categories of a channel, edited in ActivityTagEditor as opened from the channels tab.
 */
public class CategoriesTest extends AppTest {
    private final Application app = Screen.app();

    @Test
    public void categoriesAreAddedPickedRemovedAndDeleted() throws Exception {
        try (FeedServer server = new FeedServer()) {
            ChannelsTabTest.library(server);
            ListView channels = Screen.fragment(Screen.main(0), FragmentChannels.class).getListView();
            Screen.settle(() -> Screen.texts(channels, R.id.title).size() == 2);
            Screen.contextMenu(Screen.row(channels, R.id.title, "Harbour Talk"), "Categorize");
            // The context menu only records the start intent, so the editor is built from that
            // intent and receives whichever channel was chosen.
            ActivityController<ActivityTagEditor> controller =
                    Robolectric.buildActivity(ActivityTagEditor.class, shadowOf(app).getNextStartedActivity()).setup();
            ActivityTagEditor editor = controller.get();
            Screen.settle(() -> ((ViewPager) editor.findViewById(R.id.pager)).getAdapter() != null);
            Screen.idle();
            ActivityTagEditor.FragmentEditTag page = Screen.fragment(editor, ActivityTagEditor.FragmentEditTag.class);
            View view = page.getView();
            assertEquals("Harbour Talk", ((TextView) view.findViewById(R.id.textView1)).getText());
            Spinner known = view.findViewById(R.id.spinner1);
            // The known categories load after setup, and this library yields two spinner entries.
            Screen.settle(() -> known.getAdapter() != null && known.getAdapter().getCount() == 2);
            // Back from another screen the known categories are listed again.
            controller.pause().stop().restart().start().resume();
            Screen.idle();
            assertEquals(2, known.getAdapter().getCount());
            EditText name = view.findViewById(R.id.editText1);
            ListView tags = page.getListView();

            // Three adds follow: a blank name, "News" and "news". Only "News" may end up listed,
            // so the blank name adds nothing and a name that differs only in case adds no second
            // entry.
            name.setText("  ");
            view.findViewById(R.id.button1).performClick();
            name.setText("News");
            view.findViewById(R.id.button1).performClick();
            name.setText("news");
            view.findViewById(R.id.button1).performClick();
            Screen.settle(() -> Screen.texts(tags, R.id.textView1).equals(Arrays.asList("News")));
            // Sorted by name, the stored names are Gardening from the library and the new News,
            // with no separate row for the lowercase entry.
            assertEquals(Arrays.asList("Gardening", "News"), Screen.column(DB.Tag.CONTENT_URI, "tg_name", null, "tg_name"));

            // A category another channel has is picked from the list of known ones.
            known.setSelection(1);
            Screen.idle();
            view.findViewById(R.id.button1).performClick();
            Screen.settle(() -> Screen.texts(tags, R.id.textView1).equals(Arrays.asList("Gardening", "News")));
            // A category row's second line lists its channels one per line. Gardening now holds
            // both channels, in title order.
            assertEquals("Garden Hour\nHarbour Talk", Screen.texts(tags, R.id.textView2).get(0));

            // Removing from a category only unlinks Harbour Talk from News. Deleting a category
            // removes it for every channel, which leaves no category rows at all.
            Screen.contextMenu(Screen.row(tags, R.id.textView1, "News"), "Remove from category");
            Screen.settle(() -> Screen.texts(tags, R.id.textView1).equals(Arrays.asList("Gardening")));
            Screen.contextMenu(Screen.row(tags, R.id.textView1, "Gardening"), "Delete category");
            Screen.settle(() -> Screen.texts(tags, R.id.textView1).isEmpty());
            assertEquals(0, Screen.column(DB.Tag.CONTENT_URI, "tg_name", null, null).size());
        }
    }
}
