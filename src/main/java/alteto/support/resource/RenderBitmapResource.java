/*
 * Lets the game read a resource's rendered pixels under a lock, one frame at a time.
 */
package alteto.support.resource;

/**
 * A resource that renders into a bitmap the game reads: the game locks the bitmap, copies its
 * pixels, unlocks it, and asks for the next render.
 */
public interface RenderBitmapResource {
    void requestBitmapRender();

    /** The bitmap, or null while it can't be read. */
    android.graphics.Bitmap tryLockBitmap();

    /**
     * Ends a lock taken by tryLockBitmap; the flag says whether pixels were copied.
     */
    void unlockBitmap(boolean didFetchPixels);

    int getTargetBitmapFormat();
}
