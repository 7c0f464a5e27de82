/*
 * Converts the repository's current item, a local video or a photo, into a new file in the stitch
 * directory with a chosen rotation and quality, then offers to share the file. onCreate picks the
 * item, builds the output path and binds the views. onResume opens the preview asynchronously, and
 * onOpenFinished then sets up the trim range for video. onConvertAction starts the MediaConverter,
 * whose onProgress and onFinished callbacks post messages to the handler; the handler updates the
 * progress bar and the countdown and finally either shares or deletes the output. The state these
 * steps share is progress, isCancelled, outputPath and the trim times.
 */
package com.talrenor.wificamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import app.gl.view.GlView;
import app.gl.view.VideoView;
import app.media.cache.MediaUtils;

import com.talrenor.camarama.R;
import com.talrenor.medialibrary.MediaRepositoryImpl;
import com.talrenor.model.MediaConverter;
import com.talrenor.model.MediaItem;
import com.talrenor.model.MediaType;
import com.talrenor.model.RangeSeekBar;

import java.io.File;

/**
 * Serves as listener for three sources: preview surface events, trim slider changes and converter
 * callbacks.
 */
public class ConvertActivity extends BaseActivity implements GlView.Listener, RangeSeekBar.OnRangeSeekBarChangeListener<Integer>, MediaConverter.ConvertListener {
	/*control mode*/                     
	private int angleIndex=0;
	/**
	 * qualityIndex goes to the converter as-is, and angleIndex becomes a rotation of angleIndex*90
	 * degrees.
	 */
	private int  qualityIndex=0;

	/*view references*/
	private TextView fileNameLabel;
	private ImageView shareButton;
	private Button playButton;
	private LinearLayout sliderLayout;
	private TextView videoLengthLabel;
	private FrameLayout glContainer;
	private VideoView previewView;
	private TextView minLabel;
	private TextView maxLabel;
	private RangeSeekBar<Integer> rangeSlider;
	private TextView angleLabel;
    private TextView qualityLabel;
    private TextView leftTimeLabel;
    private ProgressBar progressBar;
    private ProgressBar loadingProgressBar;
    private Button controlButton;
	
	/*ui resources*/
	private String[] angles;
	private String[] qualities;
	
	/*media datas*/
	private MediaItem mediaItem;
	private Bitmap photoBitmap;
	private boolean isVideo;
	/**
	 * Recomputed on each start so that each run writes to an unused name; shareOutput and
	 * deleteOutput both read it.
	 */
	private String outputPath;
	/**
	 * Trim bounds and clip length in milliseconds; labels divide them by 1000, and conversion
	 * needs a clipDuration of at least 1000.
	 */
	private int startTime;
	private int endTime;
	private int clipDuration;
	
	/*status flag*/
	private int progress;
	/**
	 * The progress seen at the previous countdown tick; updateLeftTime compares against it to
	 * detect a stall.
	 */
	private int lastProgressStep;
	private int remainingSeconds;
	/**
	 * The number of one-second countdown ticks since the video conversion started.
	 */
	private int elapsedSeconds;
	
	/*format parameters*/
	private int rotationAngle;
	
