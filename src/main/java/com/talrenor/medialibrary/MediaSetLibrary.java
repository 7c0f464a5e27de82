/*
 * Shows either the camera or the local media set in a grid fragment, chosen by a radio group. The
 * user can open an item, or long-click to enter edit mode, select items, and then download, share
 * or delete them. Each fragment is created once and bound to the MediaRepository or
 * MediaRepositoryImpl singleton; currentFragment points at the shown one, and every selection
 * operation goes through its media list. Downloads run through DownloadConfirmListener and
 * DownloadCallback, which reach back into this activity's package-private fields, while deletes
 * run through a MediaDeleteTask. A disconnect message from EventRelay cancels running tasks and
 * returns to MainActivity.
 */
package com.talrenor.medialibrary;

import androidx.fragment.app.FragmentTransaction;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.FileProvider;

import app.camera.control.CameraManager;
import app.camera.control.EventRelay;
import app.media.cache.MediaUtils;
import app.media.cache.ThumbnailCache;
import app.media.cache.ThumbnailLoader;
import app.device.settings.DownloadController;
import app.device.settings.MediaDeleteTask;

import com.talrenor.camarama.R;
import com.talrenor.model.MediaItem;
import com.talrenor.wificamera.BaseActivity;
import com.talrenor.wificamera.MainActivity;

import java.io.File;
import java.util.ArrayList;

public class MediaSetLibrary extends BaseActivity implements CellActionListener {
	/**
	 * Request code for the gallery pick in openGalleryAction, checked in onActivityResult.
	 */
	private static final int REQUEST_PATH = 0;

    private MediaGridFragment localFragment;
    private MediaGridFragment cameraFragment;
    MediaGridFragment currentFragment;

    /**
     * 0 for the camera set and 1 for the local set; the radio group sets it, and
     * setBottomBarVisibility reads it to hide the operation button for the local set.
     */
    private int mediaType;
    /**
     * Index last passed to switchMediaSet. setEditMode uses it as the operation button's image
     * level, and onOperationAction reads that level to choose between download (0) and share.
     */
    private int currentMode;
    /**
     * While true, item clicks toggle selection instead of opening the item.
     */
    private boolean editMode;

    private RadioGroup switcherGroup;
    private ImageSwitcher backgroundSwitcher;
    
    private View topLayout;
    private View topBar;
    private View bottomBar;
    ImageView batchButton;
    TextView chooseCountView;
    private ImageView operationButton;
    private TextView titleView;

    private DisconnectHandler handler;
    private EventRelay connectionClient;
    
