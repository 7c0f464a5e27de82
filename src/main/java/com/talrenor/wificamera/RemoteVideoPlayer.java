/*
 * Full-screen player for a video stored on the camera, drawn by a NativeVideoView GL view whose
 * panorama display mode can be switched. On each resume an EventRelay is registered to feed stream
 * events into PlayerHandler, and loadVideo then starts remote play and opens the video
 * asynchronously. onOpenFinished starts playback and the once-per-second progress poll (message
 * 1). playState (0 stopped, 1 paused, 2 playing) is shared by the play button, the download button
 * and the handler. The 41xx stream events drive the spinner, the buffering bar, completion and
 * disconnect. Leaving always goes through onBackPressed, which stops the remote stream on a worker
 * thread before finishing.
 */
package com.talrenor.wificamera;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.camera.control.CameraManager;
import app.camera.control.EventRelay;
import app.gl.view.GlView;
import app.gl.view.NativeVideoView;
import panorama.render.DisplayMode;
import app.media.cache.MediaUtils;
import app.model.MediaInfo;

import com.talrenor.camarama.R;
import com.talrenor.medialibrary.MediaBrowser;
import com.talrenor.medialibrary.MediaRepository;
import com.talrenor.medialibrary.RemoteMediaItem;
import com.talrenor.model.MediaType;

public class RemoteVideoPlayer extends BaseActivity implements GlView.Listener {


    /**
     * Built in code in initViews rather than taken from the layout, and given handler, which
     * onCreate creates before initViews, so it is non-null here.
     */
    private NativeVideoView glView;
    private FrameLayout glContainer;
    private LinearLayout topBar;
    private TextView titleView;
    private LinearLayout bottomBar;

    private ImageView controller;
    private RadioGroup modeGroup;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private CheckBox sensorSwitcher;
    private ProgressBar progressBar;

    private ImageView  upsideDownSwitcher;

    private EventRelay eventRelay;
    private PlayerHandler handler;

    /**
     * Used as the seek bar maximum, so it shares the progress unit of current time × 100; the
     * total label shows duration / 100, e.g. 9050 gives formatDuration(90).
     */
    private int duration;
    /**
     * Makes onBackPressed start the stop thread only once, even if back is pressed again or
     * completion arrives during the exit.
     */
    private boolean exiting;

    // 播放状态：0--已停止，1--已暂停，2--播放中
    private int playState = 0;



    private void initViews(){
        glContainer = findViewById(R.id.video_gl_container);
        glView = new NativeVideoView(this, handler);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        glContainer.addView(glView, params);
        // Sends taps, open results and surface events back to this activity's GlView.Listener
        // methods.
        glView.setOnGLViewEventListener(this);

        topBar = findViewById(R.id.video_top);
        titleView = findViewById(R.id.video_title);

        modeGroup = findViewById(R.id.video_mode_group);
        // A mode change also sets the sensor checkbox, which in turn switches the view's sensor
        // through its own listener.
        modeGroup.setOnCheckedChangeListener(modeCheckedListener);

        bottomBar = findViewById(R.id.video_bottom);

        controller = findViewById(R.id.video_controller);
        controller.setOnClickListener(controllerClickListener);

        seekBar = findViewById(R.id.video_seekbar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        currentTimeView = findViewById(R.id.video_current_time);
        totalTimeView = findViewById(R.id.video_total_time);

        sensorSwitcher = findViewById(R.id.video_sensor_switcher);
        sensorSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires only when the checked state actually changes, and that includes changes
                // made by modeCheckedListener.
                glView.setSensorEnable(isChecked);
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        findViewById(R.id.video_download_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback gets true only from the confirm button; the cancel button reports
                // false and nothing is downloaded.
                showCancelableDialog(getString(R.string.download_tips), getString(R.string.confirm_download),
                        new ConfirmCallback() {
                    @Override
                    public void onResult(boolean ok) {
                        if (ok) {
                            // Pauses first, and only while playing; playState and the icon change
                            // only if the camera accepts the pause, but the download starts either
                            // way.
                            if (playState == 2) {
                                if (CameraManager.getInstance().getStreamController().pauseVideoPlay()) {
                                    controller.setImageLevel(0);
                                    playState = 1;
                                }
                            }
                            // Downloads the repository's current item, which is the same item
                            // being played.
                            MediaBrowser.download(RemoteVideoPlayer.this, MediaRepository.getInstance().getCurrent());
                        }
                    }
                });
            }
        });