	/*video & photo converter*/
	private MediaConverter converter;
	/**
	 * Set by every cancel path and read when the finish message arrives, so a cancelled run is
	 * neither shared nor reported as failed.
	 */
	private boolean isCancelled;
	private Animation controlAnimation;
	/**
	 * Created with the no-argument constructor while the activity is built, so the handler runs on
	 * that thread's looper. Message 1 draws progress, 2 settles the result with the progress in
	 * arg1, 3 is the self-reposting countdown tick and 4 hides the share button.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			boolean hasError=false;
			switch(msg.what){
			case 1://progress status
				progressBar.setProgress(progress);
				// The label gains a percentage suffix, for example "(42%)".
				controlButton.setText(getString(R.string.convert_stop)+"("+String.format("%1$d%%", progress)+")");
				break;
			case 2://finished,determin the result
				// The progress onFinished settled on: a quick convert may end before the start's
				// reset to 0 has run.
				progress=msg.arg1;
				progressBar.setProgress(progress);
				controlButton.setText(getString(R.string.convert_stop)+"("+String.format("%1$d%%", progress)+")");
				// Any value other than exactly 100 counts as a failure; onFinished stores 0 for a
				// failed result.
				hasError=(progress!=100);
				if(!hasError&&!isCancelled){
					shareOutput();
				}else if(!isCancelled){//show error
					MediaUtils.showToast(getApplicationContext(), getString(R.string.convert_failed));
				}
				// The output is removed on error or cancel, and for video the header file is
				// removed in every case.
				deleteOutput(hasError||isCancelled);
				
				resetProgressUi(!hasError);
				enableControls();
				// A video conversion released the preview player and disabled the play button, so
				// the player is prepared again on the selected start; in the background the next
				// onResume reopens it.
				if(isVideo&&!playButton.isEnabled()&&getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
					playButton.setEnabled(true);
					previewView.prepareMediaPlayer();
					previewView.openDataSource(mediaItem.getPath(), startTime);
				}
				break;
			case 3:
				updateLeftTime();
				// The tick keeps reposting until resetProgressUi removes message 3.
				sendEmptyMessageDelayed(3, 1000);
				break;	
				
			case 4:
				hideShareButton();
				break;
			}
			
		}
		
	};
	
	/**
	 * Deletes outputPath only when isError is set. For video, headerinfo.dat in the stitch
	 * directory is deleted whether or not the run failed.
	 */
	private void deleteOutput(boolean isError) {
		if(isError){
			File file=new File(outputPath);
			if(file.exists()){
				file.delete();
			}
		}
		if(isVideo){
			String path=AppBase.getInstance().getStitchDir()+"headerinfo.dat";
			File file=new File(path);
			if(file.exists()){
				file.delete();
			}
		}
		
	}

	/**
	 * A successful video run that was cancelled keeps its last progress. Example: cancelled at 37
	 * with result true, the value stays 37, so the handler sees an error and isCancelled, shows no
	 * toast and deletes the file.
	 */
	@Override
	public void onFinished(boolean result) {
		if(isVideo&&result){
			progress=(isCancelled)?progress:100;
		}else if(!result){
			progress=0;
		}else{
			progress=100;
		}
		// Delayed by one second, so a last progress update posted just before is shown before the
		// result is judged; the message carries the progress set here.
		handler.sendMessageDelayed(handler.obtainMessage(2, progress, 0), 1000);
	}


	/**
	 * Stores the value and posts message 1 so the bar is redrawn on the handler's thread;
	 * onConvertAction also calls it directly with 0.
	 */
	@Override
	public void onProgress(int progress) {
		this.progress=progress;
		handler.sendEmptyMessage(1);
	}

