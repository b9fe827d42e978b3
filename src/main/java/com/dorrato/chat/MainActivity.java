/*
 * The launcher screen: one WebView showing the chat page, joined to NativeDownloads for file saves
 * and to CaptureProvider for camera captures that the page's file input asks for.
 */
package com.dorrato.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    /**
     * Request code of the camera started for a capture; SAVE_FILE (41) belongs to NativeDownloads.
     */
    static final int CAPTURE = 42;

    private WebView web;
    private NativeDownloads downloads;
    private ValueCallback<Uri[]> captureCallback;
    private Uri captureUri;

    /**
     * Only https pages and links on chat.example, on any port, are trusted.
     */
    static boolean isTrusted(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        return uri != null && "https".equals(uri.getScheme()) && "chat.example".equals(uri.getHost());
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        downloads = new NativeDownloads(this, web);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { downloads.navigationStarted(); }
            @Override public void onPageFinished(WebView view, String url) { downloads.installBridge(); }
        });
        web.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> downloads.offerHttp(url, userAgent, contentDisposition, mimetype, contentLength));
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser that does not ask for capture is left to the WebView.
                if (!params.isCaptureEnabled()) return false;
                boolean video = String.join(",", params.getAcceptTypes()).startsWith("video/");
                captureUri = Uri.parse("content://" + CaptureProvider.AUTHORITY + "/capture/shot_" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
                captureCallback = callback;
                startActivityForResult(new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAPTURE);
                return true;
            }
        });
        setContentView(web);
        web.loadUrl("https://chat.example/");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (downloads.result(requestCode, resultCode, data)) return;
        if (requestCode == CAPTURE && captureCallback != null) {
            // The page gets the capture on success and null on a back-out.
            captureCallback.onReceiveValue(resultCode == RESULT_OK ? new Uri[]{captureUri} : null);
            captureCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() { downloads.destroy(); web.destroy(); super.onDestroy(); }
}
