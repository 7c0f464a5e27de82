/*
 * Drives the app's home screen under Robolectric on a fixed set of files. startWithFiles resets
 * the app's singletons and writes one photo, one stitched photo and one video with staggered
 * modification times. It also registers the video's metadata with the shadow retriever and starts
 * the launcher through Launcher.start. Each test then works the grid through cell, which idles the
 * main looper before reading a laid-out row, and through the dialog helpers. Tests that wait on
 * loads or deletions call Launcher.run. StartTest reuses the static helpers photo and follow.
 */
package com.talrenor.wificamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.media.cache.ThumbnailCache;

import com.talrenor.camarama.R;
import com.talrenor.medialibrary.LocalMediaBrowser;
import com.talrenor.medialibrary.MediaRepositoryImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * GregorianCalendar counts months from 0. The hour is noon in the default time zone, so files
     * set one and two seconds earlier still fall on the same calendar day and share one date
     * header.
     */
    static final long NOON = new GregorianCalendar(2024, 0, 5, 12, 0).getTimeInMillis();

    /**
     * The activity that setUp started for the current test.
     */
    MainActivity home;
    /**
     * The selection counter, which the selection tests read as "selected/total".
     */
    TextView count;

    /** A 2:1 photo of the given width, as JPEG from the JVM's own encoder. */
    public static File photo(String dir, String name, int width) throws Exception {
        // Height is width / 2 by integer division, so 400 gives 400x200 and 800 gives 800x400. The
        // buffer is never drawn on, so the JPEG is all black.
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Starts the app on a.jpg, the converted b.jpg and a 61.5 s v.mp4, newest first, of one day. */
    public static MainActivity startWithFiles() throws Exception {
        // a new process: the app's singletons start empty, on this test's folders
        ReflectionHelpers.setStaticField(MediaRepositoryImpl.class, "instance", null);
        // Cleared for the same reason as the repository: a static instance would outlive the
        // previous test and keep its state.
        ReflectionHelpers.setStaticField(ThumbnailCache.class, "instance", null);
        // An empty map replaces FileProvider's static per-authority cache. The next share URI is
        // then built against this test's folders rather than paths cached by an earlier test.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        AppBase app = AppBase.getInstance();
        // The times make the order newest first a.jpg, b.jpg, v.mp4. That gives grid positions 0
        // to 3 as header, a.jpg, b.jpg, v.mp4, as the tests index them.
        photo(app.getPhotoDir(), "a.jpg", 400).setLastModified(NOON);
        photo(app.getStitchDir(), "b.jpg", 800).setLastModified(NOON - 1000);
        File video = new File(app.getVideoDir(), "v.mp4");
        // v.mp4 stays an empty file; only the shadow metadata below gives it a duration and a
        // size.
        video.createNewFile();
        video.setLastModified(NOON - 2000);
        // what the device's retriever reads from the file
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "61500");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "400");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "200");
        // The frame is registered at 30,750,000 microseconds, half of the 61,500 ms duration. The
        // 61.5 s duration shows as "00:01:01" because the half second is dropped.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 30750000L, Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        MainActivity home = (MainActivity) Launcher.start();
        // the permission dialog has been answered
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /** The grid's cell at the position, once the grid has laid out its latest change. */
    public static View cell(Activity home, int position) {
        // Idling first runs posted adapter updates and layout. Without it,
        // findViewHolderForAdapterPosition can return null for a row not yet bound, and the next
        // line would throw a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = home.findViewById(R.id.media_recyclerview);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the view showing the given text. */
    public static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, and
        // the first match in tree order is clicked. No match makes get(0) throw
        // IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    public static String dialogText() {
        // Reads the message view of the most recent dialog; this throws if there is no dialog or
        // it has no message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the confirm button of the latest two-button dialog. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** Follows the started intent into the viewer. */
    public static LocalMediaBrowser follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The test fails here if the last started activity is not the viewer. Otherwise the viewer
        // is built with setup, which runs create, start and resume.
        assertEquals(LocalMediaBrowser.class.getName(), intent.getComponent().getClassName());
        LocalMediaBrowser viewer = Robolectric.buildActivity(LocalMediaBrowser.class, intent).setup().get();
        shown(viewer);
        return viewer;
    }

    /** Waits until the viewer has opened its item (its spinner is gone). */
    public static void shown(Activity viewer) throws Exception {
        // A first 50 ms pass lets the viewer begin loading. Then up to 500 further 10 ms passes
        // (about 5 s) run until the spinner leaves VISIBLE. On timeout it returns quietly and the
        // caller's assertions decide.
        Launcher.run(50);
        for (int i = 0; i < 500 && viewer.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) {
            Launcher.run(10);
        }
    }

    @Before
    public void setUp() throws Exception {
        home = startWithFiles();
        count = home.findViewById(R.id.local_choose_count);
    }

    @Test
    public void gridShowsTheFoldersUnderTheirDateWithThumbnailsAndVideoLength() {
        RecyclerView grid = home.findViewById(R.id.media_recyclerview);
        // Four items: the single date header and the three files.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("2024-01-05", ((TextView) cell(home, 0).findViewById(R.id.category_date_title)).getText().toString());
        String a = AppBase.getInstance().getPhotoDir() + "a.jpg";
        // assertSame checks that the cell shows the very Bitmap object cached for a.jpg's path,
        // not a second decode.
        Bitmap thumb = ThumbnailCache.getInstance().get(a, false);
        assertSame(thumb, ((BitmapDrawable) ((ImageView) cell(home, 1).findViewById(R.id.cell_thumb)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, cell(home, 2).findViewById(R.id.cell_stitched).getVisibility());
        assertEquals("00:01:01", ((TextView) cell(home, 3).findViewById(R.id.cell_size)).getText().toString());
        // After the memory cache is cleared, get with true still returns a bitmap for the same
        // path.
        ThumbnailCache.getInstance().clearMemory();
        assertNotNull(ThumbnailCache.getInstance().get(a, true));
        assertEquals(View.GONE, home.findViewById(R.id.no_file_tip).getVisibility());
    }

    @Test
    public void longPressSelectsTapsToggleAndTheBatchButtonSelectsAllAndNone() throws Exception {
        cell(home, 1).performLongClick();
        // The long press enters selection mode and selects the pressed cell. The total is 3
        // because it counts the three files, not the header.
        assertEquals("1/3", count.getText().toString());
        assertEquals(View.VISIBLE, cell(home, 2).findViewById(R.id.cell_checkbox).getVisibility());
        cell(home, 2).performClick();
        cell(home, 3).performClick();
        ImageView batch = home.findViewById(R.id.local_do_batch_btn);
        assertEquals("3/3", count.getText().toString());
        // With every file selected, the batch button's drawable is at level 1.
        assertEquals(1, batch.getDrawable().getLevel());
        cell(home, 1).performClick();
        assertEquals("2/3", count.getText().toString());
        // From two of three selected, one press selects all, and a second press clears all.
        batch.performClick();
        assertEquals("3/3", count.getText().toString());
        batch.performClick();
        assertEquals("0/3", count.getText().toString());
        assertTrue(MediaRepositoryImpl.getInstance().getSelected().isEmpty());

        // Tapping the counter leaves selection mode. A new long press then shows that back does
        // the same, and also empties the repository's selection and hides the toolbar.
        count.performClick();
        assertFalse(home.selectionMode);
        cell(home, 2).performLongClick();
        home.onBackPressed();
        assertFalse(home.selectionMode);
        assertTrue(MediaRepositoryImpl.getInstance().getSelected().isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.local_tool_bar).getVisibility());
    }

    @Test
    public void deleteAsksForFilesThenConfirmsHowManyAndLeavesAnEmptyGrid() throws Exception {
        cell(home, 1).performLongClick();
        // The second tap toggles the only selection off, so delete runs with nothing selected and
        // only asks for files.
        cell(home, 1).performClick();
        home.findViewById(R.id.local_delete_btn).performClick();
        assertEquals(home.getString(R.string.please_choose_files), dialogText());

        home.findViewById(R.id.local_do_batch_btn).performClick();
        home.findViewById(R.id.local_delete_btn).performClick();
        assertEquals("Delete 3 selected file(s)?", dialogText());
        confirm();
        // A second of looper time lets the deletion reach the grid. With no files left, even the
        // header row is gone.
        Launcher.run(1000);
        assertFalse(home.selectionMode);
        assertFalse(new File(AppBase.getInstance().getPhotoDir(), "a.jpg").exists());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.media_recyclerview)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_file_tip).getVisibility());
    }

    @Test
    public void galleryPickOpensThePhotoByItsNameToShareAndDelete() throws Exception {
        // the app's own folders are empty
        for (String dir : new String[] {AppBase.getInstance().getPhotoDir(), AppBase.getInstance().getStitchDir(), AppBase.getInstance().getVideoDir()})
            for (File file : new File(dir).listFiles()) file.delete();
        // The emptied folders are reloaded before the pick, and 500 ms lets that load finish.
        MediaRepositoryImpl.getInstance().load();
        Launcher.run(500);
        tap(home, home.getString(R.string.gallery));
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // the gallery's row for a photo the phone took; the file is where the row says
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "pick.jpg");
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri uri = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // The row's DATA column gives the path where the test writes the JPEG, after creating its
        // parent folders, so opening the URI finds a real file.
        Cursor cursor = home.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        File picked = new File(cursor.getString(0));
        cursor.close();
        picked.getParentFile().mkdirs();
        photo(picked.getParent(), picked.getName(), 400);
        // a row deleted since opens nothing
        shadowOf(home).clearNextStartedActivities();
        // Inserting the same values again gives a second URI. Deleting it leaves a URI with no
        // row, and a result carrying it must start nothing.
        Uri gone = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        home.getContentResolver().delete(gone, null, null);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gone));
        assertNull(shadowOf(home).getNextStartedActivity());

        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        LocalMediaBrowser viewer = follow(home);
        // paging has nothing to turn to: the picked photo stays
        tap(viewer, viewer.getString(R.string.next));
        tap(viewer, viewer.getString(R.string.previous));
        assertEquals(picked.getName(), ((TextView) viewer.findViewById(R.id.bowser_number_label)).getText().toString());
        viewer.findViewById(R.id.bowser_operation_btn).performClick();
        // The share is wrapped in a chooser intent. The stream it carries is a FileProvider
        // content URI under the app's authority.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("com.talrenor.camarama.fileProvider", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getAuthority());

        tap(viewer, viewer.getString(R.string.delete));
        confirm();
        // After confirm, 500 ms lets the delete run; the viewer is then expected to be finishing.
        Launcher.run(500);
        assertFalse(picked.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aDeniedStorageRequestIsNotAskedAgainOnEachResume() {
        // A fresh MainActivity is built with storage permission denied, separate from the one
        // setUp started.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // the user taps "Deny": the system's dialog closes and the screen resumes
        controller.pause();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        controller.resume();
        // assertSame shows that resuming after a denial raised no new request: the last request is
        // still the same object.
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void aLoadEndingDuringSelectionKeepsTheListBeingSelected() throws Exception {
        cell(home, 1).performLongClick();
        // new.jpg is older than all three files, so newest-first order puts it last.
        photo(AppBase.getInstance().getPhotoDir(), "new.jpg", 400).setLastModified(NOON - 3000);
        MediaRepositoryImpl.getInstance().load();
        Launcher.run(500);
        // While selecting, the load leaves the count at 4 and keeps the one selection. After
        // leaving selection mode, a load with no file added in between raises the count to 5.
        assertEquals(4, MediaRepositoryImpl.getInstance().getCount());
        assertEquals(1, MediaRepositoryImpl.getInstance().getSelected().size());

        count.performClick();
        MediaRepositoryImpl.getInstance().load();
        Launcher.run(500);
        assertEquals(5, MediaRepositoryImpl.getInstance().getCount());
    }
}
