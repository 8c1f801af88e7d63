/*
 * Puts a media3 ExoPlayer behind the VideoPlayer interface, so callers can drive it with the same
 * calls as the MediaPlayer-based adapter. The player is built once in the constructor and set to
 * null by release(), after which most methods do nothing or return 0. A listener registered for
 * the player's whole life reports end of playback and errors, while prepareAsync adds a temporary
 * listener that reports readiness once. Both listeners turn errors into type 1 for a network
 * connection failure or timeout and type 2 for everything else. The expected order is
 * setDataSource, then prepareAsync, then play.
 */
package alteto.support.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

public class ExoPlayerAdapter implements VideoPlayer {
    
    /**
     * Set to null by release(); the null checks below then give zeros or no-ops instead of calling
     * a released player.
     */
    private ExoPlayer mExoPlayer;
    private Context mContext;
    private CompletionListener mCompletionListener;
    private ErrorListener mErrorListener;
    private Handler mHandler;
    /**
     * Kept here so isLooping() can answer without the player, even after release.
     */
    private boolean mIsLooping = false;
    
    public ExoPlayerAdapter(Context context) {
        // The application context is used so the player does not keep a short-lived context such
        // as an Activity reachable.
        this.mContext = context.getApplicationContext();
        this.mHandler = new Handler(Looper.getMainLooper());
        
        // Initialize ExoPlayer
        mExoPlayer = new ExoPlayer.Builder(mContext).build();
        
        // Add listeners
        mExoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // ExoPlayer does not enter STATE_ENDED while REPEAT_MODE_ONE is set, so completion
                // is not reported while setLooping(true) is in effect.
                if (playbackState == Player.STATE_ENDED && mCompletionListener != null) {
                    mCompletionListener.onCompletion();
                }
            }
            
            // This listener stays registered, so an error during preparation reaches this
            // ErrorListener as well as the PrepareListener passed to prepareAsync.
            @Override
            public void onPlayerError(PlaybackException error) {
                // Map ExoPlayer errors to our error types: 1 for network connection errors, 2 otherwise
                int errorType = (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                        || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) ? 1 : 2;
                
                if (mErrorListener != null) {
                    mErrorListener.onError("ExoPlayer error: " + error.getMessage(), errorType);
                }
            }
        });
    }
    
    @Override
    public int getCurrentPosition() {
        // ExoPlayer gives milliseconds as a long, and the cast keeps only int range, which covers
        // roughly 24 days.
        return mExoPlayer != null ? (int)mExoPlayer.getCurrentPosition() : 0;
    }
    
    @Override
    public int getDuration() {
        if (mExoPlayer == null) {
            return 0;
        }
        long duration = mExoPlayer.getDuration();
        // An unknown duration comes back as a negative value, so it is reported as 0 rather than
        // as a negative length.
        return duration > 0 ? (int) duration : 0;
    }
    
    @Override
    public int getVideoHeight() {
        if (mExoPlayer == null) {
            return 0;
        }
        VideoSize videoSize = mExoPlayer.getVideoSize();
        return videoSize != null ? videoSize.height : 0;
    }
    
    @Override
    public int getVideoWidth() {
        if (mExoPlayer == null) {
            return 0;
        }
        VideoSize videoSize = mExoPlayer.getVideoSize();
        return videoSize != null ? videoSize.width : 0;
    }
    
    public boolean isLooping() {
        return mIsLooping;
    }
    
    @Override
    public boolean isPlaying() {
        return mExoPlayer != null && mExoPlayer.isPlaying();
    }
    
    @Override
    public void pause() {
        if (mExoPlayer != null) {
            mExoPlayer.pause();
        }
    }
    
    @Override
    public void play() {
        if (mExoPlayer != null) {
            mExoPlayer.play();
        }
    }
    
    @Override
    public void prepareAsync(PrepareListener listener) {
        // A released player is reported through the callback as an ordinary error of type 2
        // instead of throwing.
        if (mExoPlayer == null) {
            if (listener != null) {
                listener.onError("ExoPlayer not initialized", 2);
            }
            return;
        }
        
        // Register a one-time listener for preparation
        mExoPlayer.addListener(new Player.Listener() {
            // STATE_READY comes back after every rebuffer, so this flag and removing the listener
            // make sure exactly one callback, onPrepared or onError, reaches the caller.
            private boolean mNotified = false;
            
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (mNotified) return;
                
                if (playbackState == Player.STATE_READY) {
                    mNotified = true;
                    mExoPlayer.removeListener(this);
                    if (listener != null) {
                        listener.onPrepared();
                    }
                }
            }
            
            @Override
            public void onPlayerError(PlaybackException error) {
                if (mNotified) return;
                mNotified = true;
                mExoPlayer.removeListener(this);
                
                int errorType = (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                        || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) ? 1 : 2;
                
                if (listener != null) {
                    listener.onError("ExoPlayer prepare error: " + error.getMessage(), errorType);
                }
            }
        });
        
        // The listener is added before prepare() so a quick change to STATE_READY is not missed;
        // the result arrives later through the listener.
        mExoPlayer.prepare();
    }
    
    @Override
    public void release() {
        if (mExoPlayer != null) {
            mExoPlayer.release();
            mExoPlayer = null;
        }
    }
    
    @Override
    public void reset() {
        if (mExoPlayer != null) {
            mExoPlayer.stop();
            // stop() alone leaves the media item in place, and clearing it means setDataSource
            // must be called again before the next prepareAsync.
            mExoPlayer.clearMediaItems();
        }
    }
    
    @Override
    public void setSurface(Surface surface) {
        if (mExoPlayer != null) {
            mExoPlayer.setVideoSurface(surface);
        }
    }
    
    @Override
    public void setTextureView(TextureView textureView) {
        if (mExoPlayer != null) {
            mExoPlayer.setVideoTextureView(textureView);
        }
    }
    
    @Override
    public void setDataSource(String filePath) {
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(filePath));
        mExoPlayer.setMediaItem(mediaItem);
    }
    
    @Override
    public void setLooping(boolean looping) {
        mIsLooping = looping;
        if (mExoPlayer != null) {
            // REPEAT_MODE_ONE repeats only the current item, which is the only item this adapter
            // sets.
            mExoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        }
    }
    
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // The two channels are averaged into one volume; for example, 1.0 on the left and 0.0 on
        // the right gives 0.5.
        if (mExoPlayer != null) {
            // ExoPlayer uses a single volume control
            mExoPlayer.setVolume((leftVolume + rightVolume) / 2);
        }
    }
    
    @Override
    public void setOnCompletionListener(CompletionListener listener) {
        mCompletionListener = listener;
    }
    
    @Override
    public void setOnErrorListener(ErrorListener listener) {
        mErrorListener = listener;
    }
    
    @Override
    public void stop() {
        // A stopped player goes back to idle and needs prepareAsync again before play has any
        // effect.
        if (mExoPlayer != null) {
            mExoPlayer.stop();
        }
    }
}
