/*
 * Drives the camera files page and its related screens, under Robolectric, against a temporary
 * card. open lays out a photo and a newer video, starts the app, connects the camera and builds
 * the page. follow moves to each started activity, pausing the previous one. Both keep the current
 * ActivityController in the static shown, so open must come before follow. tap, find, text,
 * message and until search views by text, read labels and dialogs, and run the app. The tests
 * cover the grid, selection, batch download, deletion, gallery picks, and disconnects on three
 * screens.
 */
package com.talrenor.medialibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.camera.control.CameraManager;
import app.media.cache.ThumbnailCache;
import app.sdk.wificam.api.SimulatedCamera;

import com.talrenor.camarama.R;
import com.talrenor.model.CameraProbeTask;
import com.talrenor.wificamera.AppBase;
import com.talrenor.wificamera.Launcher;
import com.talrenor.wificamera.MainActivity;
import com.talrenor.wificamera.RemoteVideoPlayerTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaSetLibraryTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    /**
     * A 64x32 photo and a newer video on the camera's card, of 2024-03-05; the app's start, the
     * camera connected as its probe does, and the files page opened with the preview's intent.
     */
    public static MediaSetLibrary open(File card, int videoBytes) throws Exception {
        System.setProperty("camera.storage", card.getPath());
        long time = new SimpleDateFormat("yyyyMMddHHmmss").parse("20240305120000").getTime();
        // A 64x32 JPEG, so the viewer's bitmap is 64 pixels wide.
        File photo = new File(card, "IMG_1.JPG");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        photo.setLastModified(time);
        // The video's content is never written; setLength alone gives it the requested size, such
        // as 3 << 20 = 3,145,728 bytes.
        try (RandomAccessFile video = new RandomAccessFile(new File(card, "VID_1.MP4"), "rw")) {
            video.setLength(videoBytes);
        }
        // One minute newer than the photo, so the video is listed first under the day's header.
        new File(card, "VID_1.MP4").setLastModified(time + 60000);
        Launcher.start();
        // ends an earlier test's session, so that no listener of an older screen hears the camera
        if (CameraManager.getInstance().isConnected()) CameraManager.getInstance().disconnect();
        // The probe initializes the camera only when its result is 1; the 500 ms run below lets it
        // complete.
        new CameraProbeTask(result -> {
            if (result == 1) CameraManager.getInstance().initialize();
        }).execute(0);
        Launcher.run(500);
        // the camera's list is kept for the app's life: no selection of an earlier test stays
        MediaRepository.getInstance().getSelected().clear();
        // The stored controller is what follow pauses and what disconnects destroys.
        shown = Robolectric.buildActivity(MediaSetLibrary.class,
                new Intent(RuntimeEnvironment.getApplication(), MediaSetLibrary.class)).setup();
        Launcher.run(1000);
        return (MediaSetLibrary) shown.get();
    }

    /**
     * Holds the controller of the screen set up last by open or follow. follow throws a
     * NullPointerException if called before open.
     */
    private static ActivityController<? extends Activity> shown;

    /** Follows the screen into the activity it started; the host pauses the screen left behind. */
    public static <T extends Activity> T follow(Activity screen, Class<T> next) throws Exception {
        shown.pause();
        // The next screen is built from the intent the current screen started. This consumes that
        // intent, so it can't be read again afterwards.
        shown = Robolectric.buildActivity(next, shadowOf(screen).getNextStartedActivity()).setup();
        Launcher.run(1000);
        return next.cast(shown.get());
    }

    /** The screen's grid, laid out as its window would be. */
    static RecyclerView grid(Activity screen) throws Exception {
        // A RecyclerView creates its child views only during layout, so the grid is measured and
        // laid out at 720x1280 first. getChildAt then finds cells: header at 0, video at 1, photo
        // at 2.
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.media_recyclerview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        Launcher.run(300);
        return grid;
    }

    /** Taps the shown view with the text, on the screen or, when null, in the latest dialog. */
    public static void tap(Activity screen, String text) throws Exception {
        View root = screen != null ? screen.getWindow().getDecorView() : ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // If no visible view has the text, find returns null and performClick throws, failing the
        // test at the tap.
        find(root, text).performClick();
        Launcher.run(100);
    }

    /**
     * Searches depth first, returning the first view in visit order whose text is exactly equal. A
     * view that is not VISIBLE returns null, which hides any match inside it, and a matching view
     * is skipped if it is hidden itself.
     */
    private static View find(View view, String text) {
        View found = view instanceof TextView && ((TextView) view).getText().toString().equals(text) ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = found != null ? found : find(((ViewGroup) view).getChildAt(i), text);
        return view.getVisibility() == View.VISIBLE ? found : null;
    }

    /** Runs the app until the condition holds, for at most 10 s. */
    public static void until(BooleanSupplier condition) throws Exception {
        // At most 100 rounds of 100 ms. On timeout it returns quietly, leaving the next assertion
        // to fail.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Launcher.run(100);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The latest dialog's message. */
    public static String message() {
        // Reads the standard message view of the latest dialog, the text shown in an alert's body.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void listsTheCameraFilesAndSelectsSwitchesAndOpensThem() throws Exception {
        MediaSetLibrary library = open(card.getRoot(), 3 << 20);
        View window = library.getWindow().getDecorView();
        RecyclerView grid = grid(library);
        assertEquals("2024-03-05", text(grid.getChildAt(0), R.id.category_date_title));
        // 3 << 20 bytes is shown in the cell as 3M.
        assertEquals("3M", text(grid.getChildAt(1), R.id.cell_size));
        ImageView thumb = (ImageView) grid.getChildAt(2).findViewById(R.id.cell_thumb);
        assertSame(ThumbnailCache.getInstance().getThumb("IMG_1.JPG"), ((BitmapDrawable) thumb.getDrawable()).getBitmap());

        tap(library, "Phone files");
        // The phone set is empty in this test, so its no-files tip shows.
        assertEquals(View.VISIBLE, library.findViewById(R.id.no_file_tip).getVisibility());
        tap(library, "Camera files");
        grid = grid(library);
        assertEquals(3, grid.getAdapter().getItemCount());

        grid.getChildAt(2).performClick();
        assertEquals(MediaBrowser.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        assertEquals("IMG_1.JPG", MediaRepository.getInstance().getCurrent().getFileName());

        // A long click on the video starts selection with it chosen: one of two files.
        grid.getChildAt(1).performLongClick();
        assertEquals("1/2", text(window, R.id.media_set_choose_count));
        assertEquals(View.VISIBLE, library.findViewById(R.id.media_set_bottom_bar).getVisibility());
        // The batch button selects all on the first click and clears the selection on the second,
        // as the 2/2 and 0/2 counts show.
        library.findViewById(R.id.media_set_do_batch_btn).performClick();
        assertEquals("2/2", text(window, R.id.media_set_choose_count));
        library.findViewById(R.id.media_set_do_batch_btn).performClick();
        assertEquals("0/2", text(window, R.id.media_set_choose_count));
        tap(library, "Cancel");
        assertEquals(View.GONE, library.findViewById(R.id.media_set_bottom_bar).getVisibility());

        tap(library, "Back");
        assertTrue(library.isFinishing());
    }

    @Test
    public void downloadsTheSelectedFilesIntoThePhoneSet() throws Exception {
        MediaSetLibrary library = open(card.getRoot(), 8 << 20);
        grid(library).getChildAt(1).performLongClick();
        library.findViewById(R.id.media_set_do_batch_btn).performClick();
        library.findViewById(R.id.media_set_operation_btn).performClick();
        // The batch button has selected both files, so the prompt counts 2.
        assertEquals("Download 2 selected file(s) to the phone?", message());
        tap(null, "OK");

        Dialog dialog = ShadowDialog.getLatestDialog();
        View progress = dialog.getWindow().getDecorView();
        // After 700 ms, the 8,388,608-byte video is still being copied, so the dialog shows the
        // first of two files with some progress.
        Launcher.run(700);
        assertEquals("Downloading…", text(progress, R.id.progress_dialog_title));
        assertEquals("1/2", text(progress, R.id.progress_dialog_percent));
        assertTrue(((ProgressBar) progress.findViewById(R.id.progress_dialog_progress)).getProgress() > 0);
        // Waits up to 10 s for the progress dialog to close, after which the latest dialog is the
        // summary.
        until(() -> !dialog.isShowing());
        assertEquals("Total: 2\nSucceeded: 2\nFailed: 0\n", message());
        assertEquals(8 << 20, new File(AppBase.getInstance().getVideoDir(), "VID_1.MP4").length());
        assertTrue(new File(AppBase.getInstance().getPhotoDir(), "IMG_1.JPG").exists());

        tap(null, "OK");
        tap(library, "Phone files");
        // The phone set now lists a date header and the two downloaded files.
        assertEquals(3, grid(library).getAdapter().getItemCount());
    }

    @Test
    public void deletesTheSelectedFilesFromTheCamera() throws Exception {
        MediaSetLibrary library = open(card.getRoot(), 1 << 20);
        // Position 2 is the photo; deleting it leaves the header and the video.
        grid(library).getChildAt(2).performLongClick();
        tap(library, "Delete");
        assertEquals("Delete 1 selected file(s)?", message());
        tap(null, "OK");
        Launcher.run(1000);

        assertFalse(new File(card.getRoot(), "IMG_1.JPG").exists());
        assertEquals(View.GONE, library.findViewById(R.id.media_set_bottom_bar).getVisibility());
        assertEquals(2, grid(library).getAdapter().getItemCount());

        // a file the camera can't delete (gone since listed) is reported: the page keeps its
        // selection and list
        grid(library).getChildAt(1).performLongClick();
        // Removing the file from the card after it was selected makes the camera's delete fail.
        new File(card.getRoot(), "VID_1.MP4").delete();
        tap(library, "Delete");
        tap(null, "OK");
        Launcher.run(1000);
        assertEquals(View.VISIBLE, library.findViewById(R.id.media_set_bottom_bar).getVisibility());
        assertEquals(2, grid(library).getAdapter().getItemCount());
    }

    @Test
    public void theGalleryPicksAPhotoToOpenAndSkipsAGoneOne() throws Exception {
        MediaSetLibrary library = open(card.getRoot(), 1 << 20);
        tap(library, library.getString(R.string.gallery));
        ShadowActivity.IntentForResult pick = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The pick is also queued as a plainly started activity. Clearing it lets the assertNull
        // below see only what the result handler starts.
        shadowOf(library).clearNextStartedActivities();
        // the gallery's rows of a photo deleted since and of a photo
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "pick.jpg");
        Uri gone = library.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Inserting and then deleting the row leaves gone as a URI with no photo behind it.
        library.getContentResolver().delete(gone, null, null);
        Uri photo = library.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(library).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gone));
        assertNull(shadowOf(library).getNextStartedActivity());
        shadowOf(library).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(LocalMediaBrowser.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        // The picked photo becomes the phone repository's current item, which the local viewer
        // opens.
        assertEquals(com.talrenor.model.MediaType.LOCAL_PHOTO, MediaRepositoryImpl.getInstance().getCurrent().type);
    }

    @Test
    public void aDisconnectOnTheseScreensShowsItsDialogAndReturnsHome() throws Exception {
        // Each open or follow in these calls connects the camera again, after the previous
        // screen's disconnect.
        disconnects(open(card.getRoot(), 1 << 20));
        disconnects(MediaBrowserTest.browse(card.getRoot(), 1 << 20, 2));
        disconnects(RemoteVideoPlayerTest.play(card.getRoot(), 1 << 20));
    }

    private static void disconnects(Activity screen) throws Exception {
        // This simulated camera event, with these arguments, makes the shown screen report a
        // disconnect in a dialog.
        SimulatedCamera.fire(74, 0, 0);
        Launcher.run(300);
        assertEquals("The camera was disconnected.", message());
        tap(null, "OK");
        Launcher.run(300);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // assertEquals on the whole flags value requires FLAG_ACTIVITY_CLEAR_TOP to be the only
        // flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(screen.isFinishing());
        assertFalse(CameraManager.getInstance().isConnected());
        // the host ends the finished screen
        shown.pause().stop().destroy();
    }
}
