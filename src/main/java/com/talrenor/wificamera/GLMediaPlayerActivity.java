/*
 * Plays a local video through a StreamView GL surface and manages an overlay of playback and view
 * controls. onCreate builds the views, the GL view and a single MediaPlayer, and clears the saved
 * resume state. Each onResume asks the GL view to open the video. Its listener callbacks then hand
 * the GL surface texture to the player (onSurfaceReady) and start loading (onOpenFinished,
 * openVideo, prepareAsync). When prepared, playback starts or stays paused, a saved position is
 * restored, and a Handler loop refreshes the seek bar every 500 ms. onPause stores the position
 * and pause flag in shared preferences and stops the player, so the next resume reopens the video
 * from that point.
 */
package com.talrenor.wificamera;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.View;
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
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import app.gl.view.GlView;
import app.gl.view.StreamView;
import panorama.render.DisplayMode;
import app.media.cache.MediaUtils;

import com.talrenor.camarama.R;
import com.talrenor.model.MediaType;

import mt.libpanoview.common.NativeObject;

public class GLMediaPlayerActivity extends BaseActivity implements GlView.Listener {

    /**
     * Created in onCreate and added to the container. It supplies the surface texture the player
     * draws into (see onSurfaceReady) and reports tap, surface and open events back to this
     * activity through GlView.Listener.
     */
    private StreamView glView;
    /**
     * App preferences holding resume_position (ms) and is_paused. savePlaybackState writes them
     * and the next onPrepared reads them. onCreate resets both, so they only carry a position
     * within one activity instance.
     */
    private SharedPreferences preferences;

    private FrameLayout containerLayout;
    /**
     * One instance for the activity's life. openVideo resets and reuses it on each resume, and
     * onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Duration in milliseconds, 0 until onVideoPrepared reads it from the player. It is also the
     * seek bar maximum, so bar progress equals playback position in ms.
     */
    private int videoDuration;

    private String videoPath;
    private String videoName;

    private LinearLayout topControlBar;
    private RadioGroup modeSwitcher;
    private TextView titleTextView;
    private CheckBox sensorSwitcher;

    private LinearLayout bottomControlBar;
    private ImageView playerController;
    private SeekBar videoSeekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar progressBar;
    private ImageView upsideDownSwitch;
    // set while the user has paused playback, so a reopen on resume does not start it
    private boolean pausedByUser;

