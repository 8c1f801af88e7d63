import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import alteto.support.video.ExoPlayerAdapter;
import alteto.support.video.ExoPlayerAdapterTest;
import alteto.support.video.MediaPlayerAdapter;
import alteto.support.video.VideoPlayer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The game's part for its web and video ads. */
@RunWith(RobolectricTestRunner.class)
public class WebAdsExample {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void run() throws Exception {
        video();
    }

    /** The same short file through each player. */
    private void video() throws Exception {
        File clip = ExoPlayerAdapterTest.writeWav(new File(activity.getCacheDir(), "clip.wav"), 500);
        // The device's media player knows this file as half a second long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        play("MediaPlayerAdapter", new MediaPlayerAdapter(), clip);
        play("ExoPlayerAdapter", new ExoPlayerAdapter(activity), clip);
    }

    private static void play(String name, VideoPlayer player, File clip) throws Exception {
        boolean[] done = new boolean[1];
        player.setOnCompletionListener(() -> {
            System.out.println(name + ": completed");
            done[0] = true;
        });
        player.setDataSource(clip.getPath());
        player.prepareAsync(new VideoPlayer.PrepareListener() {
            @Override public void onPrepared() {
                System.out.println(name + ": prepared, duration " + player.getDuration() + " ms");
                player.play();
            }
            @Override public void onError(String message, int type) { System.out.println(name + ": error " + type + " " + message); }
        });
        for (int i = 0; i < 2000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        player.release();
    }
}
