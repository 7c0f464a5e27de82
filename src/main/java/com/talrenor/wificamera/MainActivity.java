/*
 * Home screen that lists local media in a MediaGridFragment and offers a selection mode for batch
 * deletion, plus entry points to the camera, settings and the system picker. A long press enters
 * selection mode. Taps there toggle items and keep the chosen/total label and select-all icon in
 * step; outside it, a tap opens the item in LocalMediaBrowser through MediaRepositoryImpl's
 * current record. The fragment receives its list in onResume only when storage write access is
 * held. Deleting runs a MediaDeleteTask on the selection and reloads the list afterwards.
 */
package com.talrenor.wificamera;

import androidx.fragment.app.FragmentTransaction;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.settings.MediaDeleteTask;
import app.media.cache.MediaUtils;
import app.media.cache.ThumbnailCache;
import app.media.cache.ThumbnailLoader;

import com.talrenor.camarama.R;
import com.talrenor.medialibrary.CellActionListener;
import com.talrenor.medialibrary.LoadCallback;
import com.talrenor.medialibrary.LocalMediaBrowser;
import com.talrenor.medialibrary.LocalMediaItem;
import com.talrenor.medialibrary.MediaGridFragment;
import com.talrenor.medialibrary.MediaRepositoryImpl;
import com.talrenor.model.MediaItem;
import com.talrenor.model.MediaType;

import java.io.File;

public class MainActivity extends BaseActivity implements View.OnClickListener, CellActionListener {

    private MediaGridFragment localListFragment;
    private View toolBar;
    private View topBar;
    private View topLayout;
    private TextView chooseCountView;
    private ImageView batchButton;
    /**
     * Exposed to the grid through isSelectMode and changed only through setSelectionMode, which
     * also updates bars and selection.
     */
    public boolean selectionMode;
    /**
     * When true while in selection mode, the next onResume leaves selection mode and clears this
     * flag.
     */
    private boolean pendingReset;
    // The storage request is made once: its dialog pauses and resumes this activity.
    private boolean permissionRequested;

    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult checks; only the first result decides.
     */
    private static String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private void toggleSelectAll() {
        // The selectable total is getCount minus getTotal; e.g. 12 and 2 give 10, shown as 10/10
        // or 0/10.
        int total = localListFragment.getMediaList().getCount() - localListFragment.getMediaList().getTotal();
        // The icon level holds the select-all state: level 0 selects every item, level 1 clears
        // the selection.
        if (batchButton.getDrawable().getLevel() == 0) {
            batchButton.setImageLevel(1);
            localListFragment.getMediaList().selectAll(true);
            chooseCountView.setText(String.format("%d/%d", total, total));
        } else {
            batchButton.setImageLevel(0);
            localListFragment.getMediaList().selectAll(false);
            chooseCountView.setText(String.format("0/%d", total));
        }
        // Redraws the grid so the cells show the new selection.
        localListFragment.refresh();
    }

