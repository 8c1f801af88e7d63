package melrolor.holepush;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds the custom banner and series-thumbnail notification layouts. The artwork is written
 * as two downscaled png copies, a smaller one for the collapsed layout and a larger one for the
 * expanded layout, and served to the ImageViews as content:// URIs from
 * {@link HolePushImageProvider}.
 */
public final class HolePushViews {

    private HolePushViews() {}

    /** SystemUI's package, granted read access to the served image uris. */
    private static final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    /** Style names that select a custom layout. */
    private static final String FORMAT_BANNER = "Banner";
    private static final String FORMAT_SERIES_THUMBNAIL = "SeriesThumbnail";
    /** Largest edge of the expanded-layout copy. */
    private static final int EXPANDED_IMAGE_MAX_PX = 720;
    /** Largest edge of the collapsed-layout copy. */
    private static final int COLLAPSED_IMAGE_MAX_PX = 320;

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Applies the custom banner or thumbnail layout to the builder. Returns false, leaving the
     * builder untouched, when the style is not a custom one, the button text or image is empty,
     * or the layouts or images cannot be prepared.
     */
    public static boolean apply(Context context, Notification.Builder builder,
            String style, String title, String body, String buttonText, String tag,
            String imageUri) {
        // Each of these checks returns false before anything is read or written, so the builder
        // stays untouched.
        if (context == null || builder == null || isEmpty(buttonText) || isEmpty(imageUri)) return false;
        final boolean banner = FORMAT_BANNER.equals(style);
        if (!banner && !FORMAT_SERIES_THUMBNAIL.equals(style)) return false;

        final Resources resources = context.getResources();
        final String packageName = context.getPackageName();
        final int collapsedLayoutId = resources.getIdentifier(
                banner ? "hole_push_banner_collapsed" : "hole_push_thumb_collapsed",
                "layout",
                packageName);
        final int expandedLayoutId = resources.getIdentifier(
                banner ? "hole_push_banner_expanded" : "hole_push_thumb_expanded",
                "layout",
                packageName);
        // getIdentifier returns 0 for a missing resource. Both layouts must exist before any image
        // is written.
        if (collapsedLayoutId == 0 || expandedLayoutId == 0) return false;

        // A smaller copy for the collapsed layout, a larger one for the expanded layout.
        final Uri collapsedImageUri = scaledImageUri(context, imageUri, COLLAPSED_IMAGE_MAX_PX);
        final Uri expandedImageUri = scaledImageUri(context, imageUri, EXPANDED_IMAGE_MAX_PX);
        // Both copies are needed. If only one was produced, it stays in the cache but the builder
        // is not changed.
        if (collapsedImageUri == null || expandedImageUri == null) {
            return false;   // cache write or rasterization failed
        }

        // The collapsed layout gets a null button text, so its button view, if any, keeps its
        // inflated text.
        final RemoteViews content = bind(resources, packageName, collapsedLayoutId, title, body,
                null, tag, collapsedImageUri);
        final RemoteViews expanded = bind(resources, packageName, expandedLayoutId, title, body,
                buttonText, tag, expandedImageUri);
        builder.setCustomContentView(content);
        builder.setCustomBigContentView(expanded);
        // DecoratedCustomViewStyle keeps the system header and actions around the custom views.
        builder.setStyle(new Notification.DecoratedCustomViewStyle());
        return true;
    }

    private static RemoteViews bind(Resources resources, String packageName, int layoutId,
            String title, String body, String buttonText, String tag,
            Uri imageUri) {
        final RemoteViews content = new RemoteViews(packageName, layoutId);
        content.setTextViewText(resources.getIdentifier("hole_push_title", "id", packageName), title);
        content.setTextViewText(resources.getIdentifier("hole_push_text", "id", packageName), body);
        content.setImageViewUri(resources.getIdentifier("hole_push_image", "id", packageName), imageUri);
        // The button text is only set on the expanded layout.
        if (buttonText != null) {
            content.setTextViewText(resources.getIdentifier("hole_push_button", "id", packageName), buttonText);
        }
        // The tag view is only ever made visible here. With an empty tag it keeps the layout's own
        // visibility.
        if (!isEmpty(tag)) {
            final int tagId = resources.getIdentifier("hole_push_tag", "id", packageName);
            content.setTextViewText(tagId, tag);
            content.setViewVisibility(tagId, View.VISIBLE);
        }
        return content;
    }

