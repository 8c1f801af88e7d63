/*
 * Gives the game one interface over any playback engine. The game sets a source, prepares it
 * asynchronously and plays it, and it hears back through the completion, error and prepare
 * listeners.
 */
package alteto.support.video;

import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * A video player the game drives, whatever engine plays the media. Error types: 1 for a
 * connection or server failure, 2 for any other error.
 */
public interface VideoPlayer {

    interface CompletionListener {
        void onCompletion();
    }

    interface ErrorListener {
        void onError(String message, int errorType);
    }

    interface PrepareListener {
        void onPrepared();

        void onError(String message, int errorType);
    }

    void setDataSource(String filePath) throws IOException;

    /**
     * Reports readiness or failure through the listener rather than a return value, so the example
     * starts playback from onPrepared.
     */
    void prepareAsync(PrepareListener listener);

    void play();

    void pause();

    void stop();

    void reset();

    void release();

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();

    void setLooping(boolean looping);

    void setVolume(float leftVolume, float rightVolume);

    /**
     * The player can be given its output in two ways: a Surface directly, or a TextureView.
     */
    void setSurface(Surface surface);

    void setTextureView(TextureView textureView);

    void setOnCompletionListener(CompletionListener listener);

    void setOnErrorListener(ErrorListener listener);
}