    // message 0 hides the controls, message 1 refreshes the playback progress
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A what-1 message reposts itself from updateProgress, so it runs as a polling loop
            // until some caller removes messages of what 1.
            switch (msg.what) {
                case 0:
                    hideControls();
                    break;
                case 1:
                    updateProgress();
                    break;
                default:
                    break;
            }
        }
    };

    private OnCheckedChangeListener modeChangeListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps each radio button to a GL display model. An unknown id changes no model but
            // still falls into the sensor rule below.
            switch (checkedId) {
                case R.id.player_mode_glass:
                    glView.setDisplayMode(DisplayMode.MODEL_GLASS_TYPE);
                    break;
                case R.id.player_mode_ball:
                    glView.setDisplayMode(DisplayMode.MODEL_BALL_TYPE);
                    break;
                case R.id.player_mode_dome:
                    glView.setDisplayMode(DisplayMode.MODEL_DOME_TYPE);
                    break;
                case R.id.player_mode_planet:
                    glView.setDisplayMode(DisplayMode.MODEL_PLANET_TYPE);
                    break;
                default:
                    break;
            }
            // Glass mode turns the motion sensor on and every other mode turns it off. setChecked
            // fires the check box's own listener, which passes the new state on to
            // glView.setSensorEnable.
            if (checkedId == R.id.player_mode_glass) {
                if (!sensorSwitcher.isChecked()) // enable sensor when change
                    sensorSwitcher.setChecked(true);
            } else {
                sensorSwitcher.setChecked(false);
            }
        }
    };

    private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is in ms because the max is the duration, so /1000 gives whole seconds by
            // integer division; e.g. 83500 becomes 83. This runs for user drags and for the
            // setProgress calls in updateProgress alike.
            currentTimeText.setText(MediaUtils.formatDuration(seekBar.getProgress() / 1000));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the refresh loop while the thumb is dragged, so updateProgress cannot pull the
            // bar back to the playing position mid-drag.
            handler.removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the released position in ms, then restarts the refresh loop at once rather
            // than after 500 ms.
            mediaPlayer.seekTo(seekBar.getProgress());
            handler.sendEmptyMessage(1);
        }
    };

    private OnErrorListener errorListener =
            new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    showCancelableDialog(getString(R.string.tips),
                            getString(R.string.player_account_error),
                            new BaseActivity.ConfirmCallback() {
                                @Override
                                public void onResult(boolean ok) {
                                    // Confirming leaves the player screen. Cancelling stays and
                                    // only rewinds the progress UI through resetPlayback.
                                    if (ok) {
                                        onBackPressed();
                                    } else {
                                        resetPlayback();
                                    }
                                }
                            });
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener, which would reset the UI and leave the activity.
                    return true;
                }
            };

    private OnSeekCompleteListener seekCompleteListener =
            new OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer player) {
                }
            };

    private OnPreparedListener preparedListener =
            new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // A saved position is used only when the last pause stopped the player before
                    // the end. A saved position of 0 means start from the beginning, so no seek is
                    // needed. Playback starts unless the user had paused it.
                    if (!pausedByUser) {
                        mediaPlayer.start();
                    }
                    boolean isPaused = preferences.getBoolean("is_paused", false);
                    if (isPaused) {
                        int resumePos = preferences.getInt("resume_position", 0);
                        if (resumePos != 0) {
                            mediaPlayer.seekTo(resumePos);
                        }
                    }
                    // Runs after the start/seek decision, so the icon it sets from pausedByUser
                    // matches what the player is doing.
                    onVideoPrepared();
                }
            };

    private OnCompletionListener completionListener =
            new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    onPlaybackCompleted();
                }
            };

    private void initMediaPlayer() {
        // Listeners are attached once here, before any data source is set.
        this.mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
    }

    private void initViews() {
        topControlBar = findViewById(R.id.player_top);
        titleTextView = findViewById(R.id.player_title);

        modeSwitcher = findViewById(R.id.player_mode_group);
        modeSwitcher.setOnCheckedChangeListener(modeChangeListener);
        sensorSwitcher = findViewById(R.id.player_sensor_switcher);
        sensorSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Forwards the check state to the GL view. This also fires when the mode listener
                // sets the box in code.
                glView.setSensorEnable(isChecked);
            }
        });

        bottomControlBar = findViewById(R.id.player_bottom);
        playerController = findViewById(R.id.player_controller);

        videoSeekBar = findViewById(R.id.player_seekbar);
        videoSeekBar.setOnSeekBarChangeListener(seekBarListener);

        currentTimeText = findViewById(R.id.player_current_time);
        totalTimeText = findViewById(R.id.player_total_time);
        progressBar = findViewById(R.id.progress_bar);
        upsideDownSwitch = findViewById(R.id.player_upside_down_switcher);
        upsideDownSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isMirrored() reads the current upside-down state, so each click flips it, and icon
                // level 1 shows the flipped state.
                boolean upsideDown = !glView.isMirrored();
                glView.setMirrored(upsideDown);
                upsideDownSwitch.setImageLevel(upsideDown ? 1 : 0);
            }
        });
    }

    /**
     * Runs in onCreate before any prepare, while videoDuration is still 0, so the bar and both
     * labels start at zero. onVideoPrepared overwrites them with real values.
     */
    private void setupPlayerUi() {
        titleTextView.setText(this.videoName);

        videoSeekBar.setMax(videoDuration);
        currentTimeText.setText(MediaUtils.formatDuration(0));
        totalTimeText.setText(MediaUtils.formatDuration(videoDuration));
    }

    /**
     * Called from onOpenFinished once the GL view has opened the video. reset() returns the reused
     * player to idle, so setDataSource is allowed again on a later resume. prepareAsync returns at
     * once, and preparedListener continues the flow. If an exception occurs it is only printed;
     * nothing is prepared, and the progress bar shown in onResume stays visible.
     */
    private void openVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        try {
            this.mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position and pause flag are stored whether or not the player is playing; it is stopped only
     * if it was playing. A position more than 2 ms before the end counts as paused and is resumed
     * on the next prepare. The progress loop stops too; the next prepare starts it again.
     */
    private void savePlaybackState() {
        handler.removeMessages(0);
        handler.removeMessages(1);
        boolean paused = false;
        // Worked example with duration 60000: position 30000 is below 59998, so paused is true and
        // the next prepare resumes at 30000. Position 59999 is not below it, so paused is false
        // and playback restarts from 0.
        if (mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration() - 2) {
            paused = true;
        }
        preferences.edit().putInt("resume_position", mediaPlayer.getCurrentPosition()).apply();
        preferences.edit().putBoolean("is_paused", paused).apply();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * When playback reaches the end, the UI is rewound and the activity is left.
     */
    protected void onPlaybackCompleted() {
        resetPlayback();
        onBackPressed();
    }

    /**
     * Pausing shows icon level 0 and stops the refresh loop, so the bar freezes at the paused
     * position.
     */
    protected void resetPlayIcon() {
        this.playerController.setImageLevel(0);
        playerController.invalidate();
        handler.removeMessages(1);
    }

    protected void onVideoPrepared() {
        // The max gets milliseconds and the label gets seconds, the same split used by the seek
        // listener.
        videoDuration = mediaPlayer.getDuration();
        videoSeekBar.setMax(videoDuration);
        totalTimeText.setText(MediaUtils.formatDuration(videoDuration / 1000));

        progressBar.setVisibility(View.GONE);
        // Icon level 1 is used while playing and 0 while paused, matching playControlAction.
        playerController.setImageLevel(pausedByUser ? 0 : 1);
        playerController.setClickable(true);
        videoSeekBar.setClickable(true);

        // The controls auto-hide after 2 s, and the refresh loop starts after 500 ms.
        handler.sendEmptyMessageDelayed(0, 2000);
        handler.sendEmptyMessageDelayed(1, 500);
    }

    protected void updateProgress() {
        // The bar only moves while playing, but the method always reschedules itself. The loop
        // therefore keeps polling through other states until message 1 is removed.
        if (mediaPlayer.isPlaying()) {
            int position = mediaPlayer.getCurrentPosition();
            videoSeekBar.setProgress(position);
            currentTimeText.setText(MediaUtils.formatDuration(position / 1000));
        }

        handler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Rewinds only the UI: bar, time label and icon, and it stops the refresh loop; the player
     * position is not touched. Hidden controls are shown without auto-hide, and if they are
     * already visible a pending hide is cancelled, so they stay up either way.
     */
    protected void resetPlayback() {
        handler.removeMessages(1);
        videoSeekBar.setProgress(0);
        currentTimeText.setText(MediaUtils.formatDuration(0));
        playerController.setImageLevel(0);

        if (topControlBar.isShown() == false) {
            showControls(false);
        } else {
            handler.removeMessages(0);
        }
    }

    protected void hideControls() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.up_out);
        topControlBar.setAnimation(animation);
        topControlBar.setVisibility(View.GONE);

        animation = AnimationUtils.loadAnimation(this, R.anim.bottom_gone);
        bottomControlBar.setAnimation(animation);
        bottomControlBar.setVisibility(View.GONE);
        // Also drops any other pending hide, such as the 7 s one posted by showControls.
        handler.removeMessages(0);
    }

    protected void showControls(boolean autoHide) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.up_in);
        topControlBar.setAnimation(animation);
        topControlBar.setVisibility(View.VISIBLE);

        animation = AnimationUtils.loadAnimation(this, R.anim.bottom_show);
        bottomControlBar.setAnimation(animation);
        bottomControlBar.setVisibility(View.VISIBLE);
        // Only a tap-driven show passes true. resetPlayback passes false so the controls stay
        // visible.
        if (autoHide)
            handler.sendEmptyMessageDelayed(0, 7000);
    }

    public void backAction(View v) {
        onBackPressed();
    }

    @Override
    public void onSingleTap() {
        // A single tap on the GL view toggles the overlay. Showing it this way schedules a hide
        // after 7 s.
        if (topControlBar.isShown()) {
            hideControls();
        } else {
            showControls(true);
        }
    }

    @Override
    public void onOpenStart() {
    }

    @Override
    public void onSurfaceReady() {
        // Wraps the GL view's SurfaceTexture in a Surface so decoded frames go into the texture
        // the GL view renders.
        Surface surface = new Surface(glView.getSurfaceTexture());
        mediaPlayer.setSurface(surface);
        mediaPlayer.setScreenOnWhilePlaying(true);
        surface.release();
    }

    @Override
    public void onOpenFinished(boolean ok) {
        // The player is loaded only after the GL side reports success. On failure nothing plays
        // and the progress bar stays up.
        if (ok) {
            glView.enableRendering(true);
            openVideo();
        }
    }

    @Override
    public void onSurfaceDestroyed() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeObject.getInstance();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferences = AppBase.getInstance().getPrefs();
        // Clearing the resume state here makes each new launch play from the start. Only a pause
        // inside this instance stores a position to resume.
        preferences.edit().putBoolean("is_paused", false).apply();
        preferences.edit().putInt("resume_position", 0).apply();

        setContentView(R.layout.gl_player_layout);
        initViews();
        containerLayout = findViewById(R.id.gl_container);

        // The GL view fills the container, and this activity receives its events through the
        // listener set below.
        glView = new StreamView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        containerLayout.addView(glView, params);

        glView.setOnGLViewEventListener(this);

        // The path is read again by every onResume to reopen the video, and the name fills the
        // title.
        this.videoPath = getIntent().getStringExtra("video_path");
        this.videoName = getIntent().getStringExtra("video_name");

        initMediaPlayer();
        // setupPlayerUi needs initViews to have bound the title, bar and labels first.
        setupPlayerUi();
    }

    @Override
    protected void onDestroy() {
        // Stops the refresh loop before release, so updateProgress does not run against a released
        // player.
        handler.removeMessages(1);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        glView.onPause();
        // Saving also clears both handler messages and stops the player. Because onResume reopens
        // the video from scratch, the saved position is what carries over.
        savePlaybackState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinner stays until onVideoPrepared hides it.
        progressBar.setVisibility(View.VISIBLE);
        glView.onResume();

        int[] videoSize = MediaUtils.getVideoSize(videoPath);
        // Width and height from MediaUtils are passed with the path. The GL view's later callbacks
        // continue the chain toward openVideo.
        glView.openVideoAsync(videoPath, videoSize[0], videoSize[1], MediaType.LOCAL_VIDEO);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void playControlAction(View v) {
        // Records what this tap does: true when it pauses, false when it starts. onPrepared and
        // onVideoPrepared then honour that choice after a reopen.
        pausedByUser = mediaPlayer.isPlaying();
        if (this.mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            resetPlayIcon();
        } else {
            mediaPlayer.start();
            this.playerController.setImageLevel(1);
            handler.sendEmptyMessage(1);
        }
    }

    public void resetAction(View view) {
        // Resets the GL camera view only; playback is unaffected.
        glView.resetView();
    }
}
