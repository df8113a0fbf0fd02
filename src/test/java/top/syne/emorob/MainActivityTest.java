/*
 * Drives MainActivity under Robolectric by building a fresh activity for each scenario and
 * reaching into its view tree by position: the content frame holds the app's root FrameLayout,
 * whose child 0 is the WebView and child 1 the error panel. Hand-built permission requests and
 * load errors go straight into the WebView's chrome and view clients. Shadows simulate system
 * permission replies and dialog button presses. The saved address lives in shared preferences
 * under "server_url" and outlives each activity, so a later start() in the same test sees what an
 * earlier one saved.
 */
package top.syne.emorob;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The activity must load this address when nothing is saved, since the first test expects it
     * then.
     */
    private static final String HUB = "https://hub.example";
    private static final String LOCAL_HUB = "http://localhost:8080";

    /**
     * Permissions granted here and preferences read through prefs() apply to every activity that
     * start() builds within one test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsSavedAddressOrDefaultAndPaintsBars() {
        // No address is saved yet, so the default is loaded.
        MainActivity first = start();
        assertEquals(HUB, loadedUrl(first));
        assertEquals(Color.parseColor("#0b0f19"), first.getWindow().getStatusBarColor());

        // apply() lands before the next start() reads the preference, so the second activity loads
        // the saved address.
        prefs().edit().putString("server_url", LOCAL_HUB).apply();
        assertEquals(LOCAL_HUB, loadedUrl(start()));
    }

    @Test
    public void asksForMicrophoneAtStartOnlyWithoutIt() {
        // Without RECORD_AUDIO, starting the activity fires a permission request that Robolectric
        // records as an activity started for result, with the permission names as an extra.
        Intent ask = shadowOf(start()).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{RECORD_AUDIO},
                ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        shadowOf(app).grantPermissions(RECORD_AUDIO);
        assertNull(shadowOf(start()).getNextStartedActivityForResult());
    }

    /**
     * The page is granted only the audio resource, and only because RECORD_AUDIO is already held.
     */
    @Test
    public void pageGetsMicrophoneAtOnceWhenHeldAndNothingElse() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        MainActivity activity = start();

        // Asking for audio and video together yields a grant of audio alone; video is dropped
        // rather than refused.
        Page audio = pageAsks(activity, RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
        assertArrayEquals(new String[]{RESOURCE_AUDIO_CAPTURE}, audio.granted);

        // A request with no audio resource is denied outright and grant is never called.
        Page video = pageAsks(activity, RESOURCE_VIDEO_CAPTURE);
        assertTrue(video.denied);
        assertNull(video.granted);
    }

    @Test
    public void pageGetsMicrophoneOnlyWhenUserAllowsIt() {
        MainActivity activity = start();
        // The start-up request must be answered first, because answerPermission takes the next
        // recorded request and would otherwise answer the wrong one.
        answerPermission(activity, false);

        Page allowed = pageAsks(activity, RESOURCE_AUDIO_CAPTURE);
        // The page's grant waits until the user answers the system dialog.
        assertNull(allowed.granted);
        answerPermission(activity, true);
        assertArrayEquals(new String[]{RESOURCE_AUDIO_CAPTURE}, allowed.granted);

        Page refused = pageAsks(activity, RESOURCE_AUDIO_CAPTURE);
        answerPermission(activity, false);
        assertTrue(refused.denied);
        assertNull(refused.granted);
        assertEquals("麦克风权限被拒绝，无法使用实时语音功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorViewShowsOnMainFrameFailureAndRetryReloadsHub() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        LinearLayout errorView = errorView(activity);
        WebViewClient client = webView.getWebViewClient();

        client.onReceivedError(webView, request(false), error());
        assertEquals(View.GONE, errorView.getVisibility());

        client.onReceivedError(webView, request(true), error());
        assertEquals(View.VISIBLE, errorView.getVisibility());
        // The error text ends with the address that failed to load.
        assertTrue(((TextView) errorView.getChildAt(0)).getText().toString().endsWith(HUB));

        // A page that finishes after a failure must not hide the error panel.
        client.onPageFinished(webView, HUB);
        assertEquals(View.VISIBLE, errorView.getVisibility());

        // Moving elsewhere first shows that Retry reloads the hub itself, not the last page.
        webView.loadUrl(HUB + "/chat");
        errorView.getChildAt(1).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(HUB, loadedUrl(activity));

        // After an error, going back and a later page finish together hide the panel.
        client.onReceivedError(webView, request(true), error());
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        client.onPageFinished(webView, HUB);
        assertEquals(View.GONE, errorView.getVisibility());
    }

    @Test
    public void serverDialogSavesResetsOrLeavesTheAddress() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        // Showing the error first lets the check after the next load prove that switching servers
        // clears it.
        webView.getWebViewClient().onReceivedError(webView, request(true), error());

        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        // Spaces around the typed address are trimmed before it is saved and loaded.
        answerDialog(AlertDialog.BUTTON_POSITIVE, "  " + LOCAL_HUB + " ");
        assertEquals(LOCAL_HUB, prefs().getString("server_url", null));
        assertEquals(LOCAL_HUB, loadedUrl(activity));
        assertEquals("已切换服务器至: " + LOCAL_HUB, ShadowToast.getTextOfLatestToast());
        webView.getWebViewClient().onPageFinished(webView, LOCAL_HUB);
        assertEquals(View.GONE, errorView(activity).getVisibility());

        // Child 2 of the error panel opens the same dialog, prefilled with the saved address.
        errorView(activity).getChildAt(2).performClick();
        assertEquals(LOCAL_HUB, ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())
                .getText().toString());
        // A blank address on the positive button, and any address on the negative one, leave both
        // the saved and the loaded address unchanged, as the assertions below show.
        answerDialog(AlertDialog.BUTTON_POSITIVE, "  ");
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        answerDialog(AlertDialog.BUTTON_NEGATIVE, "http://localhost:9090");
        assertEquals(LOCAL_HUB, prefs().getString("server_url", null));
        assertEquals(LOCAL_HUB, loadedUrl(activity));

        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        // The neutral button saves and loads the default address whatever was typed.
        answerDialog(AlertDialog.BUTTON_NEUTRAL, "");
        assertEquals(HUB, prefs().getString("server_url", null));
        assertEquals(HUB, loadedUrl(activity));
        assertEquals("已重置为: " + HUB, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInPageHistoryElseFinishes() {
        MainActivity activity = start();
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        // Exactly one goBack call, and the activity stays open.
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** A WebView page's permission request, recording how the app answered it. */
    private static class Page extends PermissionRequest {
        /**
         * Returned as the test passed them; grant and deny only record the answer.
         */
        private final String[] resources;
        /**
         * Stays null until grant is called, so null means nothing was granted.
         */
        String[] granted;
        boolean denied;

        Page(String... resources) {
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(HUB);
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /**
     * setup() runs the activity through create, start and resume, so each call gives a new,
     * visible activity.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("EmoRobClientPrefs", Context.MODE_PRIVATE);
    }

    private static FrameLayout rootContainer(Activity activity) {
        // Relies on the app's root FrameLayout being the only child placed in the content frame.
        return (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(Activity activity) {
        return (WebView) rootContainer(activity).getChildAt(0);
    }

    private static LinearLayout errorView(Activity activity) {
        return (LinearLayout) rootContainer(activity).getChildAt(1);
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static Page pageAsks(Activity activity, String... resources) {
        Page page = new Page(resources);
        // Handed to the chrome client directly, as the WebView would when a page asks for media.
        webView(activity).getWebChromeClient().onPermissionRequest(page);
        return page;
    }

    /** Answers the pending system permission dialog as the user would. */
    private static void answerPermission(Activity activity, boolean allow) {
        // Shaped like the system's permission reply: a names array and a results array of equal
        // length, here one RECORD_AUDIO entry.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{
                        allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Needs a pending request; each call consumes the oldest one, so successive calls answer
        // requests in the order they were made.
        shadowOf(activity).receiveResult(
                shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    private static void answerDialog(int button, String address) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        // Clicking posts the dialog's dismissal to the main looper, so the looper is idled before
        // checking the dialog is closed.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Only the main-frame flag changes between calls; it decides whether the error panel appears.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(HUB); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // A fixed connection error; its code and text are not checked by these tests.
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
    }
}