        upsideDownSwitcher = findViewById(R.id.video_upside_down_switcher);
        upsideDownSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // glView.isMirrored() reads the current upside-down state, so each click flips it
                // and the icon level follows the new state.
                boolean upsideDown = glView.isMirrored();
                glView.setMirrored(!upsideDown);
                upsideDownSwitcher.setImageLevel(upsideDown ? 0 : 1);
            }
        });
    }


    private void startPlayback() {
        // The spinner stays on and the button stays off during the delayed start, and they are
        // reset here only on failure.
        progressBar.setVisibility(View.VISIBLE);
        controller.setEnabled(false);
        // Runs on the UI thread after 1000 ms, because handler was created there.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The current item is cast to RemoteMediaItem, so it must be one.
                MediaInfo item = ((RemoteMediaItem)MediaRepository.getInstance().getCurrent()).remoteInfo;

                if (item != null) {
                    if (glView.startVideoPlay(item)) {

                        glView.startPlayback();
                        // State 2 is set only after startVideoPlay succeeds, and message 1 starts
                        // the progress poll.
                        playState = 2;
                        handler.sendEmptyMessage(1);
                    } else {
                        controller.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        MediaUtils.showToast(RemoteVideoPlayer.this,
                                RemoteVideoPlayer.this.getString(R.string.player_inner_error));
                    }
                }
            }
        }, 1000);
    }


    /**
     * Called on every resume. It reads the duration only when startVideoPlay succeeds, so on failure
     * the labels and seek bar use the previous duration, or 0 the first time.
     */
    private void loadVideo() {
        // Same cast as in startPlayback, so the current item must be a RemoteMediaItem.
        MediaInfo item = ((RemoteMediaItem)MediaRepository.getInstance().getCurrent()).remoteInfo;

        if (item != null) {
            if (glView.startVideoPlay(item)) {
                duration = CameraManager.getInstance().getStreamController().getVideoDuration();

                // The result arrives later in onOpenFinished, which starts playback or reports the
                // error.
                glView.openVideoAsync(AppBase.getInstance().getConfigPath(), 704,
                        352, MediaType.REMOTE_VIDEO);
            }

            titleView.setText(item.getFileName());

            seekBar.setMax(duration);
            currentTimeView.setText(MediaUtils.formatDuration(0));
            totalTimeView.setText(MediaUtils.formatDuration(duration / 100));
        }
    }


    protected void hideControls() {
        Animation animUp = AnimationUtils.loadAnimation(this, R.anim.up_out);
        topBar.setAnimation(animUp);
        topBar.setVisibility(View.GONE);

        Animation animBottom = AnimationUtils.loadAnimation(this, R.anim.bottom_gone);
        bottomBar.setAnimation(animBottom);
        bottomBar.setVisibility(View.GONE);

        // Cancels a pending auto-hide so it cannot fire after the bars are already hidden.
        this.handler.removeMessages(0);
    }


    /**
     * onSingleTap passes true, so bars shown by a tap hide themselves again.
     */
    protected void showControls(boolean delayHide) {
        Animation animUp = AnimationUtils.loadAnimation(this, R.anim.up_in);
        topBar.setAnimation(animUp);
        topBar.setVisibility(View.VISIBLE);

        Animation animBottom = AnimationUtils.loadAnimation(this, R.anim.bottom_show);
        bottomBar.setAnimation(animBottom);
        bottomBar.setVisibility(View.VISIBLE);

        if (delayHide) {
            // Auto-hides the bars after 7 s.
            this.handler.sendEmptyMessageDelayed(0, 7000);
        }
    }

    public void backAction(View view){
        // Uses the same path as the system back key, so the remote stream is stopped before
        // finishing.
        onBackPressed();
    }


    private View.OnClickListener controllerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (playState) {
                case 0:
                    // Stopped: playback starts from scratch, and playState becomes 2 only after
                    // the delayed start succeeds.
                    startPlayback();

                    break;

                case 1:
                    // Paused: the icon moves to level 1 and the state to 2 only if the camera
                    // accepts the resume.
                    if (CameraManager.getInstance().getStreamController().resumeVideoPlay()) {
                        controller.setImageLevel(1);
                        playState = 2;
                    }

                    break;

                case 2:
                    // Playing: the icon goes back to level 0 and the state to 1 only if the camera
                    // accepts the pause.
                    if (CameraManager.getInstance().getStreamController().pauseVideoPlay()) {
                        controller.setImageLevel(0);
                        playState = 1;
                    }

                    break;
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener modeCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            // Each radio id maps to one DisplayMode, and unknown ids leave the mode unchanged.
            switch (id) {
                case R.id.video_mode_ball:
                    glView.setDisplayMode(DisplayMode.MODEL_BALL_TYPE);
                    break;

                case R.id.video_mode_dome:
                    glView.setDisplayMode(DisplayMode.MODEL_DOME_TYPE);
                    break;

                case R.id.video_mode_glass:
                    glView.setDisplayMode(DisplayMode.MODEL_GLASS_TYPE);
                    break;

                case R.id.video_mode_planet:
                    glView.setDisplayMode(DisplayMode.MODEL_PLANET_TYPE);
                    break;
                default:
                    break;
            }

            // The gravity sensor is only switched on in glass mode
            if (id == R.id.video_mode_glass) {
                if (!sensorSwitcher.isChecked()) {
                    sensorSwitcher.setChecked(true);
                }
            } else {
                // Unchecking fires the checkbox listener, which turns the view's sensor off for
                // the non-glass modes.
                sensorSwitcher.setChecked(false);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Integer division turns progress into the time label, e.g. 4567 shows
            // formatDuration(45).
            int time = progress / 100;
            currentTimeView.setText(MediaUtils.formatDuration(time));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the poll during a drag so it does not move the thumb under the user's finger.
            handler.removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            // Seeks with a fractional value, e.g. 4567 / 100d = 45.67, and then restarts the
            // single poll chain that the drag start removed.
            CameraManager.getInstance().getStreamController().videoSeek(progress / 100d);
            handler.sendEmptyMessage(1);
        }
    };


    @Override
    public void onSingleTap() {
        // The top bar's visibility decides whether a tap hides or shows both bars.
        if (topBar.isShown()) {
            hideControls();
        } else {
            showControls(true);
        }
    }

    @Override
    public void onOpenStart() {
    }

    @Override
    public void onOpenFinished(boolean succeed) {
        // On failure the spinner goes and the controller is enabled again, with an error shown.
        if (succeed) {
            // Rendering is switched on only once the video has opened.
            glView.enableRendering(true);

            glView.startPlayback();
            playState = 2;
            handler.sendEmptyMessage(1);
        } else {
            controller.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            MediaUtils.showToast(this, getString(R.string.player_inner_error));
        }
    }

    @Override
    public void onSurfaceReady() {
    }

    @Override
    public void onSurfaceDestroyed() {
        // Frees the view's bitmap when the surface goes; an already recycled bitmap is skipped.
        Bitmap bitmap = glView.getBitmap();
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!exiting) {
            exiting = true;
            // The spinner shows while the stop runs off the UI thread.
            progressBar.setVisibility(View.VISIBLE);
            new Thread() {
                @Override
                public void run() {
                    // Try up to three times to stop the remote stream
                    int tried = 0;
                    boolean isStopped = false;
                    // Stops after the first success or the third failure, with no delay between
                    // tries; the finish step runs in both cases.
                    while (!isStopped && tried < 3) {
                        isStopped = CameraManager.getInstance().getStreamController().stopVideoPlay();
                        tried++;
                    }

                    // finish and the transition must run on the UI thread, so they are posted to
                    // handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    });
                };
            }.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.fragmetn_video_viewer);

        this.handler = new PlayerHandler();
        initViews();
    }


    @Override
    protected void onDestroy() {
        // Closes a showing confirm dialog, such as the disconnect prompt, before the window goes
        // away.
        dismissAlertDialog();
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view is paused before playback stops, and onResume resumes it before loadVideo.
        glView.onPause();
        // Playback is stopped, not paused, on every onPause, and so is the progress polling.
        // onResume then reloads the video from the start.
        glView.stopPlayback();
        handler.removeMessages(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new relay is created and registered on every resume, and unregistered in onStop or
        // here, if no onStop came between. This routes stream events to PlayerHandler.
        if (null != this.eventRelay)
            this.eventRelay.unregisterStreamListeners();
        this.eventRelay = new EventRelay(handler);
        this.eventRelay.registerStreamListeners();

        // The spinner stays on and the controller off until a 4108 state 2 event or a failed open
        // resets them.
        progressBar.setVisibility(View.VISIBLE);
        glView.onResume();
        controller.setEnabled(false);
        // The relay is registered first, so stream events from the start of loading reach
        // PlayerHandler.
        loadVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matches the registration in onResume so that a stopped activity gets no stream events.
        if (null != this.eventRelay)
            this.eventRelay.unregisterStreamListeners();
    }

    public void resetAction(View v) {
        // Resets the GL view's camera orientation.
        glView.resetView();
    }

    /**
     * Runs on the UI thread that created it. Message 0 hides the bars, message 1 polls progress
     * every second, and codes 2 and 41xx come from the stream event relay.
     */
    private class PlayerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    hideControls();
                    break;

                case 1:
                    // Current time × 100 gives the seek bar position, e.g. 12.34 becomes 1234,
                    // which onProgressChanged then shows as formatDuration(12).
                    double time = glView.getCurrentTime();
                    int progress = (int) (time * 100);
                    seekBar.setProgress(progress);

                    // Reschedules itself. Every path that sends message 1 must make sure only one
                    // chain is running. Completion, the start of a drag and onPause remove it.
                    sendEmptyMessageDelayed(1, 1000);
                    break;

                case 2:
                    // The format is not supported: a toast is shown, playback stops and the player
                    // leaves.
                    MediaUtils.showToast(RemoteVideoPlayer.this,
                            RemoteVideoPlayer.this.getString(R.string.video_format_not_support));
                    (RemoteVideoPlayer.this).glView.stopPlayback();
                    // Leaves through the back path, so the remote stream is also stopped.
                    RemoteVideoPlayer.this.onBackPressed();
                    break;

                // video playback completed
                case 4110:
                    MediaUtils.logWarning("Remote_Player", "EVENT_VIDEO_PLAY_COMPLETED+++");
                    (RemoteVideoPlayer.this).glView.stopPlayback();
                    // Resets the bar, icon and state to stopped and ends the poll before leaving
                    // through the back path.
                    progressBar.setVisibility(View.GONE);
                    seekBar.setProgress(0);
                    seekBar.setSecondaryProgress(0);
                    controller.setImageLevel(0);
                    controller.setEnabled(true);
                    controller.invalidate();
                    playState = 0;
                    removeMessages(1);

                    RemoteVideoPlayer.this.onBackPressed();
                    break;

                // buffering progress
                case 4109:
                    // Sets arg2 directly as the secondary progress, so it must use the seek bar's
                    // units.
                    seekBar.setSecondaryProgress(msg.arg2);
                    break;

                // stream state change
                case 4108:
                    // State 1 shows the spinner unless paused; state 2 hides it, sets the pause
                    // icon (level 1) and enables the controller; other values are ignored.
                    int connectionState = msg.arg1;
                    if (connectionState == 1) {
                        if (playState != 1) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    } else if (connectionState == 2) {
                        progressBar.setVisibility(View.GONE);
                        controller.setImageLevel(1);
                        controller.setEnabled(true);
                    }
                    break;

                // camera disconnected
                case 4104:
                    if (RemoteVideoPlayer.this == null) {
                        return;
                    } else {
                        // The dialog is not cancelable, so the only way out is the confirm button,
                        // whose callback tears down the connection.
                        showConfirmDialog(getString(R.string.tips), getString(R.string.camera_disconnect),
                                new BaseActivity.ConfirmCallback() {
                            @Override
                            public void onResult(boolean ok) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // Network teardown runs on a worker thread, and the
                                        // activity switch is posted back to the UI thread.
                                        eventRelay.unregisterStreamListeners();
                                        eventRelay = null;

                                        CameraManager.getInstance().stopServices();
                                        CameraManager.getInstance().disconnect();

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(RemoteVideoPlayer.this,
                                                                MainActivity.class);
                                                // CLEAR_TOP returns to an existing MainActivity and
                                                // drops the activities above it.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();
                                                overridePendingTransition(android.R.anim.fade_in, 
                                                        R.anim.bottom_gone);
                                            }
                                        });
                                    };
                                }.start();
                            }
                        }, false);
                    }
                    break;
            }
        }
    }
}
