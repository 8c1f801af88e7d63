/*
 * Wraps android.media.MediaPlayer behind the VideoPlayer interface and keeps track of the output
 * surface itself. A surface can come from setSurface, from setTextureView when its texture already
 * exists, or later from onSurfaceTextureAvailable. mSurface, mSurfaceTexture and mSurfaceAssigned
 * together make sure one surface is attached only once, is attached again after reset, and is
 * replaced when the texture changes. release() frees the surface and the player together. Callers
 * call setDataSource, then prepareAsync, then play; the error handler installed by prepareAsync
 * also sends errors to the listener set with setOnErrorListener.
 */
package alteto.support.video;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class MediaPlayerAdapter implements VideoPlayer {
    
    private MediaPlayer mMediaPlayer;
    /**
     * Owned by this adapter: release() frees it, even when it came in through setSurface.
     */
    private Surface mSurface;
    private TextureView mTextureView;
    /**
     * The texture that mSurface was made from; releaseStaleSurface compares it with a newly
     * offered texture.
     */
    private SurfaceTexture mSurfaceTexture;
    private CompletionListener mCompletionListener;
    private ErrorListener mErrorListener;
    /**
     * True while mSurface is attached to the player; it stops the same surface from being attached
     * again and is cleared whenever the player or surface goes away.
     */
    private boolean mSurfaceAssigned = false;
    
    public MediaPlayerAdapter() {
        mMediaPlayer = new MediaPlayer();
    }
    
    @Override
    public void release() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        if (mMediaPlayer != null) {
            // Clear the surface before releasing to avoid issues
            mMediaPlayer.setSurface(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        
        mSurfaceAssigned = false;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }
    
    @Override
    public int getDuration() {
        // Passed through unchanged, so it can be -1 when the stream has no known duration.
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }
    
    @Override
    public int getVideoHeight() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
    }
    
    @Override
    public int getVideoWidth() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
    }
    
    public boolean isLooping() {
        return mMediaPlayer != null && mMediaPlayer.isLooping();
    }
    
    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }
    
    @Override
    public void pause() {
        // Pausing only while playing keeps pause() away from states that MediaPlayer rejects, such
        // as before preparation.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }
    
    @Override
    public void play() {
        // The guard keeps a second play() from calling start() while the video is already playing.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }
    
    @Override
    public void prepareAsync(PrepareListener listener) {
        // MediaPlayer holds one listener of each kind, so each call replaces the handlers from the
        // previous call.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (listener != null) {
                    listener.onPrepared();
                }
            }
        });
        
        // This handler stays installed after preparation, so later playback errors also reach both
        // the PrepareListener captured here and mErrorListener.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Only a dead media server counts as type 1; the message keeps both codes in the
                // form "what / extra".
                int errorType = (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) ? 1 : 2;
                String errorMessage = "MediaPlayer error: " + what + " / " + extra;
                
                if (listener != null) {
                    listener.onError(errorMessage, errorType);
                }
                
                if (mErrorListener != null) {
                    mErrorListener.onError(errorMessage, errorType);
                }
                
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // its OnCompletionListener.
                return true;
            }
        });
        
        mMediaPlayer.prepareAsync();
    }
    
    @Override
    public void reset() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // After reset the player is idle and the kept surface is attached again, so the next
            // data source draws into it without another setSurface call.
            mMediaPlayer.reset();
            // Reset surface assigned flag and reassign surface
            mSurfaceAssigned = false;
            if (mSurface != null) {
                mMediaPlayer.setSurface(mSurface);
                mSurfaceAssigned = true;
            }
        }
    }
    
    @Override
    public void setSurface(Surface surface) {
        // The surface is stored even when it is null, but a null surface is not passed to the
        // player.
        mSurface = surface;
        if (mMediaPlayer != null && surface != null) {
            mMediaPlayer.setSurface(surface);
            mSurfaceAssigned = true;
        }
    }
    
    @Override
    public void setTextureView(TextureView textureView) {
        mTextureView = textureView;
        // The texture may not exist yet; in that case onSurfaceTextureAvailable does the attaching
        // later.
        if (textureView.getSurfaceTexture() != null) {
            // This must run before mSurfaceTexture is overwritten, because the comparison needs
            // the texture the current surface was made from.
            releaseStaleSurface(textureView.getSurfaceTexture());
            mSurfaceTexture = textureView.getSurfaceTexture();
            if (mSurface == null) {
                mSurface = new Surface(mSurfaceTexture);
            }
            if (mMediaPlayer != null && !mSurfaceAssigned) {
                mMediaPlayer.setSurface(mSurface);
                mSurfaceAssigned = true;
            }
        }
    }
    
    @Override
    public void setDataSource(String filePath) throws IOException {
        // MediaPlayer accepts a data source only in the idle state, that is, when the player is
        // new or after reset().
        mMediaPlayer.setDataSource(filePath);
    }
    
    @Override
    public void setLooping(boolean looping) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }
    
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }
    
    @Override
    public void setOnCompletionListener(CompletionListener listener) {
        mCompletionListener = listener;
        if (mMediaPlayer != null) {
            // The wrapper is installed only on a live player, so a call made after release() only
            // stores the listener.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onCompletion();
                    }
                }
            });
        }
    }
    
    @Override
    public void setOnErrorListener(ErrorListener listener) {
        mErrorListener = listener;
    }
    
    @Override
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }
    
    /**
     * Reuses an existing mSurface instead of wrapping the same texture again, and attaches it only
     * if nothing is attached yet. A surface of an earlier, replaced texture is released first.
     */
    public void onSurfaceTextureAvailable(SurfaceTexture surface) {
        releaseStaleSurface(surface);
        mSurfaceTexture = surface;
        if (mSurface == null) {
            mSurface = new Surface(surface);
        }
        if (mMediaPlayer != null && !mSurfaceAssigned) {
            mMediaPlayer.setSurface(mSurface);
            mSurfaceAssigned = true;
        }
    }

    /**
     * A surface made from another texture than the given one belongs to a dead texture: it is
     * released, so that the given texture gets a surface of its own and the player draws into it.
     */
    private void releaseStaleSurface(SurfaceTexture texture) {
        // For example, if mSurface came from texture A and texture B is offered, the surface is
        // released and a new one is made from B; if A is offered again, nothing happens.
        if (mSurface != null && mSurfaceTexture != null && mSurfaceTexture != texture) {
            mSurface.release();
            mSurface = null;
            mSurfaceAssigned = false;
        }
    }
}
