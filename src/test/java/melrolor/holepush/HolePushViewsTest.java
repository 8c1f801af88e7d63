/*
 * Tests that HolePushViews fills a notification builder with custom collapsed and expanded
 * RemoteViews for the "Banner" and "SeriesThumbnail" styles. For any other style, an empty field
 * or an undecodable image it returns false and sets no views. The image source is either a file
 * path or a drawable name. apply writes 320 and 720 copies of it into the provider's directory,
 * named by the hex hash of the source string, and the layouts load those copies through the
 * provider's uri. NATIVE graphics mode makes bitmaps really encode and decode, so sizes and
 * decoded drawables can be checked.
 */
package melrolor.holepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HolePushViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appliesBannerAndThumbnailFromFileAndDrawable() throws Exception {
        File source = new File(context.getCacheDir(), "art.png");
        // The 720 copy of this 1600-by-800 source decodes 800 pixels wide, as checked below.
        Bitmap art = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        art.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(source)) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Notification.Builder builder = new Notification.Builder(context, "push");
        assertTrue(HolePushViews.apply(context, builder, "Banner", "Title", "Body", "Play", "NEW",
                source.getPath()));
        // Copy names use the hex form of the source string's hashCode, so the same source always
        // maps to the same two files.
        String hash = Integer.toHexString(source.getPath().hashCode());
        File small = new File(HolePushImageProvider.directory(context), hash + "_320.png");
        File large = new File(HolePushImageProvider.directory(context), hash + "_720.png");
        assertTrue(small.isFile() && large.isFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(large.getPath(), bounds);
        assertEquals(800, bounds.outWidth);

        Notification notification = notificationOf(builder);
        View collapsed = inflate(notification.contentView);
        assertEquals("Title", text(collapsed, R.id.hole_push_title));
        assertEquals("Body", text(collapsed, R.id.hole_push_text));
        assertEquals("NEW", text(collapsed, R.id.hole_push_tag));
        // A non-null tag is shown in the collapsed view.
        assertEquals(View.VISIBLE, collapsed.findViewById(R.id.hole_push_tag).getVisibility());
        // The image view reads its copy back through the provider's uri.
        assertNotNull(((ImageView) collapsed.findViewById(R.id.hole_push_image)).getDrawable());
        View expanded = inflate(notification.bigContentView);
        assertEquals("Play", text(expanded, R.id.hole_push_button));
        // build() records the builder's style as DecoratedCustomViewStyle in the extras.
        assertEquals(Notification.DecoratedCustomViewStyle.class.getName(),
                builder.build().extras.getString(Notification.EXTRA_TEMPLATE));

        // A second call reuses the copies; a newer source replaces them.
        small.setLastModified(source.lastModified() + 10_000);
        large.setLastModified(source.lastModified() + 10_000);
        long cached = large.lastModified();
        assertTrue(HolePushViews.apply(context, new Notification.Builder(context, "push"),
                "Banner", "T", "B", "Play", null, source.getPath()));
        // Copies newer than the source are kept, so their modification time is unchanged.
        assertEquals(cached, large.lastModified());
        // Once the source is newer than its copies, the next call rewrites them.
        source.setLastModified(cached + 10_000);
        assertTrue(HolePushViews.apply(context, new Notification.Builder(context, "push"),
                "Banner", "T", "B", "Play", null, source.getPath()));
        assertTrue(large.lastModified() != cached);

        // A drawable name, in the thumbnail style, without a tag.
        Notification.Builder thumb = new Notification.Builder(context, "push");
        // A drawable name works as the image source too, and its copies are named by the hash of
        // the name.
        assertTrue(HolePushViews.apply(context, thumb, "SeriesThumbnail", "T", "B", "Go", null,
                "hole_push_stub_banner"));
        View thumbView = inflate(notificationOf(thumb).contentView);
        // A null tag hides the tag view.
        assertEquals(View.GONE, thumbView.findViewById(R.id.hole_push_tag).getVisibility());
        String drawableHash = Integer.toHexString("hole_push_stub_banner".hashCode());
        assertTrue(new File(HolePushImageProvider.directory(context), drawableHash + "_720.png").isFile());
    }

    @Test
    public void refusesOtherStylesEmptyFieldsAndUndecodableImages() throws Exception {
        File broken = new File(context.getCacheDir(), "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes());
        }
        Notification.Builder builder = new Notification.Builder(context, "push");
        // An unknown style, an empty button text, an empty image source and an undecodable file
        // each return false.
        assertFalse(HolePushViews.apply(context, builder, "Plain", "T", "B", "Go", null, "hole_push_stub_banner"));
        assertFalse(HolePushViews.apply(context, builder, "Banner", "T", "B", "", null, "hole_push_stub_banner"));
        assertFalse(HolePushViews.apply(context, builder, "Banner", "T", "B", "Go", null, ""));
        assertFalse(HolePushViews.apply(context, builder, "Banner", "T", "B", "Go", null, broken.getPath()));
        // None of the refused calls set either view on the builder.
        assertNull(notificationOf(builder).contentView);
        assertNull(notificationOf(builder).bigContentView);
    }

    /** The builder's own notification, before build() decorates it. */
    private static Notification notificationOf(Notification.Builder builder) throws Exception {
        Field field = Notification.Builder.class.getDeclaredField("mN");
        field.setAccessible(true);
        return (Notification) field.get(builder);
    }

    /**
     * apply() inflates the RemoteViews into a real view tree under a throwaway parent, so texts
     * and visibility can be read.
     */
    private View inflate(RemoteViews views) {
        assertNotNull(views);
        return views.apply(context, new FrameLayout(context));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
