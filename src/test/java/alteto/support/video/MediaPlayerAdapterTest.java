/*
 * Tests the MediaPlayer-backed adapter against Robolectric's ShadowMediaPlayer, whose registered
 * media info makes SOURCE a 3000 ms clip that takes 100 ms to prepare. The create listener
 * captures the shadow of the player the adapter makes in its constructor, so the test can read
 * volumes and inject errors. The second test installs a shadow that records the last surface set,
 * to check that a new texture gets a new Surface and the old one is released.
 */
package alteto.support.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerAdapterTest {
    /**
     * The path need not exist, since the shadow looks up media info by data source.
     */
    private static final String SOURCE = "/sdcard/ad.mp4";

    @Test
    public void playsReportsAndReleases() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOURCE), new ShadowMediaPlayer.MediaInfo(3000, 100));
        List<ShadowMediaPlayer> created = new ArrayList<>();
        // Registered before the adapter is constructed, so created.get(0) is the adapter's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
        List<String> heard = new ArrayList<>();

        MediaPlayerAdapter adapter = new MediaPlayerAdapter();
        ShadowMediaPlayer player = created.get(0);
        adapter.setOnCompletionListener(() -> heard.add("complete"));
        adapter.setOnErrorListener((message, type) -> heard.add("error " + type));
        VideoPlayer.PrepareListener prepare = new VideoPlayer.PrepareListener() {
            @Override public void onPrepared() { heard.add("prepared"); }
            @Override public void onError(String message, int type) { heard.add("prepare error " + type + " " + message); }
        };
        adapter.setDataSource(SOURCE);
        adapter.prepareAsync(prepare);
        // 100 ms of clock covers the prepare delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("prepared"), heard);
        assertEquals(3000, adapter.getDuration());

        adapter.setVolume(0.25f, 0.75f);
        assertEquals(0.25f, player.getLeftVolume(), 0);
        // Unlike the ExoPlayer adapter, left and right reach the player unchanged.
        assertEquals(0.75f, player.getRightVolume(), 0);
        adapter.setLooping(true);
        assertTrue(adapter.isLooping());
        adapter.setLooping(false);
        adapter.play();
        assertTrue(adapter.isPlaying());
        adapter.pause();
        assertFalse(adapter.isPlaying());
        adapter.play();
        // 3000 ms of playback reaches the end of the 3000 ms clip, so completion is the second
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("complete", heard.get(1));

        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        // Errors after preparation still reach the prepare listener first, then the error
        // listener; SERVER_DIED maps to type 1, UNKNOWN with extra -1004 to type 2, and the
        // message is built from what and extra.
        assertEquals(List.of("prepare error 1 MediaPlayer error: 100 / 0", "error 1",
                "prepare error 2 MediaPlayer error: 1 / -1004", "error 2"), heard.subList(2, 6));

        // Reset keeps the surface it holds; the player can be prepared again.
        adapter.reset();
        adapter.setDataSource(SOURCE);
        adapter.prepareAsync(prepare);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("prepared", heard.get(6));

        adapter.release();
        // After release the getters return 0 or false, and later control calls, setters and a
        // second release do nothing and do not throw.
        assertEquals(0, adapter.getDuration());
        assertEquals(0, adapter.getCurrentPosition());
        assertEquals(0, adapter.getVideoWidth());
        assertEquals(0, adapter.getVideoHeight());
        assertFalse(adapter.isPlaying());
        assertFalse(adapter.isLooping());
        adapter.play();
        adapter.pause();
        adapter.stop();
        adapter.reset();
        adapter.setLooping(true);
        adapter.setVolume(1, 1);
        adapter.setOnCompletionListener(() -> { });
        adapter.release();
    }

    /** Keeps the surface the player was given last, which Robolectric's player drops. */
    @Implements(MediaPlayer.class)
    public static class SurfaceRecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static because the test reads it without a handle to the shadow instance.
         */
        static Surface surface;

        @Implementation
        protected void _setVideoSurface(Surface surface) {
            // Records the surface instead of passing it on.
            SurfaceRecordingMediaPlayer.surface = surface;
        }
    }

    @Test
    @Config(shadows = SurfaceRecordingMediaPlayer.class)
    public void recreatedTextureGetsItsOwnSurface() {
        MediaPlayerAdapter adapter = new MediaPlayerAdapter();
        adapter.onSurfaceTextureAvailable(new SurfaceTexture(false));
        Surface first = SurfaceRecordingMediaPlayer.surface;
        // The view is detached and attached again, and comes back with a new texture.
        SurfaceTexture second = new SurfaceTexture(false);
        adapter.onSurfaceTextureAvailable(second);
        // The latest surface wraps the second texture, not the first.
        assertSame(second, ((ShadowSurface) Shadow.extract(SurfaceRecordingMediaPlayer.surface)).getSurfaceTexture());
        // The first surface was released once it was replaced.
        assertFalse(first.isValid());
    }
}