    /**
     * Set while a download runs and cleared by DownloadCallback; the disconnect handler cancels it
     * if it is non-null.
     */
    DownloadController downloadTask;
    private MediaDeleteTask deleteTask;
    /**
     * Set when the share chooser starts, so that onResume can leave edit mode on return.
     */
    private boolean pendingShare;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.media_set_library);
        initViews();

        // Start on the camera media set.
        mediaType = 0;
        switchMediaSet(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ThumbnailLoader.getInstance().resume();
		// Add connection detector callback.
		handler = new DisconnectHandler();
		// A new handler and relay are made on each resume and unregistered in onPause, so the
		// disconnect listener is registered only between the two.
		connectionClient = new EventRelay(handler);
		connectionClient.registerDisconnectListener();

		// Leave edit mode after returning from sharing.
        if(editMode && pendingShare) {
            setEditMode(false);
            pendingShare = false;
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if(connectionClient != null) {
			connectionClient.unregisterDisconnectListener();
		}
	}
	
	@Override
	protected void onDestroy() {
		dismissAlertDialog();
		// Releases the shared thumbnail cache and drops both fragments before the activity goes
		// away.
		ThumbnailCache.getInstance().recycleAll();
		ThumbnailCache.getInstance().clearThumbs();
		localFragment = null;
		cameraFragment = null;
		System.gc();
		super.onDestroy();
	}
	
	// Initialize UI views.
	private void initViews() {
		topLayout = findViewById(R.id.media_set_top_layout);
		topBar = findViewById(R.id.media_set_top_bar);
		bottomBar = findViewById(R.id.media_set_bottom_bar);

		batchButton = findViewById(R.id.media_set_do_batch_btn);
        operationButton = findViewById(R.id.media_set_operation_btn);
		chooseCountView = findViewById(R.id.media_set_choose_count);

		titleView = findViewById(R.id.media_set_title);
		titleView.setText(getString(R.string.camera_media_title));

		switcherGroup = findViewById(R.id.media_set_switcher);
		switcherGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switch media set here.
                if (checkedId == R.id.media_set_local) {
                    mediaType = 1;
                    titleView.setText(getString(R.string.local_media_title));
                } else {
                    mediaType = 0;
                    titleView.setText(getString(R.string.camera_media_title));
                }
                switchMediaSet(mediaType);
			}
		});
		
		// Setup background switcher view.
		backgroundSwitcher = findViewById(R.id.media_set_top_bg);
		Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		backgroundSwitcher.setInAnimation(fadeIn);
		Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		backgroundSwitcher.setOutAnimation(fadeOut);
		backgroundSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			
			@Override
			public View makeView() {
				ImageView bgView = new ImageView(MediaSetLibrary.this);
	    		bgView.setScaleType(ImageView.ScaleType.FIT_XY);
	    		bgView.setLayoutParams(new ImageSwitcher.LayoutParams(
						ImageSwitcher.LayoutParams.MATCH_PARENT, ImageSwitcher.LayoutParams.MATCH_PARENT));
				return bgView;
			}
		});
	}
	
	// Handle disconnect event.
	private class DisconnectHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Only this message code is acted on; every other message is ignored.
			case 4104:
				// Capture is disabled at once, before the user answers the dialog.
				CameraManager.getInstance().captureEnabled = false;
				if (MediaSetLibrary.this == null) break;
				// Cancel pending download and delete tasks.
				if (downloadTask != null) {
					downloadTask.cancelTask();
				}
				if (deleteTask != null) {
					deleteTask.cancelTask();
				}
				
				// The callback ignores the confirmed flag, so either answer disconnects and
				// returns to MainActivity.
				showConfirmDialog(getString(R.string.tips), getString(R.string.camera_disconnect),
						new ConfirmCallback() {
					@Override
					public void onResult(boolean confirmed) {
						// Stopping services and disconnecting can block, so they run off the UI
						// thread and only the navigation is posted back.
						new Thread() {

							@Override
							public void run() {
								// connectionClient is nulled so that onPause skips unregistering
								// it a second time.
								connectionClient.unregisterDisconnectListener();
								connectionClient = null;
								CameraManager.getInstance().stopServices();
								CameraManager.getInstance().disconnect();
								
								// Run on ui thread.
				        		handler.post(new Runnable() {

									@Override
									public void run() {
										Intent intent = new Intent(MediaSetLibrary.this, MainActivity.class);
										// Return to the existing main activity, closing those above it.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
				        				overridePendingTransition(android.R.anim.fade_in, R.anim.bottom_gone);
									}
								});
							}
						}.start();
					}
				}, false);
				break;

			default:
				break;
			}
		}
	}
	
	// Check whether selcted item is empty.
	private boolean checkSelectionEmpty() {
		// Shows a prompt and returns true when nothing is selected; the operation and delete
		// actions return early in that case.
		if (currentFragment.getMediaList().getSelected().isEmpty()) {
			showConfirmDialog("", getString(R.string.please_choose_files), null, true);
			return true;
		}
		return false;
	}
	
	// Pop back to previous activity
	private void exitPage() {
		// Reached by back outside edit mode and by turnToPreview. After the base back handling
		// runs, it clears the current fragment's items and the shared thumbnails.
		super.onBackPressed();
		currentFragment.clearItems();
		ThumbnailCache.getInstance().clearThumbs();
		overridePendingTransition(android.R.anim.fade_in, R.anim.left_out);
	}
	
	// Update edit mode to show/hide bottom bar.
	final void setEditMode(boolean change) {
		// Entering edit mode shows the bars and resets the batch button to level 0 (next press
		// selects all). Leaving hides the bars and clears the selection through selectAll(false).
		if (change) {
			operationButton.setImageLevel(currentMode);
			setBottomBarVisibility(View.VISIBLE);
			batchButton.setImageLevel(0);
		} else {
			setBottomBarVisibility(View.GONE);
			currentFragment.getMediaList().selectAll(false);
		}
		// editMode is set before the fragment refresh, so a redraw that asks isSelectMode sees the
		// new value.
		editMode = change;
		currentFragment.refresh();
	}
	
	// Set visiblity of bottom bar, include top layout.
	private void setBottomBarVisibility(int visibility) {
		// Edit mode hides the top layout and shows the top and bottom bars; leaving does the
		// reverse, with the bottom_gone animation on the bottom bar.
		if (visibility == View.VISIBLE) {
			Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			topBar.setAnimation(fadeIn);
			topLayout.setVisibility(View.INVISIBLE);
		} else {
			Animation bottomGoneAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_gone);
			bottomBar.setAnimation(bottomGoneAnim);
			Animation fadeAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			topLayout.setAnimation(fadeAnim);
			topLayout.setVisibility(View.VISIBLE);
		}
		// The operation button shows only for the camera set; for the local set it stays hidden
		// even in edit mode.
		if (mediaType == 0) {
            operationButton.setVisibility(visibility);
        } else {
            operationButton.setVisibility(View.GONE);
        }
		bottomBar.setVisibility(visibility);
		topBar.setVisibility(visibility);
	}

	// Show download operation result.
	final void showDownloadResult(int count, int success) {
		// Example: count 5 and success 3 print 5 total, 3 succeeded and 2 failed.
		StringBuffer sb = new StringBuffer()
			.append(getString(R.string.total_num)).append(count).append("\n")
			.append(getString(R.string.success_num)).append(success).append("\n")
			.append(getString(R.string.failed_num)).append(count - success).append("\n");
		
		showConfirmDialog(getString(R.string.download_tips), sb.toString(), null, true);
	}
	
	// Open local media.
	private void openLocalMedia(int ftype, String fpath) {
		LocalMediaItem item = null;
		// onActivityResult calls this only with 1 (video) or 2 (photo).
		if (ftype == 1) {
			item = new LocalMediaItem(com.talrenor.model.MediaType.LOCAL_VIDEO, new File(fpath), true);
		} else if (ftype == 2) {
			item = new LocalMediaItem(com.talrenor.model.MediaType.LOCAL_PHOTO, new File(fpath), true);
		}
		
		Intent intent = new Intent(this, LocalMediaBrowser.class);
		// The item is handed over through the MediaRepositoryImpl singleton rather than through
		// the intent.
		MediaRepositoryImpl.getInstance().setCurrent(item);
		startActivity(intent);
        overridePendingTransition(R.anim.zoom_in, android.R.anim.fade_out);
	}
	
	@Override
	public boolean isSelectMode() {
		return editMode;
	}
	
	// Switch between the local and camera media pages.
	public void switchMediaSet(int index) {
		// Each fragment is created on first use and then kept, so switching back reuses it
		// together with its media list.
		currentMode = index;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		switch(index) {
		case 1:
			if (localFragment == null) {
				localFragment = new MediaGridFragment();
				localFragment.setMediaList(MediaRepositoryImpl.getInstance());
			}
			currentFragment = localFragment;
            transaction.replace(R.id.media_set_container, localFragment);
			break;
		case 0:
			if (cameraFragment == null) {
				cameraFragment = new MediaGridFragment();
				cameraFragment.setMediaList(MediaRepository.getInstance());
			}
			currentFragment = cameraFragment;
            transaction.replace(R.id.media_set_container, cameraFragment);
			break;
		}
        transaction.commit();
	}

	@Override
	public void onLongClick(MediaItem item) {
		// A long click enters edit mode if needed, then selects the item through the edit-mode
		// branch of onItemClick.
		if (!editMode) {
			setEditMode(true);
		}
		onItemClick(item);
	}
	
	@Override
	public void onItemClick(MediaItem item) {
		if (!editMode) {
			// Local items open in LocalMediaBrowser through MediaRepositoryImpl, and remote ones
			// in MediaBrowser through MediaRepository; each first sets that repository's current
			// item.
			boolean islocal = item.isLocal();
            Intent viewintent;
            if (islocal) {
                viewintent = new Intent(MediaSetLibrary.this, LocalMediaBrowser.class);
                MediaRepositoryImpl.getInstance().setCurrent(item);
            } else {
                viewintent = new Intent(MediaSetLibrary.this, MediaBrowser.class);
                MediaRepository.getInstance().setCurrent(item);
                viewintent.putExtra("isLocal", islocal);
            }
			
			MediaSetLibrary.this.startActivity(viewintent);
			MediaSetLibrary.this.overridePendingTransition(
					R.anim.zoom_in, android.R.anim.fade_out);
		} else {
			int count = currentFragment.getMediaList().toggleSelection(item);
			// The selectable total is the item count minus the repository total, which for the
			// camera list removes one header per group. Example: 12 items in 2 groups give 10, and
			// selecting the tenth sets the batch button to level 1.
			int totalCount = currentFragment.getMediaList().getCount() - currentFragment.getMediaList().getTotal();
			chooseCountView.setText(String.format("%d/%d", count, totalCount));
			batchButton.setImageLevel(count >= totalCount ? 1 : 0);
		}
	}
	
	// Method to handle user's click operation.
	// Open local media from gallery.
	public void openGalleryAction(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Asks the picker to offer videos as well as images.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
        startActivityForResult(intent, REQUEST_PATH);
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves edit mode; only a press outside edit mode exits the page.
		if (editMode) {
			setEditMode(false);
		} else {
			exitPage();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_PATH) {
				Uri selectedImage = data.getData();
				
		        String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
		 
		        Cursor cursor = getContentResolver().query(selectedImage,
		                filePathColumn, null, null, null);
		        if (cursor == null) {
		        	MediaUtils.showToast(getBaseContext(), "获取文件失败");
		        	return;
		        }
		        // Only the first row is read; a single pick yields one row. An empty result or a
		        // missing column gives no path or no type.
		        boolean found = cursor.moveToFirst();
		        
		        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		        int mimeIndex = cursor.getColumnIndex(filePathColumn[1]);
		 
		        String picturePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
		        String mime_type = found && mimeIndex >= 0 ? cursor.getString(mimeIndex) : null;
		        cursor.close();
		        
		        // ftype 2 marks an image, 1 a video, and 0 anything else, which is not opened.
		        int ftype = 0;
		        if(mime_type != null && mime_type.startsWith("image")) {
		        	ftype = 2;
		        } else if(mime_type != null && mime_type.startsWith("video")) {
		        	ftype = 1;
		        }
		        if(picturePath != null && ftype != 0) {
		        	openLocalMedia(ftype, picturePath);
		        }
			}
		}
	}
	
	// Batch do selection operation(select all/deselect all).
	public void onBatchOperation(View view) {
		int totalCount = currentFragment.getMediaList().getCount() - currentFragment.getMediaList().getTotal();
		// Level 0 means the next press selects all, and level 1 means it deselects all;
		// onItemClick and the cancel paths keep the level in step with the selection.
		if (batchButton.getDrawable().getLevel() == 0) {
			batchButton.setImageLevel(1);
			currentFragment.getMediaList().selectAll(true);
			chooseCountView.setText(String.format("%d/%d", totalCount, totalCount));
		} else {
			batchButton.setImageLevel(0);
			currentFragment.getMediaList().selectAll(false);
			chooseCountView.setText(String.format("0/%d", totalCount));
		}
		// selectAll already refreshes the repository's listener; this line also refreshes the
		// fragment directly.
		currentFragment.refresh();
	}
	
	// Cancel edit mode and hide bottom bar.
	public void onCancelEdit(View view) {
		setEditMode(false);
	}
	
	// Do share or download action 
	public void onOperationAction(View view) {
		if (checkSelectionEmpty()) return;
		
		// Level 0 (the camera set, from currentMode) confirms a download of the selected count;
		// any other level shares the selected files.
		if (operationButton.getDrawable().getLevel() == 0) {
			final int count = currentFragment.getMediaList().getSelected().size();
			showCancelableDialog("",
				String.format(getString(R.string.confirm_download_format_str), count),
				new DownloadConfirmListener(this, count)
			);
		} else {
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("*/*");
			ArrayList<Uri> files = new ArrayList<>();
			for(MediaItem item : currentFragment.getMediaList().getSelected()) {
				// Each selected item is cast to LocalMediaItem, and files that no longer exist are
				// left out of the stream list.
				LocalMediaItem litem = (LocalMediaItem) item;
				if(litem.file.exists()) {
					files.add(FileProvider.getUriForFile(getApplicationContext(), "com.talrenor.camarama.fileProvider",
							litem.file));
				}
			}
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
			pendingShare = true;
		}
	}
	
	// Do file delete operation
	public void onDeleteAction(View view) {
		if (checkSelectionEmpty()) return;
		
		// The count in the prompt is taken now; the task later receives the live selected list
		// itself.
		String confirmStr = String.format(getString(R.string.confirm_delete_format_str),
				currentFragment.getMediaList().getSelected().size());
		
		showCancelableDialog(getString(R.string.delete_tips), confirmStr,
				new ConfirmCallback() {

					@Override
					public void onResult(boolean confirmed) {
						if (confirmed) {
							deleteTask = new MediaDeleteTask(MediaSetLibrary.this,
									currentFragment.getMediaList().getSelected());
							deleteTask.setListener(new LoadCallback() {
								
								@Override
								public void onFinished(int result) { 
									// onFinished gets a status value; only 1 closes edit mode and
									// reloads the list, and the task reference is cleared in every
									// case.
									if (result == 1) {
										setEditMode(false);
										currentFragment.getMediaList().load();
									}
									deleteTask = null;
								}
								
								@Override
								public void onCancelled() {
									// A cancel leaves edit mode, resets the selection and counter,
									// and reloads the list.
									setEditMode(false);
									currentFragment.getMediaList().selectAll(false);
									batchButton.setImageLevel(0);
									// Update selection text.
							        chooseCountView.setText(String.format("0/%d", currentFragment.getMediaList().getCount() - currentFragment.getMediaList().getTotal()));
									deleteTask = null;
									currentFragment.getMediaList().load();
								}
							});
							deleteTask.startTask();
						}
					}
				});
	}
	
	// open media preview page.
	public void turnToPreview(View view) {
		// Going to preview is the same as leaving this page.
		exitPage();
	}
}