	/**
	 * The stitch directory must exist before createOutputPath probes it for free names. Only
	 * LOCAL_VIDEO counts as video; every other type takes the photo path.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.convert_editor_layout);
		File file=new File(AppBase.getInstance().getStitchDir());
		if(!file.exists()){
			file.mkdirs();
		}
		mediaItem=MediaRepositoryImpl.getInstance().getCurrent();
		isVideo=mediaItem.type==MediaType.LOCAL_VIDEO;
		outputPath=createOutputPath(mediaItem.getPath(),isVideo);
		angles=getResources().getStringArray(R.array.rotation_angle);
		qualities=getResources().getStringArray(R.array.convert_quality);
		bindViews();
		initData();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * For video the player is released, not just paused, so onResume opens the file again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		previewView.onPause();
		if(isVideo){
			stopPlayback();
		}
	}


	/**
	 * The spinner stays visible and rendering stays off until onOpenFinished. Video dimensions are
	 * read from the file, and photo dimensions from the decoded bitmap.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		previewView.onResume();
		loadingProgressBar.setVisibility(View.VISIBLE);
		previewView.enableRendering(false);
		if (isVideo) {
			int[] size=MediaUtils.getVideoSize(mediaItem.getPath());
			previewView.openVideoAsync(mediaItem.getPath(), size[0], size[1],MediaType.LOCAL_VIDEO);
		}else if(photoBitmap==null){
			// initData could not decode the photo in onCreate, so the editor closes.
			MediaUtils.showToast(this, getString(R.string.get_image_failed));
			finish();
		}else{
			previewView.openVideoAsync(mediaItem.getPath(), photoBitmap.getWidth(), photoBitmap.getHeight(), MediaType.LOCAL_PHOTO);
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Pauses any playback, then seeks to whichever bound moved, checking the start first. Example:
	 * the range is 0 to 60000 and the max is dragged to 45000, so the start is unchanged, the
	 * player seeks to 45000 and the length label shows 45 seconds.
	 */
	@Override
	public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
			Integer minValue, Integer maxValue) {
		if (previewView.isPlaying() ) {
			showPlayState();
		}

		if (startTime - minValue != 0) {
			previewView.seekTo(minValue.intValue());
		} else if (endTime - maxValue != 0) {
			previewView.seekTo(maxValue.intValue());
		}

		startTime = minValue.intValue();
		endTime = maxValue.intValue();
		maxLabel.setText(MediaUtils.formatDuration(this.endTime / 1000));
		minLabel.setText(MediaUtils.formatDuration(this.startTime / 1000));
		clipDuration = endTime - startTime;
		videoLengthLabel.setText(formatDuration(clipDuration/1000));
	}
	
	public void shareAction(View view){
		shareOutput();
	}
	
	/**
	 * Message 4 is posted only when the choice actually changes, so the share button of an earlier
	 * output is hidden once the settings differ.
	 */
	public void showChangeAngleDialog(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.convert_angle));
		builder.setSingleChoiceItems(angles, angleIndex,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(angleIndex!=which){
                    angleIndex=which;
                    angleLabel.setText(angles[angleIndex]);
                    handler.sendEmptyMessage(4);
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	
	
	public void showChangeQualityDialog(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.convert_quality));
		builder.setSingleChoiceItems(qualities, qualityIndex,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(qualityIndex!=which){
					qualityIndex=which;
					qualityLabel.setText(qualities[qualityIndex]);
					handler.sendEmptyMessage(4);
				}
				dialog.dismiss();
			}
		});
		builder.show();

		
	}

    private void hideShareButton() {
        shareButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Skipped while progress is 0, which also avoids dividing by zero. Example: after 20 ticks at
     * 25%, 20/25*100-20 gives 60 seconds. If the next tick is still at 25%, the value counts down
     * to 59 instead.
     */
    private void updateLeftTime(){
    	elapsedSeconds++;
    	if(progress>0){
    		// count down while progress stalls, otherwise estimate from the elapsed time
    		remainingSeconds=(lastProgressStep>=progress&&remainingSeconds>0)?(remainingSeconds-1):((int)((float)elapsedSeconds/(float)progress*100)-elapsedSeconds);
    		lastProgressStep=progress;
    		if(remainingSeconds>0){
        		leftTimeLabel.setText(MediaUtils.formatDuration(remainingSeconds));
    		}
    	}
    }
    
	
	/**
	 * Pauses without releasing the player, so playback can resume with seekAndPlay.
	 */
	private void showPlayState() {
		previewView.pausePlayback();
		rangeSlider.setSeekerShow(false);
		playButton.setVisibility(View.VISIBLE);
	}


	/**
	 * Releases the player, so playing again needs prepareMediaPlayer and openDataSource, as the
	 * finish message and onOpenFinished do.
	 */
	private void stopPlayback() {
		previewView.stopPlayback();
		previewView.releasePlayer();
		rangeSlider.setSeekerShow(false);
		playButton.setVisibility(View.VISIBLE);
	}


	private void bindViews() {
		fileNameLabel=findViewById(R.id.convert_file_name_label);
		shareButton=findViewById(R.id.convert_share_btn);
		playButton = findViewById(R.id.convert_play_btn);
		videoLengthLabel = findViewById(R.id.convert_video_length_label);
		sliderLayout = findViewById(R.id.convert_slider_layout);
		glContainer=findViewById(R.id.convert_gl_container);
		// The preview is built in code from isVideo, which onCreate must set before bindViews
		// runs.
		previewView=new VideoView(this,isVideo);
		sliderLayout.setVisibility((isVideo) ? View.VISIBLE : View.GONE);
		FrameLayout.LayoutParams screenlayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		glContainer.addView(previewView,screenlayoutParams);
		previewView.setOnGLViewEventListener(this);
		previewView.setOnPreviewSurfaceEvent(new VideoView.PreviewListener() {
			@Override
			public void onPrepared() {
			}
			
			@Override
			public void onProgress(int pos) {
				 // Reaching the selected end pauses playback, so the preview stays inside the trim
				 // range.
				 if (pos >= endTime) {
					 showPlayState();
				 }
				 rangeSlider.setSeekerPostion(pos);
			}
			@Override
			public void onError(int error) {
				// A player error cancels a running conversion, detaching this activity as the
				// converter's listener first, then deletes the output, resets the UI and leaves
				// the screen.
				showConfirmDialog("",
						getString(R.string.player_account_error),new ConfirmCallback() {
					
					@Override
					public void onResult(boolean confirm) {
						if(converter.isConverting()){
							isCancelled=true;
							converter.setListener(null);
							converter.cancel();
							deleteOutput(isCancelled);
							resetProgressUi(true);

						}
						onBackPressed();
					}
				}, false);
			}
		});
		
		minLabel = findViewById(R.id.min_label);
		maxLabel = findViewById(R.id.max_label);
		rangeSlider = findViewById(R.id.convert_range_slider);
		rangeSlider.setOnRangeSeekBarChangeListener(this);
		angleLabel = findViewById(R.id.convert_angle_label);
		qualityLabel = findViewById(R.id.convert_quality_label);
		leftTimeLabel = findViewById(R.id.convert_left_time_label);
		progressBar = findViewById(R.id.convert_progress_bar);
		loadingProgressBar=findViewById(R.id.progress_bar);
		controlButton = findViewById(R.id.convert_controll_btn);
    
		
	}
	
	/**
	 * The photo is decoded here and may be null; onResume then finishes the activity. The
	 * converter is created last, with this activity as its listener.
	 */
	private void initData(){
		if(!isVideo){
			photoBitmap=loadBitmap(mediaItem);
			previewView.setBitmap(photoBitmap);
		}
		fileNameLabel.setText(mediaItem.getName());
		angleLabel.setText(angles[angleIndex]);
		qualityLabel.setText(qualities[qualityIndex]);
		progressBar.setProgress(progress);
		controlButton.setText(getString(R.string.convert_start));
		leftTimeLabel.setText(MediaUtils.formatDuration(remainingSeconds));
		converter=new MediaConverter(this, this);
	}
	
	
	/**
	 * Example: 3725 gives 1 h 2 m 5 s. A zero hour or minute part is omitted, while seconds always
	 * appear.
	 */
	private String formatDuration(int duration){
		int h=duration/3600;
		int m=(duration-h*3600)/60;
		int s=duration%60;
		StringBuffer buffer=new StringBuffer();
		if(h>0){
			buffer.append(h+getString(R.string.hour_str));
		}
		if(m>0){
			buffer.append(m+getString(R.string.minute_str));
		}
		buffer.append(s+getString(R.string.second_str));
		return buffer.toString();
	}
	

	
	/**
	 * The first pass reads only the bounds, and the sample size then keeps each side near 2048
	 * pixels or less. The method returns null when the decode runs out of memory.
	 */
	private Bitmap loadBitmap(MediaItem item) {
		Bitmap ret=null;
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(item.getPath(), opt);
		int height=opt.outHeight;
		int width=opt.outWidth;
		float widthRatio=(float) width/2048.0f;
		float heightRatio=(float) height/2048.0f;
		
		// Example: 5000x3000 gives ceil(2.44)=3 and ceil(1.46)=2, so the scale is 3, rounded up to
		// 4 because the decoder rounds any other sample size down to a power of two.
		int heightScale=(int) Math.ceil(heightRatio);
		int widthScale=(int) Math.ceil(widthRatio);
		int scale=1;
		if(heightScale>1||widthScale>1){
			scale=(heightScale>widthScale)?heightScale:widthScale;
		}
		opt.inJustDecodeBounds=false;
		// Rounds the scale up to a power of two: 3 gives highestOneBit(5)=4, 4 gives
		// highestOneBit(7)=4 and 1 stays 1.
		opt.inSampleSize=Integer.highestOneBit(scale*2-1);
		try {
			ret = BitmapFactory.decodeFile(item.getPath(), opt);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return ret;
	
	}
	/**
	 * Returns null for a null path. The name keeps its leading slash and loses its last four
	 * characters. Example: "/a/clip.mov" becomes the stitch directory plus "/clip_0.mp4", and the
	 * index rises until no file exists with that name.
	 */
	private String createOutputPath(String filePath,boolean isVideo) {
		if (filePath == null) {
			return null;
		}
		String name = filePath.substring(filePath.lastIndexOf("/"));
		String extension = (isVideo) ? ".mp4" : ".jpg";
		int index = 0;
		String path = AppBase.getInstance().getStitchDir() + name.substring(0, name.length() - 4) + "_" + index + extension;

		while (new File(path).exists()) {
			index++;
			path = AppBase.getInstance().getStitchDir() + name.substring(0, name.length() - 4) + "_" + index + extension;
		}

		return path;
	}
	
	/**
	 * For video, back and the control button stay clickable so that the user can cancel through a
	 * dialog; for a photo they are locked too.
	 */
	private void disableControls(){
		findViewById(R.id.convert_angle_btn).setClickable(false);
		findViewById(R.id.convert_quality_btn).setClickable(false);
		if(!isVideo){
			findViewById(R.id.backBtn).setClickable(false);
			controlButton.setClickable(false);
		}
		
	}
	
	private void enableControls(){
		findViewById(R.id.convert_angle_btn).setClickable(true);
		findViewById(R.id.convert_quality_btn).setClickable(true);
		if(!isVideo){
			findViewById(R.id.backBtn).setClickable(true);
			controlButton.setClickable(true);
		}
	}
	
	
	/**
	 * While converting, video asks for confirmation before cancelling, and for a photo the back
	 * press is ignored. A confirmed cancel detaches the listener, so no finish message resets the
	 * UI, and the method resets it itself.
	 */
	@Override
	public void onBackPressed() {
		if(converter.isConverting()){
			if(isVideo){
				showCancelableDialog("", getString(R.string.converting_alert), new ConfirmCallback() {
					@Override
					public void onResult(boolean result) {
						if(result){
							isCancelled=true;
							converter.setListener(null);
							converter.cancel();
							deleteOutput(isCancelled);
							resetProgressUi(true);
							onBackPressed();
						}
						
					}
				});
			}
			return;
		}
		super.onBackPressed();
		//app switch effect
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	public void backAction(View view){
		onBackPressed();
	}
	
	/**
	 * While converting, a confirmed dialog only requests a cancel and locks the button; the finish
	 * message restores it. Otherwise rotation is angleIndex*90, for example 2 gives 180. Video
	 * needs a clip of at least one second and is the only case that starts the countdown.
	 */
	public void onConvertAction(View view) {
		if(converter.isConverting()){
			showCancelableDialog("", getString(R.string.converting_alert), new ConfirmCallback() {
				@Override
				public void onResult(boolean result) {
					if(result&&converter.isConverting()){
						isCancelled=true;
						converter.cancel();
						controlButton.setClickable(false);
					}
				}
			});
		}else{
			rotationAngle=angleIndex*90;
			
			if(isVideo){
				if (clipDuration < 1000) {
					showConfirmDialog("", getString(R.string.clip_time_too_short), null, true);
					return;
				}
				stopPlayback();
				outputPath=createOutputPath(mediaItem.getPath(), isVideo);
				converter.startConvert(mediaItem.getPath(), outputPath, startTime, clipDuration, rotationAngle, qualityIndex);
				elapsedSeconds=0;
				handler.sendEmptyMessageDelayed(3, 1000);
			}else{
				outputPath=createOutputPath(mediaItem.getPath(), isVideo);
				converter.startImageStitch(mediaItem.getPath(), outputPath, rotationAngle, qualityIndex);
			}
            //report an initial progress of zero manually
            onProgress(0);
			disableControls();
			// Set after startConvert, which is why the finish message carries its own progress
			// value.
			progress=0;
			isCancelled=false;
			progressBar.setProgress(progress);
			controlButton.setText(getString(R.string.convert_stop));
			controlButton.setTextColor(getResources().getColor(R.color.red));
			playButton.setEnabled(false);
			// The button pulses with a repeating alpha animation until resetProgressUi cancels it.
			controlAnimation=AnimationUtils.loadAnimation(this, R.anim.infinite_alpha);
			controlAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					animation.reset();
				}
			});
			controlButton.startAnimation(controlAnimation);
			rangeSlider.setEnabled(false);
			shareButton.setVisibility(View.GONE);
		}
	}
	
    /**
     * Pending progress and tick messages are removed so that a late one cannot redraw the bar or
     * countdown after this reset.
     */
    private void resetProgressUi(boolean isFinished) {
		if (controlAnimation != null) {
			controlAnimation.cancel();
			controlAnimation = null;
		}
		
		handler.removeMessages(3);
		handler.removeMessages(1);
		leftTimeLabel.setText(MediaUtils.formatDuration(0));
        progressBar.setProgress(0);
        controlButton.setText(getString(R.string.convert_start));
        controlButton.setTextColor(getResources().getColor(R.color.green));
        controlButton.setClickable(true);
        rangeSlider.setEnabled(true);
	}
    
    /**
     * Ignored during conversion; playback starts from the trim start with the seeker shown.
     */
    public void onPlayVideo(View view) {
        if (converter.isConverting() ) {
            return;
        }
        playButton.setVisibility(View.GONE);
        previewView.seekAndPlay(startTime);
        rangeSlider.setSeekerPostion(startTime);
		rangeSlider.setSeekerShow(true);
    }
    
    /**
     * The share button becomes visible even when the file is missing. The file is exposed as a
     * FileProvider content URI under that authority and sent through a chooser.
     */
    private void shareOutput() {
        shareButton.setVisibility(View.VISIBLE);
		File file = new File(outputPath);
		if (!file.exists()) {
			return;
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType((!isVideo) ? "image/*" : "video/*");
		Uri uri = FileProvider.getUriForFile(getApplicationContext(),"com.talrenor.camarama.fileProvider", file);

		share.putExtra(Intent.EXTRA_STREAM, uri);

		startActivity(Intent.createChooser(share, getString(R.string.share_to)));
	}

	@Override
	public void onSingleTap() {
		
	}

	@Override
	public void onOpenStart() {
		
	}

	@Override
	public void onSurfaceReady() {
		if (isVideo) {
			// For video, the surface is re-attached each time the surface is ready.
			previewView.attachSurface();
		}
	}

	@Override
	public void onSurfaceDestroyed() {

	}

	/**
	 * Each successful video open resets the range to the full duration, so a trim chosen before a
	 * pause and resume is lost. A negative duration is clamped to 0, and the spinner is hidden
	 * even when opening fails.
	 */
	@Override
	public void onOpenFinished(boolean isOpen) {
		if (isOpen) {
			previewView.setLandscapeOrientation();
			previewView.enableRendering(true);
			if (isVideo) {
				startTime = 0;
				playButton.setEnabled(true);
				previewView.prepareMediaPlayer();
				previewView.openDataSource(mediaItem.getPath(), startTime);
				endTime = previewView.getVideoDuration();
				rangeSlider.setAbsoluteValues(startTime, endTime);
				rangeSlider.setSelectedMinValue(startTime);
				rangeSlider.setSelectedMaxValue(endTime);
				minLabel.setText(MediaUtils.formatDuration(startTime / 1000));
				maxLabel.setText(MediaUtils.formatDuration(endTime / 1000));
				clipDuration=(endTime-startTime);
				clipDuration=(clipDuration<0)?0:clipDuration;
				videoLengthLabel.setText(formatDuration(clipDuration/1000));
			}
			playButton.setVisibility((isVideo) ? View.VISIBLE : View.GONE);
		}
        loadingProgressBar.setVisibility(View.GONE);
	}
    
}
