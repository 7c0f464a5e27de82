package app.gl.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import app.media.cache.MediaUtils;

/**
 * Plays a video file with Android's MediaPlayer onto the renderer's SurfaceTexture and reports
 * progress to a PreviewListener. prepareMediaPlayer creates the player and its listeners,
 * attachSurface wraps the texture in a Surface, and the surface is handed to the player whenever
 * both exist, so these two can run in either order. openDataSource then starts asynchronous
 * preparation. When preparation ends, playback starts, a worker thread seeks to the requested
 * position and pauses about a second later to leave a preview frame, and seekAndPlay starts
 * playback with progress posted every 300 ms. stopPlayback and releasePlayer interrupt the pending
 * pause, and they and pausePlayback cancel the progress ticks.
 */
public class VideoView extends GlView {

    private Surface                                 surface;
    private MediaPlayer                             player;
    /**
     * True from onPrepared until a stop, release or error; seekAndPlay and seekTo do nothing while
     * it is false.
     */
    private boolean                                 prepared;
    private MediaPlayer.OnPreparedListener          preparedListener;
    private MediaPlayer.OnErrorListener             errorListener;
    private MediaPlayer.OnCompletionListener        completionListener;
    /**
     * Handles message 101 by reporting the current position, and reposts it every 300 ms while the
     * player is playing.
     */
    private Handler                                 progressHandler;
    /**
     * Set from MediaUtils.getVideoDuration on the path in openDataSource, not from the player; it
     * is also reported as the final progress value on completion.
     */
    private int                                     duration;
    private PreviewListener                         previewListener;
    /**
     * Start position given to openDataSource; the preview thread seeks there after preparation.
     */
    private int                                     seekPosition;
    /**
     * Pauses the preview a second after preparation; seekAndPlay and stopping interrupt it.
     */
    private Thread                                  previewPause;

    public VideoView(Context context, boolean useSurfaceTexture) {
        super(context);
        renderer.setUseSurfaceTexture(useSurfaceTexture);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /**
     * A prepared player means onPrepared has run and created previewPause. Interrupting that
     * thread first keeps its one-second pause from halting the playback started here.
     */
    public void seekAndPlay(int seekTo) {
        if (!prepared) {
            return;
        }
        previewPause.interrupt();
        player.seekTo(seekTo);
        player.start();
        progressHandler.removeMessages(101);
        // Any pending tick is removed first so that only one 300 ms progress loop runs.
        progressHandler.sendEmptyMessageDelayed(101, 300);
    }

    public void stopPlayback() {
        if (previewPause != null) {
            previewPause.interrupt();
        }
        if (player != null) {
            // A stopped MediaPlayer must be prepared again before it can play, hence prepared is
            // cleared.
            player.stop();
        }
        prepared = false;
        if (progressHandler != null) {
            progressHandler.removeMessages(101);
        }
    }

    public int getCurrentPosition() {
        if (player == null) {
            return 0;
        }
        return player.getCurrentPosition();
    }

    public int getVideoDuration() {
        return duration;
    }

    public void setLandscapeOrientation() {
        renderer.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
    }

    public void setBitmap(Bitmap map) {
        renderer.setBitmap(map);
    }

    public void setOnPreviewSurfaceEvent(PreviewListener listener) {
        previewListener = listener;
    }

    /**
     * Can be called again: the player and each listener are created only when missing, and
     * existing ones are reused.
     */
    public void prepareMediaPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }
        // A surface left by an earlier attachSurface is handed over here, then released and
        // cleared so it is handed over only once.
        if (surface != null) {
            player.setSurface(surface);
            player.setScreenOnWhilePlaying(true);
            surface.release();
            surface = null;
        }
        if (preparedListener == null) {
            preparedListener = new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer p) {
                    prepared = true;
                    player.start();

                    // 播放片刻后定位到起始位置并暂停，用于显示预览帧
                    previewPause = new Thread() {
                        // The seek and the one-second wait run on their own thread, so the thread
                        // that delivers onPrepared is not blocked.
                        @Override
                        public void run() {
                            try {
                                player.seekTo(seekPosition);
                                // The pause comes about a second after the seek, so playback runs
                                // during that time, unless an interrupt ends the wait first.
                                Thread.sleep(1000);
                                player.pause();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    previewPause.start();

                    // previewListener is called without a null check, so it must be set before
                    // preparation finishes; the error and completion listeners rely on it the same
                    // way.
                    previewListener.onPrepared();
                }
            };
        }
        player.setOnPreparedListener(preparedListener);
        if (errorListener == null) {
            errorListener = new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Reset leaves the player idle, so it is no longer prepared; returning true
                    // marks the error handled so onCompletion is not called.
                    player.reset();
                    prepared = false;
                    previewListener.onError(what);
                    return true;
                }
            };
        }
        player.setOnErrorListener(errorListener);
        if (completionListener == null) {
            completionListener = new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion, the full duration is reported as the last progress value.
                    previewListener.onProgress(duration);
                }
            };
        }
        player.setOnCompletionListener(completionListener);

        if (progressHandler == null) {
            progressHandler = new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.what == 101) {
                        if (previewListener != null) {
                            previewListener.onProgress(getCurrentPosition());
                        }
                        // The loop ends by itself once the player stops playing; seekAndPlay
                        // restarts it.
                        if (player.isPlaying()) {
                            sendEmptyMessageDelayed(101, 300);
                        }
                    }
                }
            };
        }
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    /**
     * Pausing stops the progress ticks but does not interrupt a pending preview pause thread.
     */
    public void pausePlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        if (progressHandler != null) {
            progressHandler.removeMessages(101);
        }
    }

    /**
     * Requires the renderer's SurfaceTexture to exist. Without a player, the surface is kept for
     * prepareMediaPlayer to hand over.
     */
    public void attachSurface() {
        surface = new Surface(getSurfaceTexture());
        if (player != null) {
            player.setSurface(surface);
            player.setScreenOnWhilePlaying(true);
            surface.release();
            surface = null;
        }
    }

    /**
     * Clears the player and all three listeners, so the next prepareMediaPlayer creates each of
     * them anew.
     */
    public void releasePlayer() {
        if (previewPause != null) {
            previewPause.interrupt();
        }
        if (player != null) {
            player.release();
        }
        prepared = false;
        preparedListener = null;
        errorListener = null;
        completionListener = null;
        player = null;
        if (progressHandler != null) {
            progressHandler.removeMessages(101);
        }
    }

    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
        }
    }

    /**
     * Needs prepareMediaPlayer first; otherwise it returns false. True means preparation has
     * started, not finished, and prepared becomes true later in onPrepared. An exception from
     * setDataSource, prepareAsync or the duration lookup returns false.
     */
    public boolean openDataSource(String videoPath, int position) {
        if (player == null) {
            return false;
        }
        // Stored before prepareAsync so it is in place when onPrepared starts the preview thread.
        seekPosition = position;
        try {
            player.setDataSource(videoPath);
            player.prepareAsync();
            duration = MediaUtils.getVideoDuration(videoPath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static interface PreviewListener {
        void onError(int what);

        void onPrepared();

        void onProgress(int position);
    }

}
