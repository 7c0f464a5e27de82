/*
 * Shows one local photo or video from the shared media repository in a GL panorama view, and lets
 * the user page through the others. onCreate builds the views, then loadMediaList keeps only
 * known-type items, finds the repository's current item and decodes its bitmap on a worker thread.
 * The result is posted back through uiHandler to the BitmapView, whose onOpenFinished callback
 * hides the progress bar, sets loaded and turns rendering on. The paging buttons do nothing until
 * loaded is true, and each page goes through showMedia, which also points the repository at the
 * new item. For photos an original pixel copy is kept so toggleEnhance can swap it with a natively
 * enhanced copy, and onBackPressed recycles both.
 */
package com.talrenor.medialibrary;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.device.settings.MediaDeleteTask;
import app.gl.view.BitmapView;
import app.gl.view.GlView;
import panorama.render.DisplayMode;
import app.media.cache.MediaUtils;
import app.media.cache.ThumbnailCache;

import com.talrenor.camarama.R;
import com.talrenor.model.MediaItem;
import com.talrenor.model.MediaType;
import com.talrenor.wificamera.BaseActivity;
import com.talrenor.wificamera.ConvertActivity;
import com.talrenor.wificamera.GLMediaPlayerActivity;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import mt.libpanoview.common.NativeObject;

/**
 * 本地媒体文件浏览
 */
public class LocalMediaBrowser extends BaseActivity implements GlView.Listener {

    /**
     * Made visible only for videos, by onOpenFinished after a successful open or when the first
     * video's thumbnail fails; onPlayAction does the playing.
     */
    private ImageView playController;

    private ImageView operationButton;

    private ImageView upsideDownSwitcher;

    private LinearLayout topLayout;

    /**
     * Shows the 1-based position over the total, or the item's name for flagged items.
     */
    private TextView numberLabel;

    private LinearLayout bottomLayout;

    private RadioGroup modeGroup;

    /**
     * Its listener passes every change to glView.setSensorEnable, so modeListener turns sensor
     * control on and off by checking this box.
     */
    private CheckBox sensorSwitcher;

    private ProgressBar progressBar;


    /**
     * Created in code rather than inflated, and added to glContainer so that it fills it.
     */
    private BitmapView glView;

    private FrameLayout glContainer;

    // 媒体源
    private MediaSource mediaSource;

    /**
     * Copy of the repository's items without UNKNOWN ones; paging and the position label count
     * only these.
     */
    private List<MediaItem> mediaList;

    /**
     * Index into mediaList; it is -1 when the current item is not in the list, and the paging
     * methods clamp it back to a valid index.
     */
    private int currentIndex;

    private MediaItem currentMedia;

    // 是否加载完成
    private boolean loaded;

    /**
     * Drawable level 0 means the next tap shows the enhanced image, and level 1 means it goes back
     * to the original.
     */
    private ImageView enhanceSwitcher;


    /**
     * Unenhanced pixels of the shown photo, used as the source for enhancement.
     */
    private Bitmap originalBitmap;

    /**
     * Cached enhanced copy of originalBitmap; showMedia clears it so a new photo is enhanced
     * again.
     */
    private Bitmap enhancedBitmap;


    /**
     * Maps each mode radio button to a display mode; ids it does not know leave the mode
     * unchanged.
     */
    private RadioGroup.OnCheckedChangeListener modeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            switch (checkedId) {
                case R.id.bowser_mode_planet:
                    glView.setDisplayMode(DisplayMode.MODEL_PLANET_TYPE);
                    break;
                case R.id.bowser_mode_dome:
                    glView.setDisplayMode(DisplayMode.MODEL_DOME_TYPE);
                    break;
                case R.id.bowser_mode_ball:
                    glView.setDisplayMode(DisplayMode.MODEL_BALL_TYPE);
                    break;
                case R.id.bowser_mode_glass:
                    glView.setDisplayMode(DisplayMode.MODEL_GLASS_TYPE);
                    break;
                default:
                    break;
            }