    /**
     * The content uri of the image scaled to at most about {@code maxEdgePx}, written into the
     * provider's directory and readable by SystemUI. Returns null if it cannot be produced.
     */
    private static Uri scaledImageUri(Context context, String imageUri, int maxEdgePx) {
        // imageUri is treated as a file path. When no such file exists, it is taken as a drawable
        // resource name instead.
        final File source = new File(imageUri);
        final File directory = HolePushImageProvider.directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) return null;

        // The name joins the hash of the path string with the edge size, so one source gives
        // "<hash>_320.png" and "<hash>_720.png". Different strings with equal hashes share a file.
        final File target = new File(directory,
                Integer.toHexString(imageUri.hashCode()) + "_" + maxEdgePx + ".png");
        // Reuse the cached copy unless the source file is newer.
        final boolean reusable = target.isFile() && (!source.isFile()
                || target.lastModified() >= source.lastModified());
        // When the source is a drawable name rather than a file, any existing copy is reused,
        // since there is no file time to compare.
        if (!reusable && !writeScaled(context, source, imageUri, maxEdgePx, target)) return null;

        final Uri uri = HolePushImageProvider.uriFor(context, target);
        try {
            // SystemUI draws the notification in its own process and needs read access to the uri.
            // A failed grant is not treated as an error.
            context.grantUriPermission(SYSTEM_UI_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (RuntimeException e) {
            // Ignored; the uri is returned without the grant.
        }
        return uri;
    }

    /** Decodes the image file, or rasterizes the named drawable, and writes it as png to target. */
    private static boolean writeScaled(Context context, File source, String imageUri, int maxEdgePx,
            File target) {
        final Bitmap bitmap = source.isFile()
                ? decodeScaled(imageUri, maxEdgePx)
                : rasterizeDrawable(context, imageUri, maxEdgePx);
        if (bitmap == null) return false;
        // Write to a temp file and rename into place, so a torn write never masquerades as a cache
        // hit.
        final File temp = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return false;
        } catch (IOException e) {
            return false;
        } finally {
            // Recycled on every path, after compress has finished with it.
            bitmap.recycle();
        }
        // If renaming over an existing target fails, the old copy is deleted and the rename is
        // retried once.
        return temp.renameTo(target) || (target.delete() && temp.renameTo(target));
    }

    /** Decodes the image file subsampled toward {@code maxEdgePx}. */
    private static Bitmap decodeScaled(String imageUri, int maxEdgePx) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight. They stay non-positive when the file cannot
        // be decoded.
        BitmapFactory.decodeFile(imageUri, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, maxEdgePx);
        // Opaque 16-bit decode.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(imageUri, options);
    }

    /** The largest power-of-two inSampleSize whose decode keeps the larger edge at or above maxEdgePx. */
    private static int sampleSizeFor(int width, int height, int maxEdgePx) {
        int sampleSize = 1;
        // Stops before the next halving would bring both edges under maxEdgePx. For 2000x1000 and
        // 320, a size of 2 gives 1000 and 4 gives 500, while 8 would give 250 and 125. So 4 is
        // returned and the decode is about 500x250, larger than maxEdgePx.
        while (width / (sampleSize * 2) >= maxEdgePx || height / (sampleSize * 2) >= maxEdgePx) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * A drawable resource of the given name rasterized at its intrinsic size, scaled down so the
     * larger edge is at most {@code maxEdgePx}.
     */
    private static Bitmap rasterizeDrawable(Context context, String name, int maxEdgePx) {
        final Resources resources = context.getResources();
        final int resId = resources.getIdentifier(name, "drawable", context.getPackageName());
        if (resId == 0) return null;
        final Drawable drawable = resources.getDrawable(resId, context.getTheme());
        if (drawable == null) return null;

        // Drawables that report no positive intrinsic size are drawn at maxEdgePx on that edge.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : maxEdgePx;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : maxEdgePx;
        // The min with 1 means small drawables are never scaled up. For 1000x500 and 320 the scale
        // is 0.32, giving 320x160.
        final float scale = Math.min(1f, (float) maxEdgePx / Math.max(width, height));
        // Rounding can reach 0 on a very thin drawable, and createBitmap needs at least 1.
        width = Math.max(1, Math.round(width * scale));
        height = Math.max(1, Math.round(height * scale));

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to fill the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
