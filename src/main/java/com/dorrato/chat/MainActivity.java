/*
 * The launcher screen: one WebView showing the chat page, joined to NativeDownloads for file saves.
 */
package com.dorrato.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    private WebView web;
    private NativeDownloads downloads;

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
        setContentView(web);
        web.loadUrl("https://chat.example/");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (downloads.result(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() { downloads.destroy(); web.destroy(); super.onDestroy(); }
}
