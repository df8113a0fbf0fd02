package top.syne.emorob;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as its host, and prints what it shows.
 * Not a test: run it with {@code mvn -q test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout root = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
        System.out.println(activity.getString(R.string.app_name) + " started");
        System.out.println("loaded address: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("asked for the microphone: "
                + (shadowOf(activity).getNextStartedActivityForResult() != null));
    }
}
