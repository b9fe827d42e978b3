/*
 * Serves files from a "capture" folder inside the app cache directory through content URIs. Other
 * apps can open these files to read or write them, and can query each file's name and size. Both
 * openFile and query first pass the URI through resolve, which checks its shape, creates the
 * folder when needed and confirms the file's canonical parent is that folder. Insert, delete and
 * update are not supported.
 */
package com.dorrato.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class CaptureProvider extends ContentProvider {
    /**
     * Incoming URIs must carry exactly this authority, otherwise resolve rejects them.
     */
    static final String AUTHORITY = "com.dorrato.chat.capture";

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Maps the mode string to open flags. "r" is read-only, "w" and "wt" create and truncate,
        // and "rw" creates without truncating; any other mode, such as "wa", throws.
        int accessMode;
        if ("r".equals(mode)) accessMode = ParcelFileDescriptor.MODE_READ_ONLY;
        else if ("w".equals(mode) || "wt".equals(mode)) accessMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        else if ("rw".equals(mode)) accessMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        else throw new FileNotFoundException("Unsupported capture mode");
        // A URI that resolve rejects surfaces as FileNotFoundException, the same as a missing
        // file.
        return ParcelFileDescriptor.open(resolve(uri), accessMode);
    }

    @Override
    public Cursor query(Uri uri, String[] requestedProjection, String selection, String[] args, String sort) {
        try {
            File file = resolve(uri);
            // A null projection falls back to the two OpenableColumns the provider can fill.
            String[] projection = requestedProjection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : requestedProjection;
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            // Requested columns other than name and size are left null in the single row. A file
            // not yet written reports its name with size 0, since File.length returns 0 for a
            // missing file.
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) values[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(projection[i])) values[i] = file.length();
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // A rejected URI yields a null cursor instead of an exception.
            return null;
        }
    }

    /**
     * The type is decided from the URI text alone, so every name not ending in .mp4 is reported as
     * JPEG.
     */
    @Override public String getType(Uri uri) { return uri.toString().endsWith(".mp4") ? "video/mp4" : "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }

    // Only content://<authority>/capture/<name>.(jpg|mp4) inside the cache "capture" folder is served.
    private File resolve(Uri uri) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        // For example, capture/shot_1.jpg passes, while capture/a.png, a name with dots or
        // slashes, and a three-segment path all throw.
        if (!"content".equals(uri.getScheme()) || !AUTHORITY.equals(uri.getAuthority()) || path.size() != 2 || !"capture".equals(path.get(0)) || !path.get(1).matches("[a-zA-Z0-9_-]+\\.(jpg|mp4)"))
            throw new FileNotFoundException("Invalid capture URI");
        File folder = new File(getContext().getCacheDir(), "capture");
        if (!folder.exists() && !folder.mkdirs()) throw new FileNotFoundException("Capture folder unavailable");
        try {
            File file = new File(folder, path.get(1));
            // Canonical paths are compared so that a name resolving outside the folder is refused;
            // an IOException from canonicalisation is reported as FileNotFoundException.
            if (!file.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile())) throw new FileNotFoundException("Invalid capture path");
            return file;
        } catch (IOException error) {
            throw new FileNotFoundException("Invalid capture file");
        }
    }
}
