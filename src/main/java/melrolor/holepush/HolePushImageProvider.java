package melrolor.holepush;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the cached push notification images as read-only content:// URIs. The authority is
 * derived from the package name.
 */
public final class HolePushImageProvider extends ContentProvider {

    /** Appended to the package name to form the provider authority. */
    private static final String AUTHORITY_SUFFIX = ".holepush.images";
    /** Subdirectory of the internal files dir holding the cached images. */
    private static final String DIRECTORY = "holepush";

    /** Directory holding the cached push images. */
    static File directory(Context context) {
        return new File(context.getFilesDir(), DIRECTORY);
    }

    /** The content URI for one already-cached image file. */
    static Uri uriFor(Context context, File image) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(image.getName())
                .build();
    }

    /** Resolves a served uri to its one-level file under {@link #directory}. */
    private File resolve(Uri uri) throws FileNotFoundException {
        final String name = uri.getLastPathSegment();
        // getLastPathSegment returns the decoded segment, so an encoded slash arrives here as "/".
        // Rejecting it and ".." keeps every served file directly inside the image directory.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("..")) {
            throw new FileNotFoundException("Unsupported push image uri " + uri);
        }
        final File image = new File(directory(getContext()), name);
        // A directory or a missing name both fail here, so only existing regular files are ever
        // opened.
        if (!image.isFile()) {
            throw new FileNotFoundException("Push image is missing " + uri);
        }
        return image;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is accepted. Any mode asking for writing, and a null mode, are
        // refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Push images are read-only " + uri);
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final File image;
        try {
            image = resolve(uri);
        } catch (FileNotFoundException e) {
            // An unsupported or missing image yields a null cursor rather than an exception.
            return null;
        }
        // With no projection, the display name and size are returned by default.
        final String[] columns = projection != null ? projection
                : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        final MatrixCursor cursor = new MatrixCursor(columns, 1);
        final Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Columns other than display name and size stay null in the row.
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = image.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = image.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every cached copy is written as PNG by HolePushViews, so the type does not depend on the
        // uri.
        return "image/png";
    }

    // Push images are read-only; insert, delete and update are rejected.
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Push images are read-only");
    }

    @Override public int delete(Uri uri, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Push images are read-only");
    }

    @Override public int update(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Push images are read-only");
    }
}
