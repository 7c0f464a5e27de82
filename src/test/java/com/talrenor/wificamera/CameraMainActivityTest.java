/*
 * Runs the camera screen end to end under Robolectric against a simulated camera whose card is a
 * temporary folder. Before each test, the Wi-Fi helper's singleton is reset, any open session is
 * ended and the phone is joined to a network. cameraThere decides, through the camera.storage
 * property, whether the camera answers. Tests open the screen from the home screen's button and
 * steer the shadow Wi-Fi manager's scans, joins and failures. They poll with until, which advances
 * real time and the main looper together, to follow the Wi-Fi list, login dialog, preview,
 * settings page and disconnect flows.
 */
package com.talrenor.wificamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.camera.control.CameraManager;
import app.device.settings.DeviceSettingsFragment;
import app.device.settings.PreviewFragment;
import app.media.cache.WifiHelper;
import app.model.PreviewMode;
import app.sdk.wificam.api.PropertyApi;
import app.sdk.wificam.api.SimulatedCamera;

import com.talrenor.medialibrary.MediaSetLibrary;

import com.talrenor.camarama.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraMainActivityTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    /**
     * Set by open(), and left null in a test that never opens the screen.
     */
    private ActivityController<CameraMainActivity> controller;
    private CameraMainActivity camera;

    /** Ends a session left open, with the listeners the camera holds for it. */
    private static void endSession() {
        if (CameraManager.getInstance().isConnected()) {
            CameraManager.getInstance().disconnect();
        }
    }

    @Before
    public void setUp() throws Exception {
        // the helper keeps the Wi-Fi service of the application it was first made with
        ReflectionHelpers.setStaticField(WifiHelper.class, "instance", null);
        endSession();
        // A plain file named "file" on the card. cameraThere(false) points storage beneath it, a
        // path that can't become a folder.
        card.newFile("file");
        cameraThere(true);
        // the phone is on a Wi-Fi network
        join("Office");
    }

    @After
    public void tearDown() {
        // Skipped when no screen was opened or the screen is already finishing.
        if (controller != null && !camera.isFinishing()) {
            controller.pause();
        }
        endSession();
    }

    /** The camera answers at its address only while its card folder can be had (not under a file). */
    private void cameraThere(boolean there) {
        // For example, with the card at <root> the camera uses <root> when present and
        // <root>/file/card when absent.
        System.setProperty("camera.storage", card.getRoot() + (there ? "" : "/file/card"));
    }

    static ShadowWifiManager wifi() {
        // Takes the shadow of the application's own WIFI_SERVICE, so scans and joins set here are
        // what the app sees.
        return shadowOf((WifiManager) AppBase.getInstance().getSystemService(Context.WIFI_SERVICE));
    }

    /** The host's Wi-Fi joins the network. */
    public static void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // COMPLETED marks the association as done, so the app sees a network joined under this
        // SSID.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wifi().setConnectionInfo(info);
    }

    static void scanFinds(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Each result gets a BSSID ending in its index, a WPA2 capability, -50 dBm and 2412
            // MHz.
            results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + results.size(), "[WPA2-PSK]", -50, 2412));
        }
        wifi().setScanResults(results);
    }

    /** Runs the main looper's clock and background work until the condition holds, for at most 10 s. */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 100 ms sleep plus 100 ms of looper time. The sleep lets background
        // threads run, and the idle runs what they posted to the main thread.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails the test if the condition still doesn't hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** The home screen's device button, then the screen it starts, as the host starts it. */
    private void open() throws Exception {
        Activity home = Launcher.start();
        ArrayList<View> buttons = new ArrayList<>();
        // Finds every view whose text equals the camera string and clicks the first one.
        home.getWindow().getDecorView().findViewsWithText(buttons, home.getString(R.string.camera), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Builds the screen from the intent the home screen sent, as a real launch would.
        controller = Robolectric.buildActivity(CameraMainActivity.class, intent).setup();
        camera = controller.get();
    }

    private ListView list() {
        return (ListView) camera.findViewById(R.id.device_list_view);
    }

    private List<String> listed() {
        List<String> ssids = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // With a null convertView, the adapter builds a fresh row each time, so the text is
            // read from a new view.
            View item = list().getAdapter().getView(i, null, list());
            ssids.add(((TextView) item.findViewById(R.id.wifi_item_ssid)).getText().toString());
        }
        return ssids;
    }

    private void tap(String ssid) {
        // The row is found by SSID, so the click lands on the same row that listed() read.
        int position = listed().indexOf(ssid);
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
    }

    private boolean onPreview() {
        // The shutter button exists only once the preview page is showing.
        return camera.findViewById(R.id.preview_shutter_btn) != null;
    }

    @Test
    public void wifiListShowsTheScanAndItsTipWhenEmpty() throws Exception {
        // The camera doesn't answer and the scan returns two networks.
        cameraThere(false);
        scanFinds("CAM360_01", "Home");
        open();
        // no camera answers on the joined network: five tries, then the toast and a scan
        until(() -> camera.getString(R.string.can_not_find_camera).equals(ShadowToast.getTextOfLatestToast()));
        until(() -> listed().size() == 2);
        assertEquals(Arrays.asList("CAM360_01", "Home"), listed());

        // The next scan returns nothing, so the refresh should empty the list.
        scanFinds();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) camera.findViewById(R.id.device_swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 50 to 600 in 150 ms, which the next assertion shows is far enough
        // to start the refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(pull.isRefreshing());
        // the spinner's animation ends in a drawn frame, which the host doesn't draw: its end calls the listener
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        until(() -> listed().isEmpty());
        assertFalse(pull.isRefreshing());
        // With nothing found, the loading view stays visible and the label shows the tip.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.devcie_loading_view).getVisibility());
        assertEquals(camera.getString(R.string.connect_failed_tips),
                ((TextView) camera.findViewById(R.id.device_info_label)).getText().toString());
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
    }

    /** As a device has it: a network that isn't saved can't be enabled, nor the saved ones read with Wi-Fi off. */
    @Implements(WifiManager.class)
    public static class DeviceWifi extends ShadowWifiManager {
        @Implementation
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            return getWifiConfiguration(netId) != null && super.enableNetwork(netId, attemptConnect);
        }

        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // With Wi-Fi off it returns null in place of the saved list.
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    private Dialog login(String ssid, String password) {
        // Taps the row, checks that the dialog it opened is titled with that SSID, and types the
        // password. The dialog is left open for the caller to press OK or Cancel.
        tap(ssid);
        Dialog login = ShadowDialog.getLatestDialog();
        assertEquals(ssid, ((TextView) login.findViewById(R.id.wifi_ssid_label)).getText().toString());
        ((EditText) login.findViewById(R.id.wifi_psd_input)).setText(password);
        return login;
    }

    private static String message() {
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Null when the latest dialog has no standard message view.
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void joiningTheCameraNetworkWithItsPasswordConnects() throws Exception {
        cameraThere(false);
        scanFinds("CAM360_01", "Home");
        open();
        until(() -> listed().size() == 2);
        Dialog login = login("CAM360_01", "");
        // A cancel closes the dialog without joining.
        login.findViewById(R.id.wifi_login_cancel).performClick();
        assertFalse(login.isShowing());

        login("CAM360_01", "12345678").findViewById(R.id.wifi_login_ok).performClick();
        until(() -> wifi().getLastEnabledNetwork() != null);
        // The last enabled configuration must hold the password in double quotes, the form
        // WifiConfiguration uses for a WPA passphrase.
        assertEquals("\"12345678\"", wifi().getWifiConfiguration(wifi().getLastEnabledNetwork().first).preSharedKey);
        // on the camera's network the camera answers
        cameraThere(true);
        join("CAM360_01");
        until(this::onPreview);
        assertTrue(CameraManager.getInstance().isConnected());
    }

    @Test
    @Config(shadows = DeviceWifi.class)
    public void aJoinedNetworkIsProbedASavedOneEnabledAndAFailureTold() throws Exception {
        cameraThere(false);
        scanFinds("CAM360_01", "Home");
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Home\"";
        WifiManager manager = (WifiManager) AppBase.getInstance().getSystemService(Context.WIFI_SERVICE);
        // Keeps the netId given to the saved Home network, to compare with later enables.
        int home = manager.addNetwork(saved);
        open();
        until(() -> listed().size() == 2);
        // Wi-Fi turned off: the saved network is not found, so its password is asked
        manager.setWifiEnabled(false);
        login("Home", "").findViewById(R.id.wifi_login_cancel).performClick();
        manager.setWifiEnabled(true);

        // The next addNetwork fails, so the camera network can't be added and the join ends in the
        // error dialog.
        wifi().setAddNetworkFailure();
        login("CAM360_01", "12345678").findViewById(R.id.wifi_login_ok).performClick();
        until(() -> camera.getString(R.string.connect_camera_error).equals(message()));

        // Home is saved, so a tap enables its stored netId without asking for a password.
        tap("Home");
        until(() -> wifi().getLastEnabledNetwork() != null);
        assertEquals(home, (int) wifi().getLastEnabledNetwork().first);
        join("Home");
        // Waits for a second toast after the phone joins Home, the first having come from the
        // failed probe at opening.
        until(() -> ShadowToast.shownToastCount() == 2);

        cameraThere(true);
        join("CAM360_01");
        // Already joined to the camera's network, the tap reaches the preview while the last
        // enabled network stays Home. So no network was enabled for this join.
        tap("CAM360_01");
        until(this::onPreview);
        assertEquals(home, (int) wifi().getLastEnabledNetwork().first);
    }

    /** Whether a join of the Wi-Fi list still waits for the host to authenticate. */
    private static boolean joinWaits() {
        // Looks through every live thread's stack for a WifiListFragment frame, meaning a join is
        // still waiting on a background thread.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> Arrays.toString(t.getStackTrace()).contains("WifiListFragment"));
    }

    @Test
    @Config(shadows = DeviceWifi.class)
    public void aJoinThatFailsIsToldAfterTheTimeLimitOrAPauseAndEndsWithTheScreen() throws Exception {
        cameraThere(false);
        scanFinds("CAM360_01", "CAM360_02", "Home");
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Home\"";
        ((WifiManager) AppBase.getInstance().getSystemService(Context.WIFI_SERVICE)).addNetwork(saved);
        open();
        until(() -> listed().size() == 3);
        String error = camera.getString(R.string.connect_camera_error);
        // a wrong password: the host never authenticates
        login("CAM360_01", "wrongpass").findViewById(R.id.wifi_login_ok).performClick();
        // Lets at least 15 s of real time pass so the join's time limit runs out before until
        // starts polling.
        Thread.sleep(15000);
        until(() -> error.equals(message()));

        // the join fails while the screen is paused
        wifi().setAddNetworkFailure();
        login("CAM360_02", "12345678").findViewById(R.id.wifi_login_ok).performClick();
        Launcher.run(300);
        // The failure arrives around a pause and resume, and the error dialog is still expected
        // afterwards.
        controller.pause().resume();
        until(() -> error.equals(message()));

        // back while a saved network is joined: the wait ends with the screen
        tap("Home");
        Launcher.run(300);
        // No join() call follows the tap, so the host never reports Home as joined and the join
        // thread keeps waiting.
        assertTrue(joinWaits());
        camera.onBackPressed();
        controller.pause().stop().destroy();
        Thread.sleep(500);
        // Half a second after the screen is destroyed, no thread is left waiting on the join.
        assertFalse(joinWaits());
    }

    private void connected() throws Exception {
        open();
        until(this::onPreview);
    }

    private PreviewFragment preview() {
        // Takes the first fragment as the preview page, the only one present once connected.
        return (PreviewFragment) camera.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void findsTheCameraSetsItUpAndOpensThePreview() throws Exception {
        connected();
        assertTrue(CameraManager.getInstance().isConnected());
        assertEquals("Sim360", AppBase.getInstance().getPrefs().getString("last_camera_name", ""));
        assertTrue(new File(AppBase.getInstance().getConfigPath()).exists());
        // The value read must begin with today's date, as yyyyMMdd followed by T.
        assertTrue(new PropertyApi().getStringPropertyValue(0x5011).startsWith(
                new java.text.SimpleDateFormat("yyyyMMdd'T'").format(new java.util.Date())));
        TextView battery = (TextView) camera.findViewById(R.id.preview_battery_label);
        // The label is cleared so the wait can only pass once the fired event refills it.
        battery.setText("");
        SimulatedCamera.fire(36, 0, 0);
        until(() -> battery.getText().toString().equals("Battery 100%"));
    }

    @Test
    public void offAnyNetworkTheListIsScannedWithoutAProbe() throws Exception {
        // no network joined: the platform's placeholder SSID
        wifi().setConnectionInfo(ShadowWifiInfo.newInstance());
        scanFinds("CAM360_01");
        open();
        until(() -> listed().size() == 1);
        // No probe runs off a network, so the manager stays disconnected.
        assertFalse(CameraManager.getInstance().isConnected());
    }

    @Test
    public void theProbeTriesAgainASecondApart() throws Exception {
        // back while it searches: the camera found after the screen has closed is left alone
        cameraThere(false);
        open();
        // The screen is closed half a second in, while the first search is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        camera.onBackPressed();
        controller.pause().stop().destroy();
        cameraThere(true);
        // The camera becomes reachable after the screen closed. 2.5 s later the manager is still
        // not connected, so no retry acted for the closed screen.
        Launcher.run(2500);
        assertFalse(CameraManager.getInstance().isConnected());

        cameraThere(false);
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The camera stays absent for about 2.5 s of real time. Reaching the preview afterwards
        // shows the probe kept retrying.
        Thread.sleep(2500);
        cameraThere(true);
        until(this::onPreview);
    }

    private String shutter() {
        return ((TextView) camera.findViewById(R.id.preview_shutter_btn)).getText().toString();
    }

    private boolean recording() {
        return camera.findViewById(R.id.preview_recording_label).getVisibility() == View.VISIBLE;
    }

    private boolean saved(String prefix) {
        // Matches card file names by prefix, since the camera adds its own suffix.
        return Arrays.stream(card.getRoot().list()).anyMatch(name -> name.startsWith(prefix));
    }

    @Test
    public void previewRunsInTheSoftwareViewAndTheShutterCaptures() throws Exception {
        connected();
        // The software view is expected as the first child of the preview container, with no
        // hardware player in use.
        assertFalse(preview().useHardwarePlayer);
        assertEquals(preview().softwarePlayer, ((android.view.ViewGroup) camera.findViewById(R.id.preview_container)).getChildAt(0));
        // the camera's frames reach the view
        until(() -> preview().softwarePlayer.getBitmap() != null);
        // The simulated camera's frames are 640 pixels wide.
        assertEquals(640, preview().softwarePlayer.getBitmap().getWidth());
        View shutter = camera.findViewById(R.id.preview_shutter_btn);
        shutter.performClick();
        until(() -> saved("IMG_"));

        camera.findViewById(R.id.preview_mode_video).performClick();
        assertEquals(PreviewMode.ICH_VIDEO_PREVIEW_MODE, CameraManager.getInstance().currentMode);
        assertEquals("Record", shutter());
        shutter.performClick();
        until(() -> recording() && shutter().equals("Stop"));
        // Switching to photo mode is disabled while a recording runs.
        assertFalse(camera.findViewById(R.id.preview_mode_photo).isEnabled());
        shutter.performClick();
        until(() -> !recording() && saved("VID_"));

        // the time-lapse runs only in the camera's time-lapse mode
        camera.findViewById(R.id.preview_mode_timelapse).performClick();
        shutter.performClick();
        until(this::recording);
        shutter.performClick();
        until(() -> !recording());
    }

    private boolean barsShown() {
        return camera.findViewById(R.id.preview_top_bar).getVisibility() == View.VISIBLE
                && camera.findViewById(R.id.preview_bottom_bar).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theExpandedPreviewCollapsesOnBackAndFollowsTheRotation() throws Exception {
        connected();
        camera.findViewById(R.id.preview_expand_btn).performClick();
        // Expanding hides both bars.
        assertFalse(barsShown());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Back first collapses the expanded preview, with no new dialog; back on the normal
        // preview asks to disconnect instead.
        camera.onBackPressed();
        assertTrue(barsShown());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        android.content.res.Configuration turned = new android.content.res.Configuration(camera.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Landscape hides the bars and portrait shows them again.
        controller.configurationChange(turned);
        assertFalse(barsShown());
        turned.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(turned);
        assertTrue(barsShown());
    }

    private static String photosLeft() {
        // Builds the text the free-space label should show from the camera's current count, as
        // "<n> photos left".
        return CameraManager.getInstance().getCameraControl().getFreeSpaceInImages() + " photos left";
    }

    private boolean previewing() {
        // The preview counts as running while the controller holds a video format.
        return CameraManager.getInstance().getPreviewController().getVideoFormat() != null;
    }

    @Test
    public void theSettingsPageAndTheCameraFilesReturnToTheRestartedPreview() throws Exception {
        connected();
        camera.findViewById(R.id.preview_settings_btn).performClick();
        until(() -> camera.getSupportFragmentManager().findFragmentById(R.id.device_main_container) instanceof DeviceSettingsFragment);
        // the photo size set there and the hardware decoding setting off: the page shows the new
        // free space and restarts the preview, in the software view all the same
        CameraManager.getInstance().getSettingsProvider().setImageSize("3840x1920");
        // commit writes synchronously, so the page reads the new value as soon as it closes.
        AppBase.getInstance().getPrefs().edit().putBoolean("user_enable_hardware", false).commit();
        camera.findViewById(R.id.device_setting_back).performClick();
        until(() -> camera.getSupportFragmentManager().getFragments().size() == 1);
        // Returning from settings refreshes the free-space label for the new photo size.
        assertEquals(photosLeft(), ((TextView) camera.findViewById(R.id.preview_free_space_label)).getText().toString());
        CameraManager.getInstance().getSettingsProvider().setImageSize("1920x960");
        assertTrue(previewing());
        assertFalse(preview().useHardwarePlayer);

        camera.findViewById(R.id.preview_files_btn).performClick();
        Intent files = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaSetLibrary.class.getName(), files.getComponent().getClassName());
        // Pausing the screen stops the preview.
        controller.pause();
        assertFalse(previewing());
        MediaSetLibrary library = Robolectric.buildActivity(MediaSetLibrary.class, files).setup().get();
        // turnToPreview(null) finishes the library, and resuming the camera screen restarts the
        // preview.
        library.turnToPreview(null);
        assertTrue(library.isFinishing());
        controller.resume();
        assertTrue(previewing());
    }

    @Test
    public void backOrTheCameraDisconnectingEndsTheSession() throws Exception {
        connected();
        camera.onBackPressed();
        // Back on the preview asks for confirmation, and here the negative button is the one
        // expected to close the screen and disconnect.
        assertEquals(camera.getString(R.string.confirm_disconnect_camera), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(camera::isFinishing);
        assertFalse(CameraManager.getInstance().isConnected());

        connected();
        // A simulated camera event that is expected to bring up the disconnect dialog and stop the
        // preview.
        SimulatedCamera.fire(74, 0, 0);
        until(() -> camera.getString(R.string.camera_disconnect).equals(message()));
        assertFalse(previewing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog finishes the screen with the session ended.
        until(camera::isFinishing);
        assertFalse(CameraManager.getInstance().isConnected());
    }

    @Test
    public void theCameraEventsReachThePreviewPage() throws Exception {
        connected();
        TextView free = (TextView) camera.findViewById(R.id.preview_free_space_label);
        String photosLeft = free.getText().toString();
        // the photo size changed on the camera: the capture's event shows the new count
        CameraManager.getInstance().getSettingsProvider().setImageSize("3840x1920");
        camera.findViewById(R.id.preview_shutter_btn).performClick();
        until(() -> !free.getText().toString().equals(photosLeft));
        assertEquals(photosLeft(), free.getText().toString());
        CameraManager.getInstance().getSettingsProvider().setImageSize("1920x960");

        // the card full: the camera's recording state is shown; a time-lapse stopped: shown again
        CameraManager.getInstance().getCameraControl().startMovieRecord();
        SimulatedCamera.fire(17, 0, 0);
        until(this::recording);
        CameraManager.getInstance().getCameraControl().stopMovieRecord();
        SimulatedCamera.fire(81, 0, 0);
        until(() -> !recording());
    }
}
