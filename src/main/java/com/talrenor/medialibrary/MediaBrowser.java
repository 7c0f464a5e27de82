/*
 * Shows one photo or video at a time from a media list in a full-screen OpenGL view, and lets the
 * user change the projection mode, page through items, delete, download or share, and start
 * playback. onCreate builds the views, then initMediaList picks the media source from the
 * "isLocal" intent extra and copies its items without the UNKNOWN ones. Each item's preview bitmap
 * is decoded on a worker thread and posted back through uiHandler, which hands it to the GL view.
 * The GL view's onOpenFinished callback clears the spinner and sets mediaReady, and paging is
 * blocked until then. An EventRelay is registered in onResume and unregistered in onPause, and
 * uiHandler message 4104 raises a disconnect dialog.
 */
package com.talrenor.medialibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.camera.control.CameraManager;
import app.camera.control.EventRelay;
import app.device.settings.DownloadController;
import app.device.settings.MediaDeleteTask;
import app.gl.view.BitmapView;
import app.gl.view.GlView;
import panorama.render.DisplayMode;
import app.media.cache.MediaUtils;
import app.media.cache.ThumbnailCache;
import app.media.cache.ThumbnailLoader;
import app.model.FrameData;

import com.talrenor.camarama.R;
import com.talrenor.model.MediaItem;
import com.talrenor.model.MediaType;
import com.talrenor.wificamera.AppBase;
import com.talrenor.wificamera.BaseActivity;
import com.talrenor.wificamera.GLMediaPlayerActivity;
import com.talrenor.wificamera.MainActivity;
import com.talrenor.wificamera.RemoteVideoPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 图片浏览、视频播放界面
 */
public class MediaBrowser extends BaseActivity implements GlView.Listener {

	/**
	 * Copy of the source's items without UNKNOWN types. currentIndex indexes into it, and deletes
	 * remove from it directly.
	 */
	private List<MediaItem> mediaItems;
	private MediaItem currentItem;
	private MediaSource mediaSource;
	/**
	 * Taken from indexOf, so it is -1 when the source's current item is not in the filtered list.
	 */
	private int currentIndex;
	/**
	 * False while a decode or GL open is running. It becomes true in onOpenFinished or when
	 * decoding fails, and the page actions do nothing while it is false.
	 */
	private boolean mediaReady;

	private FrameLayout glContainer;
	private BitmapView glView;
	private LinearLayout topLayout, bottomLayout;
	private TextView numberLabel;
	private RadioGroup modeGroup;
	private CheckBox sensorSwitcher;
	private ProgressBar progressBar;
	private ImageView playerController, upsideDownSwitcher, operationButton;

	private AlertDialog disconnectDialog;
	/**
	 * Created lazily in onResume with uiHandler. It is nulled after the user confirms a
	 * disconnect, so the next resume builds a new one.
	 */
	private EventRelay heartbeat;

