/*
 * A runner rather than a test. It builds an intent from system properties and starts the chosen
 * activity through Robolectric with the playback service bound. It then advances the main looper
 * in steps while background threads run, prints the visible view tree and saves the decor view as
 * a PNG. When requested, the directory server is started first and its address is stored in the
 * app's preferences.
 */
package com.melrolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not a test; surefire runs it only when named with -Dtest=StartApp):
 * starts the app as Android would, the manifest's App and then an activity, lets it settle, prints
 * what the screen shows and writes a picture of the window to target/screens/.
 *
 * -Dstart.activity=com.melrolin.Melrolin (default), -Dstart.data=a URI, -Dstart.action=an action,
 * -Dstart.extras=key=value,key=value (strings; true/false become booleans, digits longs),
 * -Dstart.directory=true (starts the directory stand-in stubs/directory and points the app at it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The directory address is written to the preferences before the activity is built, so it
        // is already there when the activity starts.
        if (Boolean.getBoolean("start.directory")) {
            directory.DirectoryServer server = new directory.DirectoryServer();
            App.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("directory_server", server.address()).commit();
            System.out.println("=== directory stand-in: " + server.address());
        }
        Host.bindPlaybackService();
        String name = System.getProperty("start.activity", Melrolin.class.getName());
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        if (System.getProperty("start.data") != null) {
            intent.setData(Uri.parse(System.getProperty("start.data")));
        }
        if (System.getProperty("start.action") != null) {
            intent.setAction(System.getProperty("start.action"));
        }
        String extras = System.getProperty("start.extras", "");
        // start.extras defaults to empty; its only piece has no '=' and is skipped. A pair is
        // split at the first '=', so a=b=c gives key a and value b=c.
        for (String pair : extras.split(",")) {
            if (!pair.contains("=")) continue;
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            // Values are typed by their text: "true" and "false" become booleans, "-12" becomes a
            // long, and anything else, such as "12a", stays a string.
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(key, Long.parseLong(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Twenty rounds of 250 ms of looper time plus a 100 ms real sleep give about 5 s of
        // simulated time and 2 s of wall time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            // Background work runs on real threads: give it real time to post its results.
            Thread.sleep(100);
        }

        System.out.println("=== " + name + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        print(root, "");

        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, cls.getSimpleName() + ".png");
        // Width and height are at least 1, since createBitmap rejects a zero size when the window
        // was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== picture: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            PagerAdapter adapter = ((ViewPager) view).getAdapter();
            StringBuilder tabs = new StringBuilder();
            for (int i = 0; i < adapter.getCount(); i++) {
                // The current page's title is bracketed, e.g. " A [B] C " when the second tab is
                // shown.
                tabs.append(i == ((ViewPager) view).getCurrentItem() ? "[" : " ").append(adapter.getPageTitle(i))
                        .append(i == ((ViewPager) view).getCurrentItem() ? "]" : " ");
            }
            System.out.println(indent + "tabs:" + tabs);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each nesting level adds one space of indent.
                print(group.getChildAt(i), indent + " ");
            }
        }
    }
}
