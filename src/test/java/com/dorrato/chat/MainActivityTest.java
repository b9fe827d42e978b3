/*
 * Drives MainActivity under Robolectric through the shadow of its WebView. The tests cover the
 * start-up state, the download bridge injected at page finish, the isTrusted URL check, and the
 * capture path from the page's file chooser to the camera intent and back through the capture
 * provider. JUnit builds a new instance for each test method, so each test gets a fresh activity
 * and WebView.
 */
package com.dorrato.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    /**
     * setContentView(web) makes the WebView the only child of the content frame, so child 0 is the
     * activity's WebView.
     */
    private final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    @Test public void startShowsTheChatPageJoinedToDownloads() {
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://chat.example/", web.getUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // A page finish injects the bridge asset with its token, then hands the page its channel port.
        shadow.getWebViewClient().onPageFinished(web, web.getUrl());
        String script = shadow.getLastEvaluatedJavascript();
        assertTrue(script.contains("window.__qyOfferBlobDownload") && script.contains("\"qy-channel-"));
        // Firing the evaluation callback by hand completes the injection. One created port pair
        // means the channel was set up once, and the lack of a toast means no error path ran.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(1, shadow.getCreatedPorts().size());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The download listener opens the picker; its back-out reaches result and ends the save.
        ShadowActivity screen = shadowOf(activity);
        // Two rounds show that a cancelled picker frees the save; if it did not, the second offer
        // would get no picker.
        for (int i = 0; i < 2; i++) {
            shadow.getDownloadListener().onDownloadStart("https://chat.example/files/a.bin", "UA", null, "application/octet-stream", 3);
            ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
            assertEquals(NativeDownloads.SAVE_FILE, picker.requestCode);
            // RESULT_CANCELED with null data reaches onActivityResult, where
            // NativeDownloads.result runs before the capture branch and takes the SAVE_FILE code.
            screen.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        }
    }

    @Test public void trustsOnlyHttpsChatExample() {
        // Port 8443 is accepted because only scheme and host are compared. A plain http scheme, a
        // host that merely begins with chat.example, and null all fail.
        assertTrue(MainActivity.isTrusted("https://chat.example:8443/x"));
        assertFalse(MainActivity.isTrusted("http://chat.example/"));
        assertFalse(MainActivity.isTrusted("https://chat.example.evil/"));
        assertFalse(MainActivity.isTrusted(null));
    }

    @Test public void fileInputCaptureGoesThroughTheCaptureProvider() throws Exception {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);
        List<Uri[]> answers = new ArrayList<>();
        // Without capture the chooser returns false and starts nothing, leaving the choice to the
        // WebView.
        assertFalse(chrome.onShowFileChooser(web, answers::add, params(false, "image/*")));
        assertNull(shadow.getNextStartedActivityForResult());

        assertTrue(chrome.onShowFileChooser(web, answers::add, params(true, "image/*")));
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI names the capture authority and a shot_ file stamped with the current
        // milliseconds, ending in .jpg for an image accept type.
        assertTrue(uri.toString().matches("content://com\\.dorrato\\.chat\\.capture/capture/shot_\\d+\\.jpg"));
        // Masking with 3 keeps only the read (1) and write (2) grant bits, so other flags on the
        // intent do not affect the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, camera.getFlags() & 3);
        // The camera writes the capture through the granted URI, then answers RESULT_OK.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) { out.write(new byte[]{7, 8}); }
        // Request code 42 falls through to the capture branch, which hands the stored callback the
        // output URI and clears it.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{uri}, answers.get(0));
        try (InputStream in = activity.getContentResolver().openInputStream(answers.get(0)[0])) { assertArrayEquals(new byte[]{7, 8}, in.readAllBytes()); }
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The display name is the URI's last segment, and the size is the two bytes written
            // through the granted URI.
            assertEquals(uri.getLastPathSegment(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(2, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }

        // A video capture backed out of gives the page null.
        assertTrue(chrome.onShowFileChooser(web, answers::add, params(true, "video/*")));
        camera = shadow.getNextStartedActivityForResult().intent;
        // The accept types are joined and checked for a video/ prefix, which switches to the video
        // action and an .mp4 name.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        assertTrue(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().endsWith(".mp4"));
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, null);
        // The back-out still calls the callback, so the page gets a second answer, and that answer
        // is null.
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    /**
     * Only the capture flag and a single accept type vary. The other members return fixed or null
     * values, which onShowFileChooser does not read.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture, String accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{accept}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