	/**
	 * Maps each mode radio button to a GL display mode. Glass mode checks the sensor switch and
	 * any other mode unchecks it, and the switch's own listener passes the state on to
	 * glView.setSensorEnable.
	 */
	private RadioGroup.OnCheckedChangeListener modeChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkId) {

			switch (checkId) {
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
			if (checkId != R.id.bowser_mode_glass) {
				sensorSwitcher.setChecked(false);
			} else {
				// Already checked: nothing to change.
				if (sensorSwitcher.isChecked()) {
					return;
				}
				sensorSwitcher.setChecked(true);
			}
		}
	};

	/**
	 * Created during activity construction, so it runs on the main thread. It also carries the
	 * worker threads' decode results back to the UI.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
				// Auto-hide message, posted 7 seconds after showControls and removed by
				// hideControls and onDestroy.
				case 0:
					hideControls();
					break;

				// Raises the disconnect dialog, which refuses to open a second copy while one is
				// showing.
				case 4104:
					if (null == MediaBrowser.this) {
						return;
					}
					showDisconnectDialog();
					break;

				default:
					break;
			}
		}
	};

	public void backAction(View view) {
		onBackPressed();
	}

	/**
	 * 单击屏幕事件
	 */
	@Override
	public void onSingleTap() {
		// The top and bottom bars are always shown and hidden together, so the top bar's
		// visibility stands for both.
		if (topLayout.isShown()) {
			hideControls();
			return;
		}
		showControls();
	}

	/**
	 * 隐藏控制按钮
	 */
	protected void hideControls() {
		Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		topLayout.setAnimation(anim);
		topLayout.setVisibility(View.GONE);
		bottomLayout.setAnimation(anim);
		bottomLayout.setVisibility(View.GONE);
		// Drops the pending auto-hide, so a timer from an earlier showControls cannot hide bars
		// that are shown again later.
		uiHandler.removeMessages(0);
	}

	/**
	 * 显示控制按钮
	 */
	protected void showControls() {
		Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		topLayout.setAnimation(anim);
		topLayout.setVisibility(View.VISIBLE);
		bottomLayout.setAnimation(anim);
		bottomLayout.setVisibility(View.VISIBLE);
		// 7秒自动隐藏控制按钮
		uiHandler.sendEmptyMessageDelayed(0, 7000);
	}

	@Override
	public void onOpenStart() {

	}

	@Override
	public void onSurfaceReady() {

	}

	/**
	 * Runs once the GL view has finished opening the stream started by showItem or initMediaList.
	 * The play button appears only for local or remote videos. On failure a dialog is shown, and
	 * confirming it leaves the browser.
	 */
	@Override
	public void onOpenFinished(boolean success) {

		progressBar.setVisibility(View.GONE);
		mediaReady = true;
		if (success) {
			playerController.setVisibility(currentItem.type == MediaType.REMOTE_VIDEO
					|| currentItem.type == MediaType.LOCAL_VIDEO ? View.VISIBLE : View.GONE);
			// Rendering was switched off before the open began. It is switched back on here, and
			// the view resets to its default orientation.
			glView.enableRendering(true);
			glView.resetView();
		} else {
			showConfirmDialog(getString(R.string.tips), getString(R.string.invalid_file),
					new ConfirmCallback() {
						@Override
						public void onResult(boolean confirm) {
							onBackPressed();
						}
					}, false);
		}
	}

	@Override
	public void onSurfaceDestroyed() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.gl_bowser_layout);

		// initViews must come first, because initMediaList uses operationButton, progressBar and
		// glView.
		initViews();
		initMediaList();
	}

	/**
	 * Deletes the shown item after confirmation, treating result 1 as success. The list entry at
	 * currentIndex is removed, and the index steps back when the last entry was removed. For
	 * example, with 3 items at index 2 the list shrinks to 2 and index 1 is shown. An emptied list
	 * leaves the browser.
	 */
	public void onDeleteAction(View view) {

		final LinkedList<MediaItem> items = new LinkedList<MediaItem>();
		items.add(currentItem);
		showCancelableDialog("", getString(R.string.delete_confirm), new ConfirmCallback() {
			@Override
			public void onResult(boolean confirm) {
				if (confirm) {
					MediaDeleteTask deleteTask = new MediaDeleteTask(MediaBrowser.this, items);
					deleteTask.setTaskListener(new TaskListener() {

						@Override
						public void onStart() {
						}

						@Override
						public void onFinish(int result) {
							if (result == 1) {
								mediaItems.remove(currentIndex);
								if (mediaItems.isEmpty()) {
									onBackPressed();
								} else {
									if (currentIndex == mediaItems.size()) {
										currentIndex--;
									}
									showItem(currentIndex);
									numberLabel.setText(String.format("%d/%d", currentIndex + 1,
											mediaItems.size()));
								}
							}
						}
					});
					deleteTask.startTask();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		uiHandler.removeMessages(0);
		super.onDestroy();
	}

	public void onLastPageAction(View view) {

		// Blocks paging while a previous item is still loading.
		if (!mediaReady) {
			return;
		}
		if (mediaItems.size() == 1) {
			return;
		}
		// Wraps from the first item to the last. With 4 items, index 0 becomes 3. The clamp keeps
		// the result in range, so an index of -1 becomes -2 and is then clamped to 0.
		currentIndex = currentIndex == 0 ? mediaItems.size() - 1 : --currentIndex;
		currentIndex = Math.max(0, Math.min(currentIndex, mediaItems.size() - 1));
		showItem(currentIndex);
	}

	public void onNextPageAction(View view) {

		if (!mediaReady) {
			return;
		}
		if (mediaItems.size() == 1) {
			return;
		}
		// Wraps from the last item to the first. With 4 items, index 3 becomes 0, and any other
		// index moves up by one.
		currentIndex = currentIndex == mediaItems.size() - 1 ? 0 : ++currentIndex;
		currentIndex = Math.max(0, Math.min(currentIndex, mediaItems.size() - 1));
		showItem(currentIndex);
	}

	/**
	 * Downloads one camera item and toasts when it is saved; the remote player's download button
	 * uses it too.
	 */
	public static void download(final BaseActivity activity, MediaItem item) {
		LinkedList<MediaItem> items = new LinkedList<MediaItem>();
		items.add(item);
		DownloadController downloadTask = new DownloadController(activity, items);
		downloadTask.setListener(new LoadCallback() {

			@Override
			public void onCancelled() {
			}

			@Override
			public void onFinished(int result) {
				if (result > 0) {
					MediaUtils.showToast(activity, activity.getString(R.string.download_success));
				}
			}
		});
		downloadTask.startTask();
	}

	public void onOperationAction(View view) {

		// The image level doubles as the mode flag set in initMediaList: 0 means a camera source,
		// so download, and 1 means a local source, so share. The item is captured when the button
		// is pressed, so the confirmed download targets that item.
		if (operationButton.getDrawable().getLevel() == 0) {
			final MediaItem item = currentItem;
			showCancelableDialog("", getString(R.string.confirm_download), new ConfirmCallback() {
				@Override
				public void onResult(boolean confirm) {
					if (confirm) {
						download(MediaBrowser.this, item);
					}
				}
			});
		} else {
			Intent i = new Intent(Intent.ACTION_SEND);
			// The MIME type is image for LOCAL_PHOTO and video for any other type.
			i.setType(currentItem.type == MediaType.LOCAL_PHOTO ? "image/*" : "video/*");
			if (!((LocalMediaItem) currentItem).file.exists()) {
				return;
			}
			// FileProvider only builds the URI if this authority matches a provider declared in
			// the app manifest.
			i.putExtra(Intent.EXTRA_STREAM,
					FileProvider.getUriForFile(getApplicationContext(),
							"com.talrenor.camarama.fileProvider",
							((LocalMediaItem) currentItem).file));
			startActivity(Intent.createChooser(i, getString(R.string.share_to)));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with onResume: the GL view pauses and the disconnect listener is dropped while the
		// activity is not in front.
		glView.onPause();
		if (null != heartbeat) {
			heartbeat.unregisterDisconnectListener();
		}
	}

	public void onPlayAction(View view) {

		// Photos do nothing here. Local videos need an existing file, and remote videos open the
		// remote player.
		if (currentItem.isLocal()) {
			if (currentItem.type != MediaType.LOCAL_VIDEO)
				return;
			if (!((LocalMediaItem) currentItem).file.exists()) {
				return;
			}
			int[] videoSize = MediaUtils.getVideoSize(currentItem.getPath());
			// Portrait videos are refused. For example, 1080x1920 is rejected and 1920x1080 plays.
			if (videoSize[0] < videoSize[1]) {
				showConfirmDialog(getString(R.string.tips),
						getString(R.string.unsupport_video), null, false);
				return;
			}
			Intent i = new Intent(this, GLMediaPlayerActivity.class);
			i.putExtra("video_path", currentItem.getPath());
			// True when the width is a multiple of 16: 1920 gives true, while 1080 leaves 8 and
			// gives false.
			i.putExtra("is_valid_resolution", videoSize[0] % 16 == 0);
			i.putExtra("is_local", true);
			i.putExtra("video_name", currentItem.getName());
			startActivity(i);
		} else {
			if (currentItem.type != MediaType.REMOTE_VIDEO)
				return;
			// Shuts down the thumbnail loader before the remote player starts.
			ThumbnailLoader.getInstance().shutdown();
			startActivity(new Intent(this, RemoteVideoPlayer.class));
		}
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();

		glView.onResume();
		if (heartbeat == null) {
			heartbeat = new EventRelay(uiHandler);
		}
		heartbeat.registerDisconnectListener();
	}

	public void resetAction(View view) {
		glView.resetView();
	}

	/**
	 * 展示指定位置的媒体
	 */
	private void showItem(int index) {

		progressBar.setVisibility(View.VISIBLE);
		playerController.setVisibility(View.GONE);
		currentItem = mediaItems.get(index);
		mediaSource.setCurrent(currentItem);
		// A null entry hides the spinner and leaves mediaReady as it was.
		if (currentItem == null) {
			progressBar.setVisibility(View.GONE);
			return;
		}
		mediaReady = false;
		new Thread() {

			public void run() {

				super.run();

				final Bitmap bitmap = decodeBitmap(currentItem);

				uiHandler.post(new Runnable() {

					@Override
					public void run() {

						if (bitmap != null) {
							glView.enableRendering(false);
							// Local items open their own file path, and camera items open the path
							// returned by AppBase.getConfigPath.
							String videoPath = currentItem.isLocal() ? currentItem.getPath()
									: AppBase.getInstance().getConfigPath();
							glView.openStreamAsync(videoPath, bitmap.getWidth(),
									bitmap.getHeight(), currentItem.type);
							glView.setBitmap(bitmap);
						} else {
							// A failed local video decode offers the unsupported-video dialog.
							// Other failures only stop the spinner and re-enable paging.
							if (currentItem.isLocal() && currentItem.type == MediaType.LOCAL_VIDEO) {
								showUnsupportedVideoDialog();
							}
							progressBar.setVisibility(View.GONE);
							mediaReady = true;
						}
						numberLabel.setText(String.format("%d/%d", currentIndex + 1,
								mediaItems.size()));
					}
				});
			}
		}.start();
	}

	/**
	 * Runs on worker threads and returns null for UNKNOWN types or any failure, which both callers
	 * treat as unsupported or failed.
	 */
	private Bitmap decodeBitmap(MediaItem item) {
		Bitmap result = null;
		if (item.type == MediaType.LOCAL_PHOTO) {
			// 加载图片，自动压缩到宽高均不大于2048
			final int maxSize = 2048;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions into options, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(item.getPath(), options);
			int height = options.outHeight;
			int width = options.outWidth;
			int sampleSize = 1;
			// Each axis gets the number of 2048-pixel spans it needs, and the larger one becomes
			// the sample size. For example, 4096x3072 gives ceil(2.0)=2 and ceil(1.5)=2, so the
			// sample size is 2 and the image decodes at 2048x1536.
			int scaleH = (int) Math.ceil(height / (float) maxSize);
			int scaleW = (int) Math.ceil(width / (float) maxSize);
			if (scaleH > 1 || scaleW > 1) {
				sampleSize = scaleH > scaleW ? scaleH : scaleW;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			try {
				result = BitmapFactory.decodeFile(item.getPath(), options);
			} catch (OutOfMemoryError e) {
				// Out of memory: both thumbnail caches are cleared, and null is returned.
				e.printStackTrace();
				ThumbnailCache.getInstance().clearMemory();
				ThumbnailCache.getInstance().clearThumbs();
			}
		} else if (item.type == MediaType.LOCAL_VIDEO) {
			// 读取本地视频缩略图有时会返回空，需要重复读取几次
			int count = 0;
			// At most 5 attempts; the loop stops at the first non-null thumbnail.
			do {
				result = ThumbnailUtils.createVideoThumbnail(item.getPath(),
						MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
				if (result != null) {
					break;
				}
			} while (++count < 5);
		} else if (item.type == MediaType.REMOTE_PHOTO) {
			// Camera photos decode the quickview frame; a null or zero-length frame yields null.
			FrameData photo = CameraManager.getInstance().getMediaManager()
					.getQuickview(((RemoteMediaItem) item).remoteInfo);
			if (photo != null && photo.getCount() > 0) {
				result = BitmapFactory.decodeByteArray(photo.getBytes(), 0, photo.getCount());
			}
		} else if (item.type == MediaType.REMOTE_VIDEO) {
			// Camera videos use the thumbnail frame, with the same null and empty handling as
			// photos.
			FrameData video = CameraManager.getInstance().getMediaManager()
					.getThumbnail(((RemoteMediaItem) item).remoteInfo);
			if (video != null && video.getCount() > 0) {
				result = BitmapFactory.decodeByteArray(video.getBytes(), 0, video.getCount());
			}
		}
		return result;
	}

	/**
	 * Builds a dialog that cannot be cancelled and has a single confirm button. Confirming
	 * unregisters the relay, stops the camera services and disconnects on a worker thread, then
	 * returns to MainActivity on the UI thread and finishes this activity.
	 */
	private void showDisconnectDialog() {

		if (disconnectDialog != null && disconnectDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage(getString(R.string.camera_disconnect));
		builder.setPositiveButton(getString(R.string.confirm), new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				disconnectDialog.dismiss();
				disconnectDialog = null;

				new Thread() {
					@Override
					public void run() {
						heartbeat.unregisterDisconnectListener();
						heartbeat = null;

						// disconnect camera
						CameraManager.getInstance().stopServices();
						CameraManager.getInstance().disconnect();

						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								Intent mainIntent = new Intent(MediaBrowser.this, MainActivity.class);
								// With CLEAR_TOP, if MainActivity is already in the task, every
								// activity above it is finished instead of a new copy being
								// stacked.
								mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(mainIntent);
								finish();
								overridePendingTransition(android.R.anim.fade_in,
										R.anim.bottom_gone);
							}
						});
					}
				}.start();

			}
		});
		builder.setCancelable(false);
		disconnectDialog = builder.create();
		disconnectDialog.show();
	}

	/**
	 * show unsupported video dialog
	 */
	private void showUnsupportedVideoDialog() {

		// A 1920x1440 video gets its own message, and any other size gets the generic one.
		// Confirming deletes the item and leaves only when the delete returns 1. Declining leaves
		// at once.
		int[] videoSize = MediaUtils.getVideoSize(currentItem.getPath());
		String message = getString(R.string.unsupport_video);
		if (videoSize[0] == 1920 && videoSize[1] == 1440) {
			message = getString(R.string.unsupport_1440p);
		}
		showOptionDialog("", message, new ConfirmCallback() {
			@Override
			public void onResult(boolean confirm) {
				if (confirm) {
					LinkedList<MediaItem> toDelete = new LinkedList<MediaItem>();
					toDelete.add(currentItem);
					MediaDeleteTask deleteTask = new MediaDeleteTask(MediaBrowser.this, toDelete);
					deleteTask.setTaskListener(new TaskListener() {

						@Override
						public void onStart() {

						}

						@Override
						public void onFinish(int result) {

							if (result == 1) {
								onBackPressed();
							}
						}
					});
					deleteTask.startTask();
				} else {
					onBackPressed();
				}
			}
		}, false);
	}

	private void initMediaList() {

		// The "isLocal" extra selects the repository and sets the operation button's level, which
		// onOperationAction reads to choose between download and share.
		final boolean extraLocalData = getIntent().getBooleanExtra("isLocal", false);
		if (!extraLocalData) {
			mediaSource = MediaRepository.getInstance();
			operationButton.setImageLevel(0);
		} else {
			mediaSource = MediaRepositoryImpl.getInstance();
			operationButton.setImageLevel(1);
		}
		progressBar.setVisibility(View.VISIBLE);

		// 获取当前主图
		currentItem = mediaSource.getCurrent();
		// 获取媒体列表
		List<MediaItem> tempItems = mediaSource.getItems();
		// A new list, so removing entries later does not touch the source's own list.
		mediaItems = new ArrayList<MediaItem>();
		for (MediaItem item : tempItems) {
			if (item.type != MediaType.UNKNOWN) {
				mediaItems.add(item);
			}
		}
		currentIndex = mediaItems.indexOf(currentItem);
		// Decoding starts only when the current item is in the filtered list or is flagged. A
		// flagged item shows its name instead of a position.
		if ((currentIndex >= 0 && currentIndex < mediaItems.size()) || currentItem.flagged) {
			mediaReady = false;
			new Thread() {

				public void run() {

					final Bitmap bitmap = decodeBitmap(currentItem);

					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (bitmap != null) {
								glView.enableRendering(false);
								String videoPath = "";
								if (currentItem.isLocal()) {
									videoPath = currentItem.getPath();
								} else {
									videoPath = AppBase.getInstance().getConfigPath();
								}
								// This first load opens the item with openVideoAsync, while later
								// pages use openStreamAsync, and both report back through
								// onOpenFinished.
								glView.openVideoAsync(videoPath, bitmap.getWidth(),
										bitmap.getHeight(), currentItem.type);
								glView.setBitmap(bitmap);
							} else {
								if (currentItem.isLocal() && currentItem.type == MediaType.LOCAL_VIDEO) {
									showUnsupportedVideoDialog();
								} else {
									MediaUtils.showToast(MediaBrowser.this,
											getString(R.string.get_image_failed));
								}
								progressBar.setVisibility(View.GONE);
								mediaReady = true;
							}
							if (!currentItem.flagged) {
								numberLabel.setText(String.format("%d/%d", currentIndex + 1,
										mediaItems.size()));
							} else {
								numberLabel.setText(currentItem.getName());
							}
						}
					});
				}
			}.start();
		}
	}

	/**
	 * 初始化控件及点击事件
	 */
	private void initViews() {
		glContainer = findViewById(R.id.bowser_gl_container);
		// The GL view is created in code and fills the container, and this activity receives its
		// events.
		glView = new BitmapView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		glContainer.addView(glView, params);
		glView.setOnGLViewEventListener(this);

		topLayout = findViewById(R.id.bowser_top_layout);
		numberLabel = findViewById(R.id.bowser_number_label);

		bottomLayout = findViewById(R.id.bowser_bottom_layout);
		modeGroup = findViewById(R.id.bowser_mode_group);
		modeGroup.setOnCheckedChangeListener(modeChangeListener);
		sensorSwitcher = findViewById(R.id.bowser_sensor_switcher);
		// This switch is also checked and unchecked by modeChangeListener, and each change reaches
		// the GL view through this listener.
		sensorSwitcher
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						glView.setSensorEnable(isChecked);
					}
				});

		progressBar = findViewById(R.id.progress_bar);
		playerController = findViewById(R.id.bowser_player_controller);
		operationButton = findViewById(R.id.bowser_operation_btn);
		upsideDownSwitcher = findViewById(R.id.bowser_upside_down_switcher);
		upsideDownSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current state comes from isMirrored, and the button level is set to match the
				// new state.
				boolean upsideDown = glView.isMirrored();
				// 切换状态并更新按钮
				glView.setMirrored(!upsideDown);
				upsideDownSwitcher.setImageLevel(upsideDown ? 0 : 1);
			}
		});
	}

}