            // Glass mode turns sensor control on, while any other checked id, including unknown
            // ones, turns it off.
            if(checkedId == R.id.bowser_mode_glass){

                if(!sensorSwitcher.isChecked()) {
                    sensorSwitcher.setChecked(true);
                }

            }else{
                sensorSwitcher.setChecked(false);
            }
            


        }
    };


    /**
     * Built with the no-argument constructor, so it runs on the thread that creates the activity.
     * Message 0 is the delayed auto-hide from showControls, and worker threads post their decode
     * results through it.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:
                    hideControls();
                    break;
            }

        }
    };


    /**
     * Sets loaded to false so the page buttons ignore taps until onOpenFinished, or the
     * failed-decode branch below, sets it back to true.
     */
    private void showMedia(int index) {

        progressBar.setVisibility(View.VISIBLE);
        playController.setVisibility(View.GONE);

        currentMedia = mediaList.get(index);
        if (currentMedia != null) {

            loaded = false;
            // ConvertActivity converts the repository's current item; a paged-to photo starts
            // with its own image, as enhance caches only the shown photo's copy.
            mediaSource.setCurrent(currentMedia);
            enhancedBitmap = null;
            enhanceSwitcher.setImageLevel(0);
            enhanceSwitcher.setVisibility(currentMedia.type == MediaType.LOCAL_PHOTO ? View.VISIBLE : View.GONE);

            // Decoding a large photo or a video frame is slow, so it runs off the main thread and
            // only the view updates are posted back.
            new Thread() {

                @Override
                public void run() {
                    super.run();
                    final Bitmap bitmap = decodeBitmap(currentMedia);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {


                            // With a bitmap, loaded and the progress bar are left to
                            // onOpenFinished, and rendering stays off until that callback turns it
                            // on.
                            if (bitmap != null) {
                                glView.enableRendering(false);
                                glView.openStreamAsync(currentMedia.getPath(), bitmap.getWidth(), bitmap.getHeight(), currentMedia.type);
                                glView.setBitmap(bitmap);

                            } else {
                                // A failed photo just stops the spinner, while a failed video gets
                                // the unsupported prompt.
                                if (currentMedia.type == MediaType.LOCAL_VIDEO) {
                                    showUnsupportedVideo();
                                }


                                progressBar.setVisibility(View.GONE);
                                loaded = true;
                                playController.setVisibility(View.GONE);
                            }

                            // For example, currentIndex 0 in a list of 5 shows "1/5".
                            numberLabel.setText(String.format("%d/%d", currentIndex + 1, mediaList.size()));

                        }
                    });


                }
            }.start();

        } else {
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Returns the bitmap to display, or null when the photo cannot be decoded or every thumbnail
     * attempt fails. Types other than local photo and local video always return null.
     */
    private Bitmap decodeBitmap(MediaItem currentMedia) {


        Bitmap bitmap = null;

        if (currentMedia.type == MediaType.LOCAL_PHOTO) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions, so the sample size can be chosen before
            // any pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(currentMedia.getPath(), options);
            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;
            // Picks a sample size that keeps each side near 2048 or less. For example, 5000x3000
            // gives width ratio ceil(2.44)=3 and height ratio ceil(1.46)=2, so inSampleSize is 3.
            if (height > 2048 || width > 2048) {
                final int heightRatio = (int) Math.ceil(height / 2048.0f);
                final int widthRatio = (int) Math.ceil(width / 2048.0f);
                inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;

            try {

                bitmap = BitmapFactory.decodeFile(currentMedia.getPath(), options);

                if (bitmap != null) {

                    // originalBitmap is a separate ARGB_8888 copy of the decoded pixels;
                    // toggleEnhance reads it as the unenhanced source, and the next photo's decode
                    // or onBackPressed recycles it.
                    if (originalBitmap != null) {
                        originalBitmap.recycle();
                    }
                    originalBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    // Four bytes per pixel matches the ARGB_8888 target. copyPixelsToBuffer moves
                    // the buffer position to the end, so the rewind below is needed before
                    // copyPixelsFromBuffer can read from the start.
                    ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
                    bitmap.copyPixelsToBuffer(buffer);

                    ((Buffer) buffer).rewind();
                    originalBitmap.copyPixelsFromBuffer(buffer);

                }

            } catch (OutOfMemoryError e) {
                // On out-of-memory the thumbnail cache's memory and stored thumbnails are cleared
                // to free space; this photo is not decoded again.
                e.printStackTrace();
                ThumbnailCache.getInstance().clearMemory();
                ThumbnailCache.getInstance().clearThumbs();
            }

        } else if (currentMedia.type == MediaType.LOCAL_VIDEO) {

            // Tries the full-screen video thumbnail up to 5 times and stops at the first non-null
            // result.
            int retries = 0;

            do {
                bitmap = ThumbnailUtils.createVideoThumbnail(currentMedia.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

                if (bitmap == null) {
                    retries++;
                } else {
                    break;
                }

            } while (retries < 5);


        }


        return bitmap;
    }

    /**
     * Tells the user the video cannot be shown. Confirming deletes it with MediaDeleteTask and
     * leaves the screen when the task reports 1, while declining leaves at once.
     */
    private void showUnsupportedVideo() {

        // 检测分辨率
        int[] resolution = MediaUtils.getVideoSize(currentMedia.getPath());

        String promptMsg = getString(R.string.unsupport_video);

        // Only an exact 1920x1440 size gets the dedicated message.
        if (resolution[0] == 1920 && resolution[1] == 1440) {

            promptMsg = getString(R.string.unsupport_1440p);
        }

        showOptionDialog("", promptMsg, new ConfirmCallback() {
            @Override
            public void onResult(boolean isConfirm) {

                if (isConfirm) {
                    // 删除
                    final List<MediaItem> mediaItems = new LinkedList<MediaItem>();
                    mediaItems.add(currentMedia);

                    MediaDeleteTask task = new MediaDeleteTask(LocalMediaBrowser.this, mediaItems);

                    task.setListener(new LoadCallback() {

                        @Override
                        public void onFinished(int result) {
                            if (result == 1) {

                                onBackPressed();

                            }
                        }

                        @Override
                        public void onCancelled() {

                        }
                    });


                    task.startTask();


                } else {

                    onBackPressed();

                }
            }
        }, false);
    }

    /**
     * Loads the first item shown on entry. It must run after initViews, because it uses
     * progressBar, enhanceSwitcher and glView.
     */
    private void loadMediaList() {

        mediaSource = MediaRepositoryImpl.getInstance();

        progressBar.setVisibility(View.VISIBLE);

        currentMedia = mediaSource.getCurrent();


        // Only photos show the enhance switch here; it is made clickable once a bitmap has been
        // decoded.
        if(currentMedia.type == MediaType.LOCAL_PHOTO){

            enhanceSwitcher.setVisibility(View.VISIBLE);
        }

        mediaList = new ArrayList<MediaItem>();

        List<MediaItem> temp = mediaSource.getItems();

        for (MediaItem mediaItem : temp) {
            // 过滤未知类型
            if (mediaItem.type != MediaType.UNKNOWN) {
                mediaList.add(mediaItem);
            }

        }

        // indexOf returns -1 when the current item was filtered out or is missing; then it is
        // shown only if flagged is set, and the label shows its name instead of a position.
        currentIndex = mediaList.indexOf(currentMedia);

        // If neither condition holds, nothing is decoded: the progress bar stays visible and
        // loaded stays false, so paging is disabled.
        if ((currentIndex >= 0 && currentIndex < mediaList.size()) || (currentMedia.flagged)) {

            loaded = false;

            new Thread() {

                @Override
                public void run() {

                    final Bitmap bitmap = decodeBitmap(currentMedia);

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (bitmap != null) {

                                enhanceSwitcher.setClickable(true);
                                glView.enableRendering(false);
                                glView.openVideoAsync(currentMedia.getPath(), bitmap.getWidth(), bitmap.getHeight(), currentMedia.type);
                                glView.setBitmap(bitmap);

                            } else {
                                if (currentMedia.type == MediaType.LOCAL_VIDEO) {
                                    showUnsupportedVideo();
                                    // This is the only place that shows the play control for a
                                    // failed video.
                                    playController.setVisibility(View.VISIBLE);
                                }
                                progressBar.setVisibility(View.GONE);
                                loaded = true;
                            }

                            if (!currentMedia.flagged) {
                                numberLabel.setText(String.format("%d/%d", currentIndex + 1, mediaList.size()));
                            } else {
                                numberLabel.setText(currentMedia.getName());
                            }
                        }
                    });
                }
            }.start();
        }

    }


    /**
     * Sets the listener before loadMediaList opens anything, so onOpenFinished is sure to reach
     * this activity.
     */
    private void initViews() {

        glContainer = findViewById(R
                .id.bowser_gl_container);
        glView = new BitmapView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        glContainer.addView(glView, params);

        glView.setOnGLViewEventListener(this);

        topLayout = findViewById(R.id.bowser_top_layout);
        numberLabel = findViewById(R.id.bowser_number_label);
        bottomLayout = findViewById(R.id.bowser_bottom_layout);
        modeGroup = findViewById(R.id.bowser_mode_group);

        modeGroup.setOnCheckedChangeListener(modeListener);

        sensorSwitcher = findViewById(R.id.bowser_sensor_switcher);
        sensorSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                glView.setSensorEnable(isChecked);

            }
        });


        progressBar = findViewById(R.id.progress_bar);
        playController = findViewById(R.id.bowser_player_controller);


        operationButton = findViewById(R.id.bowser_operation_btn);
    	operationButton.setImageLevel(1);


        upsideDownSwitcher = findViewById(R.id.bowser_upside_down_switcher);
        upsideDownSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips the mirror state and sets the icon to level 1 when the view is now
                // mirrored, or 0 when it is not.
                boolean upsideDown = glView.isMirrored();
                
                glView.setMirrored(!upsideDown);

                upsideDownSwitcher.setImageLevel(!upsideDown?1:0);
            }
        });

        
        enhanceSwitcher = findViewById(R.id.bowser_enhance_switcher);
        enhanceSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                toggleEnhance();

            }
        });
    }

    public void backAction(View v) {

        onBackPressed();

    }

    /**
     * Removing message 0 drops any auto-hide still pending, so a later showControls starts a fresh
     * 7000 ms timer.
     */
    protected void hideControls() {

        Animation hideAnim = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out);
        topLayout.setAnimation(hideAnim);
        topLayout.setVisibility(View.GONE);
        bottomLayout.setAnimation(hideAnim);
        bottomLayout.setVisibility(View.GONE);

        uiHandler.removeMessages(0);

    }

    /**
     * The first request for the enhanced image computes it on a worker thread, and later taps
     * reuse enhancedBitmap. The shared switch level decides which bitmap is shown, and 1 - level
     * flips it between 0 and 1 once the image is set.
     */
    public void toggleEnhance(){

        final int level = enhanceSwitcher.getDrawable().getLevel();
        // 0 增强 1 原始
        Bitmap showBitmap = level == 0 ? enhancedBitmap : originalBitmap;


        if(level == 0 && enhancedBitmap == null){
            // 开启线程开始加强处理


            progressBar.setVisibility(View.VISIBLE);

            new Thread() {

                @Override
                public void run() {


                    enhancedBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    ByteBuffer buffer = ByteBuffer.allocate(originalBitmap.getWidth() * originalBitmap.getHeight() * 4);
                    originalBitmap.copyPixelsToBuffer(buffer);

                    // The native call gets the path, the buffer's backing array and the size. The
                    // array is then copied into enhancedBitmap, so any pixels the call writes into
                    // it become the enhanced image.
                    NativeObject.getInstance().ImageEnhance(currentMedia.getPath(), buffer.array(), originalBitmap.getWidth(),
                            originalBitmap.getHeight());

                    ((Buffer) buffer).rewind();
                    enhancedBitmap.copyPixelsFromBuffer(buffer);


                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            Bitmap bitmap = Bitmap.createBitmap(enhancedBitmap);

                            glView.setBitmap(bitmap);
                            enhanceSwitcher.setImageLevel(1 - level);


                            progressBar.setVisibility(View.GONE);

                        }
                    });
                }
            }.start();

            return;

        }

        // For the cached case there is no progress bar and no thread; the chosen bitmap goes
        // through createBitmap and is set at once.
        Bitmap bitmap = Bitmap.createBitmap(showBitmap);

        glView.setBitmap(bitmap);
        enhanceSwitcher.setImageLevel(1 - level);
    }


    // GlView.Listener

    @Override
    public void onOpenStart() {

    }

    /**
     * On success, shows the play control only for videos and resets the view before the first
     * rendered frame. On failure, both dialog answers leave the screen.
     */
    @Override
    public void onOpenFinished(boolean isSuccess) {

        progressBar.setVisibility(View.GONE);
        loaded = true;

        if (isSuccess) {

            playController.setVisibility(currentMedia.type == MediaType.LOCAL_VIDEO ? View.VISIBLE : View.GONE);
            glView.enableRendering(true);
            glView.resetView();


        } else {

            showConfirmDialog(getString(R.string.tips),getString(R.string.invalid_file), new ConfirmCallback() {
                @Override
                public void onResult(boolean isConfirm) {
                    onBackPressed();
                }
            },false);

        }
    }

    @Override
    public void onSurfaceReady() {

    }

    @Override
    public void onSurfaceDestroyed() {

    }

    /**
     * Whether the top bar is showing decides whether a tap hides or shows both bars.
     */
    @Override
    public void onSingleTap() {
        if (topLayout.isShown()) {

            hideControls();

        } else {

            showControls();
        }
    }

    /**
     * Schedules message 0 so the bars fade out on their own after 7000 ms.
     */
    protected void showControls() {
        Animation showAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        topLayout.setAnimation(showAnim);
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setAnimation(showAnim);
        bottomLayout.setVisibility(View.VISIBLE);

        uiHandler.sendEmptyMessageDelayed(0, 7000);

    }

    /**
     * The null and isRecycled checks keep a second call, such as one after a delete, from
     * recycling again.
     */
    @Override
    public void onBackPressed() {

        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
            originalBitmap = null;
        }

        if (enhancedBitmap != null && !enhancedBitmap.isRecycled()) {
            enhancedBitmap.recycle();
            enhancedBitmap = null;
        }

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: the content view must exist before initViews looks up views, and initViews
     * must run before loadMediaList uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(com.talrenor.camarama.R.layout.gl_bowser_layout);

        initViews();

        loadMediaList();

    }


    /**
     * The delete list is fixed to the item shown when the button was pressed. When the task
     * reports 1, that item is removed from mediaList, if it has a valid index, and the screen
     * closes.
     */
    public void onDeleteAction(View view) {


        final List<MediaItem> mediaItems = new LinkedList<MediaItem>();
        mediaItems.add(currentMedia);

        showCancelableDialog(getString(R.string.delete_tips), getString(R.string.delete_confirm), new ConfirmCallback() {
            @Override
            public void onResult(boolean isConfirm) {
                if (isConfirm) {

                    MediaDeleteTask task = new MediaDeleteTask(LocalMediaBrowser.this, mediaItems);

                    task.setListener(new LoadCallback() {

                        @Override
                        public void onFinished(int result) {
                            if (result == 1) {

                                if (currentIndex >= 0) {
                                    mediaList.remove(currentIndex);
                                }
                                onBackPressed();
                            }
                        }

                        @Override
                        public void onCancelled() {

                        }
                    });


                    task.startTask();

                }
            }
        });
    }

    /**
     * Drops any pending auto-hide so it does not run against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        uiHandler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Wraps from the first item to the last. With 4 items, index 0 becomes 4 and is then
     * decremented to 3. An index of -1 becomes -2 and the clamp turns it into 0.
     */
    public void onLastPageAction(View view) {

        if (!loaded) return;

        if (mediaList.size() <= 1) return;

        currentIndex = currentIndex == 0 ? mediaList.size() : currentIndex;

        currentIndex--;

        currentIndex = Math.max(0, Math.min(currentIndex, mediaList.size() - 1));

        showMedia(currentIndex);

    }


    /**
     * Wraps from the last item to the first. With 4 items, index 3 goes to 0. An index of -1 moves
     * to 0.
     */
    public void onNextPageAction(View view) {

        if (!loaded) return;

        if (mediaList.size() <= 1) return;

        if (currentIndex == mediaList.size() - 1) {


            currentIndex = 0;
        } else {

            currentIndex++;
        }

        currentIndex = Math.max(0, Math.min(currentIndex, mediaList.size() - 1));

        showMedia(currentIndex);

    }

    /**
     * If the view is not converted, it opens ConvertActivity, which works on the repository's
     * current item that showMedia keeps in step. Otherwise it shares the file through a
     * FileProvider content URI, and only if the file still exists.
     */
    public void onOperationAction(View v) {

        if(!glView.isConverted()) {

            Intent intent = new Intent(this, ConvertActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        }else{

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(currentMedia.type == MediaType.LOCAL_PHOTO ? "image/*" : "video/*");

            if (((LocalMediaItem) currentMedia).file.exists()) {
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.talrenor.camarama.fileProvider", ((LocalMediaItem) currentMedia).file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
            }

        }


    }


    /**
     * Passes the pause and resume lifecycle calls on to the GL view.
     */
    @Override
    protected void onPause() {
        super.onPause();
        glView.onPause();

    }

    /**
     * Opens the player only for landscape or square videos whose file exists, and taller-than-wide
     * videos get the unsupported message. is_valid_resolution is set when the width is a multiple
     * of 16: 1920 gives true, while 1080x1080 gives false because 1080 % 16 is 8.
     */
    public void onPlayAction(View view) {

        if (currentMedia.type != MediaType.LOCAL_VIDEO) return;

        if (((LocalMediaItem) currentMedia).file.exists()) {

            int[] resolution = MediaUtils.getVideoSize(currentMedia.getPath());

            if (resolution[0] >= resolution[1]) {


                Intent intent = new Intent(this, GLMediaPlayerActivity.class);
                intent.putExtra("video_path", currentMedia.getPath());
                intent.putExtra("is_valid_resolution", resolution[0] % 16 == 0);
                intent.putExtra("is_local", true);
                intent.putExtra("video_name", currentMedia.getName());


                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            } else {
                //纵向视频
                showConfirmDialog(getString(R.string.tips), getString(R.string.unsupport_video), null, false);
            }

        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
    }

    /**
     * Brings the GL view back to its default viewpoint.
     */
    public void resetAction(View view) {

        glView.resetView();
    }
}
