/*
 * Tests that the image content provider serves files from its cache directory read-only. It
 * answers queries with display name and size, opens files only for reading and reports the PNG
 * type. It refuses missing names, names with a leading "..", and every write operation. The
 * provider is registered under its authority, so calls can go through both the ContentResolver and
 * the provider instance. directory() and uriFor() tie a file on disk to its content uri.
 */
package melrolor.holepush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HolePushImageProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void servesCachedImagesReadOnly() throws Exception {
        HolePushImageProvider provider = Robolectric.setupContentProvider(
                HolePushImageProvider.class, "melrolor.holepush.holepush.images");
        File directory = HolePushImageProvider.directory(context);
        // The file is written straight into the provider's directory, so the directory is created
        // first.
        directory.mkdirs();
        File image = new File(directory, "abc_320.png");
        byte[] bytes = {1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(bytes);
        }
        Uri uri = HolePushImageProvider.uriFor(context, image);
        // The uri is the provider's authority followed by the bare file name.
        assertEquals("content://melrolor.holepush.holepush.images/abc_320.png", uri.toString());
        ContentResolver resolver = context.getContentResolver();

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("abc_320.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A projection limits the cursor to the requested columns.
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            assertEquals(1, cursor.getColumnCount());
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // The reported type for this file is image/png.
        assertEquals("image/png", resolver.getType(uri));

        // Opening for writing throws FileNotFoundException, as does reading a missing or dotted
        // name; query returns null for those names.
        assertRefused(provider, uri, "w");
        Uri missing = uri.buildUpon().path("missing.png").build();
        assertRefused(provider, missing, "r");
        assertNull(provider.query(missing, null, null, null, null));
        Uri dotted = uri.buildUpon().path("..abc_320.png").build();
        assertRefused(provider, dotted, "r");
        assertNull(provider.query(dotted, null, null, null, null));

        // insert, update and delete all throw UnsupportedOperationException.
        try {
            provider.insert(uri, new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) { }
        try {
            provider.update(uri, new ContentValues(), null, null);
            fail();
        } catch (UnsupportedOperationException expected) { }
        try {
            provider.delete(uri, null, null);
            fail();
        } catch (UnsupportedOperationException expected) { }
    }

    /**
     * Passes only if openFile throws FileNotFoundException; the failure message carries the mode
     * and the uri.
     */
    private static void assertRefused(HolePushImageProvider provider, Uri uri, String mode) {
        try {
            provider.openFile(uri, mode);
            fail(mode + " " + uri);
        } catch (FileNotFoundException expected) { }
    }
}
