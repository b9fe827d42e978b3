/*
 * Saves files from the web page in the WebView to a location the user picks with the system
 * document creator. For blob files, an injected bridge script gets a WebMessage channel; the page
 * offers a file, result receives the chosen destination, and the page then streams base64 chunks
 * that are written on one IO thread and acknowledged one at a time. HTTP downloads skip the
 * channel and are fetched directly on that thread with the page's cookies. Only one Job is active
 * at a time, and each deferred callback re-checks that its job is still active and not canceled. A
 * generation counter drops callbacks that belong to an earlier page.
 */
package com.dorrato.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeDownloads {
    /**
     * Request code passed to startActivityForResult and matched again in result.
     */
    static final int SAVE_FILE = 41;
    /**
     * This is 2^31 bytes, or 2 GiB; it limits both sizes announced in advance and bytes actually
     * counted.
     */
    private static final long MAX_BYTES = 2147483648L;

    private final Activity activity;
    private final WebView web;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs all transfer work, so chunk writes and the final done check run in the order
     * they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private WebMessagePort port;
    private AlertDialog progress;
    /**
     * Volatile because IO-thread tasks compare it with their own job to learn whether the save is
     * still wanted.
     */
    private volatile Job active;
    /**
     * Bumped by navigationStarted; callbacks capture the value and do nothing once it has changed.
     */
    private long generation;
    /**
     * Set while the script evaluation is in flight, so a second installBridge call does not inject
     * the bridge twice.
     */
    private boolean bridgePending;
    private boolean destroyed;

    NativeDownloads(Activity activity, WebView web) { this.activity = activity; this.web = web; }

    /**
     * Run when a new page starts: old callbacks are invalidated, any save is dropped without a
     * toast, and the port is closed so installBridge can build a fresh channel.
     */
    void navigationStarted() {
        generation++; bridgePending = false; cancel(false);
        if (port != null) { try { port.close(); } catch (RuntimeException ignored) {} port = null; }
    }

    void installBridge() {
        // Returns early if destroyed, if the current page fails MainActivity.isTrusted, if a
        // channel already exists, or if an injection is still pending.
        if (destroyed || !MainActivity.isTrusted(web.getUrl()) || port != null || bridgePending) return;
        bridgePending = true;
        try {
            ByteArrayOutputStream script = new ByteArrayOutputStream();
            try (InputStream in = activity.getAssets().open("download-bridge.js")) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = in.read(buffer)) != -1) script.write(buffer, 0, read);
            }
            String token = "qy-channel-" + UUID.randomUUID();
            // The token is JSON-quoted before it is substituted, so it appears in the script as a
            // string literal.
            String code = script.toString(StandardCharsets.UTF_8.name()).replace("__QYL_TOKEN__", JSONObject.quote(token));
            long current = generation;
            web.evaluateJavascript(code, ignored -> {
                if (destroyed || current != generation || !MainActivity.isTrusted(web.getUrl())) return;
                bridgePending = false;
                if (port == null) {
                    WebMessagePort[] pair = web.createWebMessageChannel();
                    port = pair[0];
                    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                        @Override public void onMessage(WebMessagePort callbackPort, WebMessage message) {
                            // Page messages are handled only while the generation that created
                            // this channel is still current.
                            if (current == generation && !destroyed && MainActivity.isTrusted(web.getUrl())) handle(message.getData());
                        }
                    }, main);
                    // The page side receives its port together with the token it was injected with.
                    web.postWebMessage(new WebMessage(token, new WebMessagePort[]{pair[1]}), Uri.parse("https://chat.example"));
                }
            });
        } catch (Exception ignored) { bridgePending = false; toast("文件保存组件暂不可用，请重新打开聊天页面"); }
    }

    void offerBlob(String url, String name) {
        // Only blob URLs with this fixed origin prefix are handed to the page.
        if (!MainActivity.isTrusted(web.getUrl()) || url == null || !url.startsWith("blob:https://chat.example/")) {
            toast("暂不支持保存这个链接"); return;
        }
        // Calls the function the bridge defines on window. Because of the Boolean wrapper, the
        // result is the string "true" or "false", and it is "false" when the bridge has not loaded
        // yet.
        web.evaluateJavascript("Boolean(window.__qyOfferBlobDownload && window.__qyOfferBlobDownload("
                + JSONObject.quote(url) + "," + JSONObject.quote(name == null ? "" : name) + "))", result -> {
            if (!"true".equals(result)) toast("文件暂不可用，请等待页面加载完成后重试");
        });
    }

    void offerHttp(String url, String userAgent, String contentDisposition, String mimetype, long size) {
        // Blob URLs reported by the download listener go to the page path, with an empty name.
        if (url != null && url.startsWith("blob:")) { offerBlob(url, ""); return; }
        if (!MainActivity.isTrusted(web.getUrl()) || !MainActivity.isTrusted(url)) {
            toast("请在浏览器中打开外部下载链接"); return;
        }
        // An unknown size (-1) passes this check; the byte count is limited again while streaming.
        if (size > MAX_BYTES) { toast("文件不能超过 2 GB"); return; }
        Job job = new Job(); job.id = "http-" + UUID.randomUUID();
        job.name = cleanName(URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype);
        job.mime = cleanMime(mimetype); job.url = url; job.agent = userAgent;
        // The cookies stored for this URL are copied so the direct request carries the page's
        // session.
        job.cookie = CookieManager.getInstance().getCookie(url); job.expected = size; job.blob = false;
        offer(job);
    }

    // Messages from the page: offer, chunk, done, error, too-large, unavailable.
    private void handle(String data) {
        // A null message or one over 100000 characters cancels the active save and shows a toast.
        if (data == null || data.length() > 100000) { cancel(true); return; }
        try {
            JSONObject message = new JSONObject(data); String op = message.optString("op");
            if ("too-large".equals(op)) { toast("文件不能超过 2 GB"); return; }
            if ("unavailable".equals(op)) { toast("图片或文件已失效，请重新打开后保存"); return; }
            String id = message.optString("id");
            if ("offer".equals(op)) {
                // An offer whose id does not fit the blob-… pattern is ignored without a reply.
                if (id.matches("blob-[a-z0-9-]{1,60}")) {
                    long size = message.optLong("size", -1);
                    // A missing size defaults to -1 and is refused like an oversized one, and the
                    // page is told to cancel.
                    if (size < 0 || size > MAX_BYTES) { send("cancel", id, -1); return; }
                    Job job = new Job(); job.id = id; job.expected = size;
                    job.mime = cleanMime(message.optString("mime"));
                    job.name = cleanName(message.optString("name"), job.mime); job.blob = true; offer(job);
                }
                return;
            }
            Job job = active;
            // Later ops act only on the active blob job with a matching id, after a destination
            // has been chosen; anything else is dropped.
            if (job == null || !job.blob || !job.id.equals(id) || job.canceled || job.destination == null) return;
            if ("chunk".equals(op)) {
                long offset = message.optLong("offset", -1); String encoded = message.optString("data");
                // 87384 is the base64 length of 65536 bytes (21846 groups of 4 characters), which
                // matches the decoded cap below.
                if (encoded.length() > 87384) { failed(job); return; }
                io.execute(() -> {
                    if (active != job || job.canceled) return;
                    try {
                        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
                        // The offset must equal the bytes already written, so a repeated or
                        // reordered chunk fails the job. For example, after two 65536-byte chunks
                        // the next offset must be 131072. The total may never exceed the offered
                        // size.
                        if (bytes.length == 0 || bytes.length > 65536 || offset != job.written || job.written + bytes.length > job.expected || job.output == null) throw new IllegalStateException();
                        job.output.write(bytes); job.written += bytes.length;
                        main.post(() -> {
                            if (active == job && !job.canceled) {
                                // The ack carries the new written count, which tells the page
                                // where the next chunk starts; progress and the timeout are
                                // renewed after each chunk.
                                send("ack", job.id, job.written); updateProgress(job); armTimeout(job);
                            }
                        });
                    } catch (Exception ignored) { failed(job); }
                });
            } else if ("done".equals(op)) io.execute(() -> {
                // Because done is queued on the same thread, it runs after every earlier chunk,
                // and the total must then equal the offered size exactly.
                if (active == job && !job.canceled) {
                    if (job.written != job.expected) failed(job);
                    else finish(job);
                }
            });
            else if ("error".equals(op)) failed(job);
        } catch (Exception ignored) { cancel(true); }
    }

    private void offer(Job job) {
        // A second offer is refused while one save is active, and the page is told to cancel the
        // new id.
        if (active != null) { send("cancel", job.id, -1); toast("请先完成或取消当前文件保存"); return; }
        // The job is claimed before the picker opens so that result can find it.
        active = job;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(job.mime).putExtra(Intent.EXTRA_TITLE, job.name).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try { activity.startActivityForResult(intent, SAVE_FILE); }
        catch (RuntimeException ignored) { cancel(false); toast("此设备未提供文件保存器，请检查系统文件应用"); }
    }

    boolean result(int requestCode, int resultCode, Intent data) {
        if (requestCode != SAVE_FILE) return false;
        // A job canceled in the meantime still consumes this request code.
        Job job = active; if (job == null) return true;
        Uri uri = data == null ? null : data.getData();
        // Back-out, a missing URI or a non-content URI cancels the save; destination is still
        // unset then, so nothing is deleted.
        if (resultCode != Activity.RESULT_OK || uri == null || !"content".equals(uri.getScheme())) { cancel(false); return true; }
        job.destination = uri;
        // The dialog cannot be dismissed by back, so the button is the only way to cancel.
        progress = new AlertDialog.Builder(activity).setTitle("正在保存").setMessage(job.name)
                .setNegativeButton("取消", (ignored, which) -> cancel(false)).setCancelable(false).create();
        progress.show();
        io.execute(() -> {
            try {
                if (job.canceled || active != job) return;
                job.output = activity.getContentResolver().openOutputStream(uri, "w");
                if (job.output == null) throw new IllegalStateException();
                // Cancel may run while the stream is opening, so the job is checked again; cleanup
                // then closes the stream and deletes the document.
                if (job.canceled || active != job) { cleanup(job); return; }
                // A blob job tells the page to start streaming and arms the timeout; an HTTP job
                // is fetched right here on the IO thread.
                if (job.blob) main.post(() -> { if (active == job && !job.canceled) { send("start", job.id, -1); armTimeout(job); } });
                else transferHttp(job);
            } catch (Exception ignored) { failed(job); }
        });
        return true;
    }

    private void transferHttp(Job job) throws Exception {
        String current = job.url;
        // At most five redirects are followed (six requests), and each hop must pass
        // MainActivity.isTrusted.
        for (int redirect = 0; redirect <= 5; redirect++) {
            if (job.canceled) return;
            if (!MainActivity.isTrusted(current)) throw new IllegalStateException();
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            job.connection = connection; connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", job.agent == null ? "QingyuliaoAndroid/1.0" : job.agent);
            if (job.cookie != null) connection.setRequestProperty("Cookie", job.cookie);
            connection.setRequestProperty("Referer", "https://chat.example/");
            int code = connection.getResponseCode();
            if (code >= 300 && code <= 399) {
                String location = connection.getHeaderField("Location");
                if (location == null) throw new IllegalStateException();
                // Location is resolved against the current URL, so relative redirects work.
                current = new URL(new URL(current), location).toExternalForm(); connection.disconnect();
                continue;
            }
            if (code != 200) throw new IllegalStateException();
            // A length of -1 means the server sent none; the exact-size check at the end is then
            // skipped, and only the running MAX_BYTES check applies.
            long length = connection.getContentLengthLong(); if (length > MAX_BYTES) throw new IllegalStateException();
            job.expected = length;
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[65536]; int read;
                while (!job.canceled && (read = input.read(buffer)) != -1) {
                    if (job.written + read > MAX_BYTES) throw new IllegalStateException();
                    job.output.write(buffer, 0, read); job.written += read;
                    // Progress is posted at most once per 512 KiB (524288 bytes) to limit
                    // main-thread work.
                    if (job.written - job.lastProgress >= 512 * 1024) { job.lastProgress = job.written; main.post(() -> updateProgress(job)); }
                }
            } finally { connection.disconnect(); }
            // A cancel during the read loop returns without finishing.
            if (!job.canceled) { if (job.expected >= 0 && job.written != job.expected) throw new IllegalStateException(); finish(job); }
            return;
        }
        // Reached only when all six responses were redirects.
        throw new IllegalStateException();
    }

    private void finish(Job job) {
        // Closing happens before success is reported, so a failed close turns the save into a
        // failure.
        try { if (job.output != null) { job.output.close(); job.output = null; } }
        catch (Exception ignored) { failed(job); return; }
        main.post(() -> {
            if (active != job || job.canceled) return;
            // Removing callbacks with the job token also clears its pending timeout.
            active = null; main.removeCallbacksAndMessages(job); dismissProgress(); send("complete", job.id, -1);
            toast("已保存到你选择的位置");
        });
    }

    private void updateProgress(Job job) {
        if (active != job || progress == null) return;
        // For example, 3 MiB of 12 MiB shows 25%; an unknown or zero size shows kilobytes instead.
        String text = job.expected > 0 ? (job.written * 100 / job.expected) + "%" : (job.written / 1024) + " KB";
        progress.setMessage(job.name + "\n" + text);
    }

    private void armTimeout(Job job) {
        // The job is used as the callback token so that only its own timeout is replaced; 120 s
        // without a renewal fails the save.
        main.removeCallbacksAndMessages(job); main.postAtTime(() -> { if (active == job) failed(job); }, job, SystemClock.uptimeMillis() + 120000);
    }

    /**
     * Posted to the main thread, and the active check means repeated failures for one job act only
     * once.
     */
    private void failed(Job job) { main.post(() -> { if (active == job) { cancel(false); toast("保存失败，请检查网络或剩余空间后重试"); } }); }

    /**
     * A negative offset leaves the field out of the message.
     */
    private void send(String op, String id, long offset) {
        if (port == null || destroyed) return;
        try {
            JSONObject message = new JSONObject().put("op", op).put("id", id);
            if (offset >= 0) message.put("offset", offset);
            port.postMessage(new WebMessage(message.toString()));
        } catch (Exception ignored) {}
    }

    void cancel(boolean notifyPage) {
        Job job = active; if (job == null) return;
        // active is cleared first, so any queued IO or main-thread callbacks see the job as
        // abandoned.
        active = null; job.canceled = true; main.removeCallbacksAndMessages(job);
        // Cleanup runs on its own thread rather than on io, where transferHttp may still be
        // reading; disconnecting the connection ends that read.
        send("cancel", job.id, -1); dismissProgress(); new Thread(() -> cleanup(job), "qy-download-cleanup").start();
        if (notifyPage) toast("保存已取消，请重试");
    }

    private void cleanup(Job job) {
        try { if (job.connection != null) job.connection.disconnect(); } catch (Exception ignored) {}
        try { if (job.output != null) { job.output.close(); job.output = null; } } catch (Exception ignored) {}
        // Removes the partly written document at the chosen destination.
        try { if (job.destination != null) DocumentsContract.deleteDocument(activity.getContentResolver(), job.destination); } catch (Exception ignored) {}
    }

    /**
     * navigationStarted runs before destroyed is set, so the page is still told to cancel;
     * shutdownNow then interrupts the IO thread.
     */
    void destroy() { navigationStarted(); destroyed = true; io.shutdownNow(); }
    private void dismissProgress() { if (progress != null) { progress.dismiss(); progress = null; } }
    private void toast(String message) { if (!destroyed && !activity.isFinishing()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }

    private static String cleanMime(String raw) {
        // Anything not of the form type/subtype using these characters becomes
        // application/octet-stream.
        return raw != null && raw.matches("[A-Za-z0-9.+_-]+/[A-Za-z0-9.+_-]+") ? raw : "application/octet-stream";
    }

    private static String cleanName(String raw, String mime) {
        String name = raw == null ? "" : raw.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_").trim();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            // An empty name, "." or ".." is replaced by a fixed name, with an extension derived
            // from the MIME type when one is known.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(cleanMime(mime));
            name = "轻语聊文件" + (extension != null ? "." + extension : "");
        }
        // Names longer than 160 characters are cut to 160.
        return name.length() > 160 ? name.substring(0, 160) : name;
    }

    /**
     * Shared between the main and IO threads; the fields that cancel and cleanup touch from other
     * threads are volatile.
     */
    private static final class Job {
        String id, name, mime, url, agent, cookie;
        long expected, written, lastProgress; boolean blob; volatile boolean canceled;
        volatile OutputStream output; volatile Uri destination; volatile HttpURLConnection connection;
    }
}