    private void confirmDelete() {
        // Only a confirmed answer starts the task, which works on the selection list as it is at
        // that moment.
        BaseActivity.ConfirmCallback callback = new ConfirmCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    MediaDeleteTask task = new MediaDeleteTask(MainActivity.this,
                            localListFragment.getMediaList().getSelected());
                    task.setListener(new LoadCallback() {
                        @Override
                        public void onCancelled() {
                            // Cancelling leaves selection mode, clears selection, icon and label
                            // (0 of the selectable count), and reloads the list.
                            setSelectionMode(false);
                            localListFragment.getMediaList().selectAll(false);
                            batchButton.setImageLevel(0);
                            chooseCountView.setText(String.format("0/%d",
                                    localListFragment.getMediaList().getCount()
                                            - localListFragment.getMediaList().getTotal()));
                            localListFragment.getMediaList().load();
                        }

                        @Override
                        public void onFinished(int result) {
                            // Result 1 leaves selection mode and reloads the list, so the grid
                            // reflects the deletions.
                            if (result == 1) {
                                setSelectionMode(false);
                                localListFragment.getMediaList().load();
                            }
                        }
                    });
                    task.execute();
                }
            }
        };

        // The dialog message is formatted with the number of selected items.
        showCancelableDialog(getString(R.string.delete_tips),
                getString(R.string.confirm_delete_format_str,
                        localListFragment.getMediaList().getSelected().size()), callback);
    }

    private void initViews() {
        toolBar = findViewById(R.id.local_tool_bar);
        topBar = findViewById(R.id.local_top_bar);
        topLayout = findViewById(R.id.local_top_layout);

        findViewById(R.id.local_delete_btn).setOnClickListener(this);
        chooseCountView = findViewById(R.id.local_choose_count);
        chooseCountView.setOnClickListener(this);
        batchButton = findViewById(R.id.local_do_batch_btn);
        batchButton.setOnClickListener(this);

        // The grid fragment is created here but receives its list only later, in onResume or on
        // permission grant.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        localListFragment = new MediaGridFragment();
        ft.replace(R.id.local_view_container, localListFragment);
        ft.commit();
    }

    /**
     * Shows a notice as a side effect when nothing is selected, so callers only need to test the
     * result.
     */
    private boolean isSelectionEmpty() {
        boolean empty = localListFragment.getMediaList().getSelected().isEmpty();
        if (empty) {
            showConfirmDialog("", getString(R.string.please_choose_files), null, true);
        }
        return empty;
    }

    private void setToolbarVisibility(int visibility) {
        // VISIBLE fades the selection bars in and hides the normal top layout. Any other value
        // fades the toolbar out and shows the top layout again. Both bars always get the given
        // visibility.
        if (visibility == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            topBar.setAnimation(animation);
            topLayout.setVisibility(View.INVISIBLE);
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            toolBar.setAnimation(animation);
            topLayout.setVisibility(View.VISIBLE);
        }

        toolBar.setVisibility(visibility);
        topBar.setVisibility(visibility);
    }

    private void openMediaBrowser(int type, String file) {
        LocalMediaItem record = null;
        // 1 means video and 2 means photo. onActivityResult only calls this with one of these two
        // values.
        if (type == 1) {
            record = new LocalMediaItem(MediaType.LOCAL_VIDEO, new File(file), true);
        }
        if (type == 2) {
            record = new LocalMediaItem(MediaType.LOCAL_PHOTO, new File(file), true);
        }
        Intent intent = new Intent(this, LocalMediaBrowser.class);
        // The browser reads the item from the repository's current record, so it is set before the
        // activity starts.
        MediaRepositoryImpl.getInstance().setCurrent(record);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_in, android.R.anim.fade_out);
    }

    public void setSelectionMode(boolean selection) {
        // Entering resets the select-all icon to 0, and leaving clears the whole selection. The
        // flag is set before refresh so the grid redraws in the new mode.
        if (selection) {
            setToolbarVisibility(View.VISIBLE);
            batchButton.setImageLevel(0);
        } else {
            setToolbarVisibility(View.GONE);
            localListFragment.getMediaList().selectAll(false);
        }
        selectionMode = selection;
        localListFragment.refresh();
    }

    @Override
    public boolean isSelectMode() {
        return selectionMode;
    }

    @Override
    public void onLongClick(MediaItem record) {
        // A long press enters selection mode first and then counts as a tap, so the pressed item
        // becomes the first one selected.
        if (!selectionMode) {
            setSelectionMode(true);
        }
        onItemClick(record);
    }

    @Override
    public void onItemClick(MediaItem record) {
        if (!selectionMode) {
            String filepath = record.getPath();
            // The path is checked on disk before opening. A missing file gives a toast and nothing
            // opens.
            if (!(new File(filepath)).exists()) {
                MediaUtils.showToast(this, "File was removed!");
                return;
            }
            Intent intent = new Intent(this, LocalMediaBrowser.class);
            MediaRepositoryImpl.getInstance().setCurrent(record);
            startActivity(intent);
            overridePendingTransition(R.anim.zoom_in, android.R.anim.fade_out);
        } else {
            // toggleSelection returns the new selected count. The icon switches to level 1 once
            // the count reaches the selectable total, e.g. 10 of 10, so the next tap on it clears
            // all.
            int count = this.localListFragment.getMediaList().toggleSelection(record);
            int total = localListFragment.getMediaList().getCount() - localListFragment.getMediaList().getTotal();
            chooseCountView.setText(String.format("%d/%d", count, total));
            batchButton.setImageLevel(count >= total ? 1 : 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the picker started by openGalleryAction.
        if (resultCode == RESULT_OK && requestCode == 0) {
            Uri uri = data.getData();
            String[] keys = {
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.MIME_TYPE};
            // The picked URI is queried for its file path (DATA) and MIME type.
            Cursor cursor = getContentResolver().query(uri, keys,
                    null, null, null);
            // A null cursor shows an error toast and opens nothing.
            if (cursor == null) {
                MediaUtils.showToast(getBaseContext(), "获取文件失败");
                return;
            }
            // An empty result or a missing column gives no path or no type.
            boolean found = cursor.moveToFirst();
            int pidx = cursor.getColumnIndex(keys[0]);
            int tidx = cursor.getColumnIndex(keys[1]);
            String filepath = found && pidx >= 0 ? cursor.getString(pidx) : null;
            String mime = found && tidx >= 0 ? cursor.getString(tidx) : null;
            cursor.close();

            int type = 0;
            // The MIME prefix picks the type. Anything other than image or video, or no MIME type,
            // gives 0, which is not opened: the browser needs a record.
            if (mime != null && mime.startsWith("image")) {
                type = 2;
            } else if (mime != null && mime.startsWith("video")) {
                type = 1;
            }
            if (filepath != null && type != 0) {
                openMediaBrowser(type, filepath);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode, Back only leaves that mode. Otherwise the activity finishes and
        // System.exit ends the process.
        if (selectionMode) {
            setSelectionMode(false);
        } else {
            super.onBackPressed();
            System.exit(0);
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the count label leaves selection mode. Delete asks for confirmation only when
        // something is selected.
        switch (v.getId()) {
            case R.id.local_choose_count:
                setSelectionMode(false);
                break;
            case R.id.local_do_batch_btn:
                toggleSelectAll();
                break;
            case R.id.local_delete_btn:
                if (!isSelectionEmpty()) {
                    confirmDelete();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The thumbnail cache is initialised before initViews creates the grid fragment.
        ThumbnailCache.getInstance().init(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onDeviceAction(View v) {
        // Opens the camera screen with a slide-up transition.
        startActivity(new Intent(this, CameraMainActivity.class));
        overridePendingTransition(R.anim.bottom_show, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 1 from onResume is handled. On grant, the app folders are created, the list
        // is attached and thumbnail loading resumes. On denial the grid is left without a list.
        if (requestCode == 1) {
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppBase.getInstance().createDirs();
                localListFragment.setMediaList(MediaRepositoryImpl.getInstance());
                ThumbnailLoader.getInstance().resume();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending reset is handled before the permission check, so the grid refreshes in normal
        // mode.
        if (selectionMode && pendingReset) {
            setSelectionMode(false);
            pendingReset = false;
        }

        // Below API 23, permissions are granted at install, so the list loads straight away. On
        // API 23 and above, the list loads only after write access is granted, here or in
        // onRequestPermissionsResult; a denied request is not asked again on each resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!permissionRequested) {
                    permissionRequested = true;
                    requestPermissions(storagePermissions, 1);
                }
            } else {
                localListFragment.setMediaList(MediaRepositoryImpl.getInstance());
                ThumbnailLoader.getInstance().resume();
            }
        } else {
            localListFragment.setMediaList(MediaRepositoryImpl.getInstance());
            ThumbnailLoader.getInstance().resume();
        }
    }

    public void onSettingAction(View v) {
        startActivity(new Intent(this, AppSettingActivity.class));
        overridePendingTransition(R.anim.right_in, android.R.anim.fade_out);
    }

    public void openGalleryAction(View v) {
        // ACTION_PICK on the images URI, with EXTRA_MIME_TYPES asking for images and videos. The
        // result returns to onActivityResult with request code 0.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
        startActivityForResult(galleryIntent, 0);
    }
}
