/*
 * Drives the device settings page of CameraMainActivity under Robolectric. It opens the page from
 * the preview's settings button, reads its labels and picks values in each list dialog. It then
 * checks both the labels and the values the camera's settings provider reports. Setup opens and
 * connects the page and writes known values into the camera, so every test starts from the same
 * settings. The tap and choose helpers run the Launcher after each click so posted work finishes
 * before the asserts. Other tests cover the Wi-Fi password dialog, formatting the card, and how
 * leaving the page changes the preview.
 */
package app.device.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.camera.control.CameraManager;
import app.camera.control.CameraSettings;
import app.model.PreviewMode;

import com.talrenor.camarama.R;
import com.talrenor.wificamera.CameraMainActivity;
import com.talrenor.wificamera.CameraMainActivityTest;
import com.talrenor.wificamera.Launcher;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsFragmentTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private ActivityController<CameraMainActivity> page;
    private CameraMainActivity activity;
    private CameraSettings camera;

    /** Opens the camera page as the app does, which connects and shows the preview in photo mode, and sets the camera's settings to known values. */
    @Before
    public void connect() throws Exception {
        // Gives this test's camera an empty card folder of its own before anything connects.
        System.setProperty("camera.storage", card.getRoot().getPath());
        // Clears the singleton's current mode so no earlier test's mode carries over. The preview
        // mode is set to timelapse video, which the timelapse type row later shows as "Video".
        CameraManager.getInstance().currentMode = null;
        CameraManager.getInstance().previewMode = PreviewMode.ICH_TIMELAPSE_VIDEO_PREVIEW_MODE;
        // Puts the phone on the network CAM360_01 before the activity is built, so the page finds
        // a Wi-Fi network as it starts.
        CameraMainActivityTest.join("CAM360_01");
        page = Robolectric.buildActivity(CameraMainActivity.class).setup();
        activity = page.get();
        // The phone is on a Wi-Fi network, so the page probes for the camera half a second after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Runs the Launcher for 500 ms so the connection the probe started can finish before the
        // settings provider is read.
        Launcher.run(500);
        camera = CameraManager.getInstance().getSettingsProvider();
        // Known starting values, read back by the tests as labels. White balance 1 shows as
        // "Auto", date stamp 1 as "Off", duration 10 as "10min" and interval 1 as "1s".
        camera.setImageSize("1920x960");
        camera.setVideoSize("1920x960 30");
        camera.setWhiteBalance(1);
        camera.setDateStamp(1);
        camera.setTimeLapseDuration(10);
        camera.setTimeLapseInterval(1);
        camera.setCameraPassword("12345678");
    }

    /** Leaves the page, which stops the preview. */
    @After
    public void leave() {
        // Pausing after each test stops the preview that setup started.
        page.pause();
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        // The 200 ms run lets the work a click posts finish, such as a dialog appearing or the
        // settings page replacing the preview, before the caller asserts.
        Launcher.run(200);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a setting's dialog, checks the current value is the checked one, and picks another. */
    private void choose(int row, String checked, String pick) throws Exception {
        // The checked item is compared as it appears in the dialog, which can differ from the
        // label. For example, the video size is checked as "1920x960 30" but labelled "1920x960
        // 30fps".
        tap(row);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(checked, list.getAdapter().getItem(list.getCheckedItemPosition()));
        // Clicks every item equal to pick; if none matches, nothing is clicked and the later label
        // assert fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(pick)) shadowOf(list).performItemClick(i);
        }
        Launcher.run(100);
    }

    @Test
    public void showsTheCameraAndItsSettings() throws Exception {
        tap(R.id.preview_settings_btn);
        assertEquals("Sim360", text(R.id.device_product_name_label));
        assertEquals("2.1.0", text(R.id.device_soft_version_label));
        assertEquals("1.0.3", text(R.id.device_hard_version_label));
        assertEquals("1920x960", text(R.id.device_image_size));
        assertEquals("1920x960 30fps", text(R.id.device_video_size));
        assertEquals("Auto", text(R.id.device_white_balance_label));
        assertEquals("Off", text(R.id.device_photo_datestamp));
        // In photo mode the timelapse group is GONE; it appears only after the preview is switched
        // to timelapse.
        assertEquals(View.GONE, activity.findViewById(R.id.device_timelapse_seting_layout).getVisibility());

        // Back to the preview, switch to timelapse mode, then reopen settings so the timelapse
        // rows are shown.
        tap(R.id.device_setting_back);
        tap(R.id.preview_mode_timelapse);
        tap(R.id.preview_settings_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_timelapse_seting_layout).getVisibility());
        assertEquals("Video", text(R.id.device_timelapse_type));
        assertEquals("1s", text(R.id.device_timelapse_gap));
        assertEquals("10min", text(R.id.device_timelapse_duration));
    }

    @Test
    public void eachDialogListsTheCameraValuesAndSetsTheChosenOne() throws Exception {
        tap(R.id.preview_mode_timelapse);
        tap(R.id.preview_settings_btn);
        // rows, labels and values are parallel arrays: entry i of each refers to the same setting,
        // in the order the loop visits them.
        int[] rows = {R.id.device_set_image_size, R.id.device_set_video_size, R.id.device_white_balance_set, R.id.device_timestamp_set,
                R.id.device_set_timelapse_type, R.id.device_set_timelapse_gap, R.id.device_set_timelapse_duration};
        int[] labels = {R.id.device_image_size, R.id.device_video_size, R.id.device_white_balance_label, R.id.device_photo_datestamp,
                R.id.device_timelapse_type, R.id.device_timelapse_gap, R.id.device_timelapse_duration};
        // Each row: the checked value, the one picked, and the row's label after it.
        String[][] values = {{"1920x960", "3840x1920", "3840x1920"}, {"1920x960 30", "FULL 30fps", "3840x1920 30fps"},
                {"Auto", "Cloudy", "Cloudy"}, {"Off", "Date and time", "Date and time"}, {"Video", "Photo", "Photo"},
                {"1s", "Off", "Off"}, {"10m", "Unlimited", "Unlimited"}};
        // Each pass opens the row's dialog, checks its current value, picks the new one, and reads
        // the row's label. For example, video size is checked as "1920x960 30", "FULL 30fps" is
        // picked, and the label then reads "3840x1920 30fps".
        for (int i = 0; i < rows.length; i++) {
            choose(rows[i], values[i][0], values[i][1]);
            assertEquals(values[i][2], text(labels[i]));
        }
        // Traces the picks to stored values: "Cloudy" to white balance 3, "Date and time" to date
        // stamp 3, interval "Off" to 0, and duration "Unlimited" to 0xFFFF.
        assertEquals(Arrays.asList("3840x1920", "3840x1920 30", 3, 3, 0, 0xFFFF),
                Arrays.asList(camera.getCurrentImageSize(), camera.getCurrentVideoSize(), camera.getCurrentWhiteBalance(),
                        camera.getCurrentDateStamp(), camera.getCurrentTimeLapseInterval(), camera.getCurrentTimeLapseDuration()));
    }

    @Test
    public void changesTheWifiPasswordOnlyWithTheRightOldOne() throws Exception {
        tap(R.id.preview_settings_btn);
        tap(R.id.device_wifi_set);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText oldPassword = dialog.findViewById(R.id.reset_wifi_old_psd);
        EditText newPassword = dialog.findViewById(R.id.reset_wifi_new_psd);
        View change = dialog.findViewById(R.id.change_button);
        // Seven characters leave the change button disabled; eight enable it.
        newPassword.setText("abcdefg");
        assertFalse(change.isEnabled());
        newPassword.setText("abcdefgh");
        assertTrue(change.isEnabled());
        // With the old password empty, the click sets an animation on that field and the dialog
        // stays open.
        change.performClick();
        assertNotNull(oldPassword.getAnimation());
        assertTrue(dialog.isShowing());

        oldPassword.setText("wrongpass");
        change.performClick();
        // The camera's answer takes up to 1500 ms. A wrong old password gives a toast, and the
        // password stays at the setup value.
        Launcher.run(1500);
        assertEquals("The current password is wrong.", ShadowToast.getTextOfLatestToast());
        assertEquals("12345678", camera.getCameraPassword());

        tap(R.id.device_wifi_set);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.reset_wifi_old_psd)).setText("12345678");
        ((EditText) dialog.findViewById(R.id.reset_wifi_new_psd)).setText("abcdefgh");
        dialog.findViewById(R.id.change_button).performClick();
        // back to the preview before the camera's answer: it is told all the same
        activity.onBackPressed();
        // The back press comes before the answer arrives. The toast and the new password still
        // arrive, so the answer is handled after the settings page has gone.
        Launcher.run(1500);
        assertEquals("Password changed.", ShadowToast.getTextOfLatestToast());
        assertEquals("abcdefgh", camera.getCameraPassword());
    }

    private void format(int millis) throws Exception {
        // Here the negative button is the one that confirms the format. The waiting dialog must
        // show "Formatting…" and be closed once millis have passed.
        tap(R.id.device_sd_format_set);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.run(millis);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertEquals("Formatting…", ((TextView) waiting.findViewById(R.id.waiting_dialog_no_button_content)).getText().toString());
        assertFalse(waiting.isShowing());
    }

    @Test
    public void formatsTheCardAfterConfirming() throws Exception {
        tap(R.id.preview_settings_btn);
        // Camera storage now points at a plain file, not a folder, and the format row reports that
        // no card is present.
        System.setProperty("camera.storage", card.newFile("no-card").getPath());
        tap(R.id.device_sd_format_set);
        assertEquals("No SD card in the camera.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // A fresh folder holding one photo, which the format must leave empty.
        System.setProperty("camera.storage", card.newFolder("card").getPath());
        card.newFile("card/IMG_1.JPG");
        format(500);
        assertEquals("SD card formatted.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(card.getRoot(), "card").list().length);

        // The camera fails to format a card holding a folder with files in it.
        card.newFolder("card", "DCIM");
        // 6000 ms is allowed here because formatting a card whose folder holds files takes longer
        // before it reports failure.
        card.newFile("card/DCIM/IMG_2.JPG");
        format(6000);
        assertEquals("Formatting failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsToThePreviewRunningTheNewSettings() throws Exception {
        // The first word of the free-space label is the number of photos that fit.
        String before = text(R.id.preview_free_space_label);
        tap(R.id.preview_settings_btn);
        choose(R.id.device_set_image_size, "1920x960", "3840x1920");
        tap(R.id.device_setting_back);
        // Back removes the settings page, so its back button is no longer found in the activity.
        assertNull(activity.findViewById(R.id.device_setting_back));
        // Photos four times the size: a quarter as many fit in the card's free space.
        int photos = Integer.parseInt(before.split(" ")[0]);
        // 3840x1920 has four times the pixels of 1920x960, so the count should fall to a quarter,
        // within 1% of the old count. For example, 400 becomes 100 ± 4.
        assertEquals(photos / 4.0, Integer.parseInt(text(R.id.preview_free_space_label).split(" ")[0]), photos / 100.0);

        tap(R.id.preview_mode_timelapse);
        tap(R.id.preview_settings_btn);
        choose(R.id.device_set_timelapse_type, "Video", "Photo");
        tap(R.id.device_setting_back);
        // Picking "Photo" as the timelapse type and going back switches the current mode to
        // timelapse still.
        assertEquals(PreviewMode.ICH_TIMELAPSE_STILL_PREVIEW_MODE, CameraManager.getInstance().currentMode);
    }
}
