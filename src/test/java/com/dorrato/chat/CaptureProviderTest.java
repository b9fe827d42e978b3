/*
 * Exercises the capture provider through the app's ContentResolver under Robolectric. One capture
 * is written, read back and described by query and getType. Then bad paths, a foreign authority
 * and an unsupported open mode are shown to fail with FileNotFoundException or a null cursor.
 */
package com.dorrato.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test public void writesReadsAndDescribesACapture() throws Exception {
        Uri uri = Uri.parse("content://com.dorrato.chat.capture/capture/shot_1.jpg");
        // Mode "w" must open the capture for writing, and the three bytes written here give the
        // SIZE of 3 checked below.
        try (OutputStream out = resolver.openOutputStream(uri, "w")) { out.write(new byte[]{1, 2, 3}); }
        try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes()); }
        // With an explicit projection the columns follow its order, and an unknown column is still
        // returned, holding null, instead of failing the query.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME, "other"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(3, cursor.getLong(0)); assertEquals("shot_1.jpg", cursor.getString(1)); assertTrue(cursor.isNull(2));
        }
        // A null projection must still offer both openable columns, so they are looked up by name.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("shot_1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        // The type follows the extension alone: clip.mp4 maps to video/mp4 although it was never
        // written.
        assertEquals("video/mp4", resolver.getType(Uri.parse("content://com.dorrato.chat.capture/capture/clip.mp4")));
    }

    @Test public void refusesBadUrisAndModes() {
        for (String bad : new String[]{"capture/a.png", "capture/x/shot.jpg", "other/shot.jpg"}) {
            Uri uri = Uri.parse("content://com.dorrato.chat.capture/" + bad);
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
            // A refused URI makes query return null, while opening it throws.
            assertNull(resolver.query(uri, null, null, null, null));
        }
        // A URI of another authority handed to the provider itself is refused too.
        ContentProvider provider = resolver.acquireContentProviderClient(CaptureProvider.AUTHORITY).getLocalContentProvider();
        Uri foreign = Uri.parse("content://other.capture/capture/shot_1.jpg");
        assertThrows(FileNotFoundException.class, () -> provider.openFile(foreign, "r"));
        assertNull(provider.query(foreign, null, null, null, null));
        // Append mode "wa" is refused even for a well-formed capture URI.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(Uri.parse("content://com.dorrato.chat.capture/capture/shot_2.jpg"), "wa"));
    }
}
