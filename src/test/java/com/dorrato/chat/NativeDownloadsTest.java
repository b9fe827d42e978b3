/*
 * Tests NativeDownloads end to end inside MainActivity. A local HTTPS server with a chat.example
 * certificate serves a redirect, a full body, a short body and a stalled body. The Docs provider
 * receives the picked destination and records deletions. Each test starts a save from the
 * WebView's download listener or over the page's message port, answers the document picker with
 * pick, and waits with until. Outcomes arrive later and need the main looper idled, so until
 * polls. The toast texts, the Docs files and the request log are the checked outputs.
 */
package com.dorrato.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeDownloadsTest {
    /**
     * SAVED and FAILED are the exact toast texts that the tests wait for on success and on a
     * failed save.
     */
    private static final String SAVED = "已保存到你选择的位置", FAILED = "保存失败，请检查网络或剩余空间后重试";
    /**
     * At 70000 bytes the body is larger than one 65536-byte chunk, so a blob save needs two
     * chunks. The i % 251 pattern makes any misplaced byte fail the array comparisons.
     */
    private static final byte[] BODY = new byte[70000];
    static { for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i % 251); }

    /**
     * setup() brings the activity to the resumed state, so the WebView, its clients and
     * NativeDownloads exist before each test. The controller is kept so that a test can destroy
     * the activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the /slow response open until tearDown counts it down, so a save stays in progress for
     * the cancel and busy checks.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpsServer server;
    private String base;

    /**
     * Stands for the system's document provider: the picked destination, recording deleteDocument.
     */
    public static final class Docs extends ContentProvider {
        /**
         * Static, so the test can read what the provider instance recorded; setUp clears it before
         * each test.
         */
        static final List<Uri> deleted = Collections.synchronizedList(new ArrayList<>());
        /**
         * Each picked document is a temp-directory file named after the URI's last segment, so
         * saved bytes are read straight from disk.
         */
        static File file(String name) { return new File(System.getProperty("java.io.tmpdir"), "docs-" + name); }
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode)); }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract.deleteDocument reaches a provider as this call, with the document
            // URI in the extras. Recording it shows that a dropped save removed its destination.
            if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) deleted.add(extras.getParcelable(DocumentsContract.EXTRA_URI));
            return null;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before public void setUp() throws Exception {
        // Registers Docs under test.docs, the authority of every URI that pick returns.
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        Docs.deleted.clear();
        // The test keystore for chat.example serves the local server and is trusted by this test alone.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/resources/chat.p12")) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The keystore also serves as the trust store, so the server's own chat.example
        // certificate passes verification.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Any HttpsURLConnection opened afterwards uses this context by default.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system choose a free port, which is read back for base.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Logs path, User-Agent, Cookie and Referer as one string, so a test can check the
            // headers that a save sent.
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " " + exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestHeaders().getFirst("Referer"));
            try (OutputStream out = exchange.getResponseBody()) {
                // a.bin answers 302 to the relative b.bin, which resolves to /files/b.bin, and -1
                // means no body. /short promises 100 bytes but writes 50. /slow writes 10 bytes
                // and then blocks on release. Any other path gets a 404.
                if (path.equals("/files/a.bin")) { exchange.getResponseHeaders().add("Location", "b.bin"); exchange.sendResponseHeaders(302, -1); }
                else if (path.equals("/files/b.bin")) { exchange.sendResponseHeaders(200, BODY.length); out.write(BODY); }
                else if (path.equals("/short")) { exchange.sendResponseHeaders(200, 100); out.write(BODY, 0, 50); }
                else if (path.equals("/slow")) { exchange.sendResponseHeaders(200, 100); out.write(BODY, 0, 10); out.flush(); release.await(); }
                else exchange.sendResponseHeaders(404, -1);
            } catch (InterruptedException ignored) {}
        });
        server.start();
        // The host stays chat.example so that isTrusted accepts the URL; the port is the one the
        // server was given.
        base = "https://chat.example:" + server.getAddress().getPort();
    }

    /**
     * Releasing the latch first lets a blocked /slow handler return, so no handler thread stays
     * stuck after the test.
     */
    @After public void tearDown() { release.countDown(); server.stop(0); }

    @Test public void savesAnHttpsFileWithThePageSession() throws Exception {
        // The cookie is set for the first URL. The logged b.bin request shows it was still sent
        // after the redirect, along with the TestAgent user agent and a chat.example Referer.
        CookieManager.getInstance().setCookie(base + "/files/a.bin", "session=42");
        download(base + "/files/a.bin", "attachment; filename=\"a:b.bin\"", BODY.length);
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The colon in the disposition's a:b.bin becomes an underscore in the suggested title.
        assertEquals("a_b.bin", picker.getStringExtra(Intent.EXTRA_TITLE));
        pick("a.bin");
        until(() -> SAVED.equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(BODY, Files.readAllBytes(Docs.file("a.bin").toPath()));
        assertTrue(requests.contains("/files/b.bin TestAgent session=42 https://chat.example/"));
    }

    @Test public void refusesAndFailsWhatTheCodeChecks() throws Exception {
        // A host other than chat.example gets a toast and no picker.
        download("https://other.example/a.bin", null, 1);
        assertEquals("请在浏览器中打开外部下载链接", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // 3L << 30 is 3 GiB, which is above the 2 GB limit named in the toast.
        download(base + "/big", null, 3L << 30);
        assertEquals("文件不能超过 2 GB", ShadowToast.getTextOfLatestToast());
        // A 404 and a body shorter than its Content-Length both end in the failure toast. The
        // toast is reset first so that an earlier FAILED cannot end the wait early.
        for (String path : new String[]{"/missing", "/short"}) {
            ShadowToast.reset();
            download(base + path, null, -1); pick("failed.bin");
            until(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        }
        // The /slow save stays open on the latch, so a second offer made meanwhile is turned away
        // with a toast.
        download(base + "/slow", null, -1); pick("slow.bin");
        download(base + "/files/a.bin", null, -1);
        assertEquals("请先完成或取消当前文件保存", ShadowToast.getTextOfLatestToast());
    }

    @Test public void cancelNewPageAndDestroyDropTheSave() throws Exception {
        // The bridge is installed first so that the old channel can be checked once a new page
        // starts.
        RoboWebMessagePort oldPage = bridge();
        download(base + "/slow", null, -1); Uri first = pick("c1.bin");
        // Waiting for the logged request makes sure the HTTP save is under way before it is
        // cancelled.
        until(() -> requests.size() == 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button of the latest alert dialog cancels the save, which deletes the
        // picked document and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> Docs.deleted.contains(first));
        assertFalse(dialog.isShowing());

        ShadowToast.reset();
        download(base + "/slow", null, -1); Uri second = pick("c2.bin");
        // A new page start drops the save without a toast: the document is deleted and the dialog
        // closes.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://chat.example/next", null);
        until(() -> Docs.deleted.contains(second));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The old channel is closed, and the next page load installs a fresh one.
        assertTrue(oldPage.getConnectedPort().isClosed());
        assertTrue(bridge() != oldPage);

        download(base + "/slow", null, -1); Uri third = pick("c3.bin");
        // onDestroy calls downloads.destroy, which also deletes the unfinished document.
        controller.destroy();
        until(() -> Docs.deleted.contains(third));
    }

    @Test public void savesABlobStreamedByThePage() throws Exception {
        RoboWebMessagePort page = bridge();
        // The page offers a blob by id, with name, size and mime. After the pick, the native side
        // answers start, and each chunk is acknowledged with the next expected offset.
        page.postMessage(new WebMessage("{\"op\":\"offer\",\"id\":\"blob-1\",\"name\":\"p.png\",\"size\":70000,\"mime\":\"image/png\"}"));
        pick("p.png");
        expect(page, "{\"op\":\"start\",\"id\":\"blob-1\"}");
        // A chunk offset must equal the number of bytes received so far: 0 first, then 65536 after
        // the first ack, reaching the offered size of 70000 before done.
        chunk(page, "blob-1", 0, 0, 65536);
        expect(page, "{\"op\":\"ack\",\"id\":\"blob-1\",\"offset\":65536}");
        chunk(page, "blob-1", 65536, 65536, 70000);
        expect(page, "{\"op\":\"ack\",\"id\":\"blob-1\",\"offset\":70000}");
        page.postMessage(new WebMessage("{\"op\":\"done\",\"id\":\"blob-1\"}"));
        // done is answered with complete and the success toast, and the file then holds all 70000
        // bytes.
        expect(page, "{\"op\":\"complete\",\"id\":\"blob-1\"}");
        assertEquals(SAVED, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(BODY, Files.readAllBytes(Docs.file("p.png").toPath()));
    }

    @Test public void failsAWrongOrStalledBlobSaveAndRefusesForeignBlobs() throws Exception {
        RoboWebMessagePort page = bridge();
        page.postMessage(new WebMessage("{\"op\":\"offer\",\"id\":\"blob-2\",\"name\":\"q.png\",\"size\":70000}"));
        Uri wrong = pick("q.png");
        expect(page, "{\"op\":\"start\",\"id\":\"blob-2\"}");
        // This chunk claims offset 5 while 0 bytes have arrived, so the save fails and the
        // document is deleted.
        chunk(page, "blob-2", 5, 0, 65536);
        until(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()) && Docs.deleted.contains(wrong));

        ShadowToast.reset();
        page.postMessage(new WebMessage("{\"op\":\"offer\",\"id\":\"blob-3\",\"name\":\"r.png\",\"size\":70000}"));
        Uri stalled = pick("r.png");
        expect(page, "{\"op\":\"start\",\"id\":\"blob-3\"}");
        // Moving the main looper's clock forward 120 seconds with no chunk is enough to fail the
        // stalled save and delete its document.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        until(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()) && Docs.deleted.contains(stalled));

        // A blob URL whose origin is not chat.example is refused at the download listener with its
        // own toast.
        download("blob:https://other.example/1", null, -1);
        assertEquals("暂不支持保存这个链接", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Every download carries the TestAgent user agent that the request log is checked against,
     * plus a fixed octet-stream type.
     */
    private void download(String url, String disposition, long size) { shadowOf(web).getDownloadListener().onDownloadStart(url, "TestAgent", disposition, "application/octet-stream", size); }

    /**
     * Answers the document creator with a destination of the test's document provider.
     */
    private Uri pick(String name) {
        // Takes the next started activity off the queue, so each pick answers exactly one picker,
        // in the order they were started.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://test.docs/" + name);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    /**
     * Finishes a page load, so that the bridge is injected, and returns the page's end of the channel.
     */
    private RoboWebMessagePort bridge() {
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // Firing the evaluation callback creates the port pair. Element [1] of the newest pair is
        // the page's end.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
        return ports.get(ports.size() - 1)[1];
    }

    private static void chunk(RoboWebMessagePort page, String id, long offset, int from, int to) {
        // Chunk data travels as Base64 text inside the JSON message. offset is the claimed
        // position, while from and to select the BODY bytes sent.
        String data = Base64.getEncoder().encodeToString(Arrays.copyOfRange(BODY, from, to));
        page.postMessage(new WebMessage("{\"op\":\"chunk\",\"id\":\"" + id + "\",\"offset\":" + offset + ",\"data\":\"" + data + "\"}"));
    }

    private static void expect(RoboWebMessagePort page, String message) throws InterruptedException {
        // Only the latest received message counts, so earlier replies cannot satisfy the wait.
        until(() -> { List<String> received = page.getReceivedMessages(); return !received.isEmpty() && message.equals(received.get(received.size() - 1)); });
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 20 s and idles the main looper each round so that posted
        // work runs. The assert fails the test on timeout.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
