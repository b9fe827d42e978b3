package com.dorrato.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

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
    private final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    @Test public void startShowsTheChatPageJoinedToDownloads() {
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://chat.example/", web.getUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // A page finish injects the bridge asset with its token, then hands the page its channel port.
        shadow.getWebViewClient().onPageFinished(web, web.getUrl());
        String script = shadow.getLastEvaluatedJavascript();
        assertTrue(script.contains("window.__qyOfferBlobDownload") && script.contains("\"qy-channel-"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(1, shadow.getCreatedPorts().size());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The download listener opens the picker; its back-out reaches result and ends the save.
        ShadowActivity screen = shadowOf(activity);
        for (int i = 0; i < 2; i++) {
            shadow.getDownloadListener().onDownloadStart("https://chat.example/files/a.bin", "UA", null, "application/octet-stream", 3);
            ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
            assertEquals(NativeDownloads.SAVE_FILE, picker.requestCode);
            screen.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        }
    }

    @Test public void trustsOnlyHttpsChatExample() {
        assertTrue(MainActivity.isTrusted("https://chat.example:8443/x"));
        assertFalse(MainActivity.isTrusted("http://chat.example/"));
        assertFalse(MainActivity.isTrusted("https://chat.example.evil/"));
        assertFalse(MainActivity.isTrusted(null));
    }
}
