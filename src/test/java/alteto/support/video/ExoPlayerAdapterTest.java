/*
 * Tests the ExoPlayer-backed adapter on a generated silent WAV: preparation, volume, looping,
 * completion, release, and the error for a missing file. Callbacks from the prepare listener and
 * the adapter's own listeners land as strings in heard, so tests compare event order. Results
 * reach the listeners only as the main looper runs, so runUntil advances its clock and sleeps
 * briefly in real time until a condition holds.
 */
package alteto.support.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final VideoPlayer.PrepareListener prepare = new VideoPlayer.PrepareListener() {
        @Override public void onPrepared() { heard.add("prepared"); }
        // The error text carries only the type, so tests can match it exactly.
        @Override public void onError(String message, int type) { heard.add("prepare error " + type); }
    };

    /** A short silent mono WAV: 8 kHz, 16 bit. */
    public static File writeWav(File file, int millis) throws IOException {
        // For 500 ms: 4000 samples, 8000 data bytes, 8044 bytes in all.
        int samples = 8000 * millis / 1000;
        // A 44-byte header plus two bytes per sample; ByteBuffer.allocate zeroes the data region,
        // which makes the clip silent.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields follow the WAV layout: RIFF size is file length less 8, a 16-byte fmt
        // chunk, PCM format 1, one channel, 8000 Hz, 16000 bytes per second, 2-byte frames of 16
        // bits, then the data size.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    /** Drives the main looper and the clock until the condition holds, for at most 20 s of clock. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        runUntil(condition, 2000);
    }

    private static void runUntil(BooleanSupplier condition, int steps) throws InterruptedException {
        // A condition that already holds costs no time; when steps run out it returns without
        // failing, and the next assertion reports the problem.
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Test
    public void preparesPlaysToTheEndAndReleases() throws Exception {
        File wav = writeWav(new File(context.getCacheDir(), "ad.wav"), 500);
        ExoPlayerAdapter adapter = new ExoPlayerAdapter(context);
        adapter.setOnCompletionListener(() -> heard.add("complete"));
        adapter.setOnErrorListener((message, type) -> heard.add("error " + type));
        adapter.setDataSource(wav.getPath());
        adapter.prepareAsync(prepare);
        runUntil(() -> !heard.isEmpty());
        assertEquals(List.of("prepared"), heard);
        assertTrue(adapter.getDuration() > 0);

        adapter.setVolume(0.2f, 0.6f);
        // Reads the private mExoPlayer field by reflection, so renaming that field breaks this
        // test.
        ExoPlayer player = ReflectionHelpers.getField(adapter, "mExoPlayer");
        // Left 0.2 and right 0.6 become one volume of 0.4, their mean.
        assertEquals(0.4f, player.getVolume(), 1e-6);
        adapter.setLooping(true);
        adapter.play();
        // Three times the clip's length: it loops without completing.
        runUntil(() -> heard.contains("complete"), 150);
        // After 150 steps of 10 ms, 1500 ms of clock, the 500 ms clip is still playing and has not
        // completed.
        assertTrue(adapter.isPlaying());
        assertTrue(adapter.isLooping());
        assertEquals(List.of("prepared"), heard);
        adapter.setLooping(false);
        // With looping off, the current pass plays to its end and reports completion once.
        runUntil(() -> heard.contains("complete"));
        assertEquals(List.of("prepared", "complete"), heard);

        adapter.release();
        // After release every getter falls back to 0 or false, and the control calls below do
        // nothing and do not throw, even a second release.
        assertEquals(0, adapter.getDuration());
        assertEquals(0, adapter.getCurrentPosition());
        assertEquals(0, adapter.getVideoWidth());
        assertFalse(adapter.isPlaying());
        adapter.play();
        adapter.pause();
        adapter.stop();
        adapter.reset();
        adapter.setVolume(1, 1);
        adapter.release();
        heard.clear();
        adapter.prepareAsync(prepare);
        // Preparing a released adapter fails at once through the prepare listener with type 2,
        // without any looper step.
        assertEquals(List.of("prepare error 2"), heard);
    }

    @Test
    public void missingSourceReportsErrorType2() throws Exception {
        ExoPlayerAdapter adapter = new ExoPlayerAdapter(context);
        adapter.setOnErrorListener((message, type) -> heard.add("error " + type));
        adapter.setDataSource(new File(context.getCacheDir(), "missing.wav").getPath());
        adapter.prepareAsync(prepare);
        // The test waits for two events and checks membership, not order, since both listeners
        // receive type 2.
        runUntil(() -> heard.size() >= 2);
        assertTrue(heard.contains("prepare error 2"));
        assertTrue(heard.contains("error 2"));
        adapter.release();
    }
}
