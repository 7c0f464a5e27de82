/*
 * Drives the app settings screen as a user would. It opens the screen from the home screen's
 * settings entry, toggles its three check boxes, then rebuilds the screen from the same intent to
 * show the choices were stored. It first fills the thumbnail cache's disk copy, then checks that
 * clear-cache empties it behind a waiting dialog. Finally it checks that the about button starts
 * AboutActivity.
 */
package com.talrenor.wificamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import app.media.cache.ThumbnailCache;

import com.talrenor.camarama.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {
    static boolean checked(Activity settings, int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    @Test
    public void switchesKeepTheirStateAndClearCacheEmptiesTheThumbnailsOnDisk() throws Exception {
        // Resets ThumbnailCache's singleton so the cache is built for this test's application and
        // not left over from an earlier test.
        ReflectionHelpers.setStaticField(ThumbnailCache.class, "instance", null);
        Activity home = Launcher.start();
        String photo = AppBase.getInstance().getPhotoDir() + "a.jpg";
        ThumbnailCache.getInstance().put(photo, Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888), true);
        ThumbnailCache.getInstance().clearMemory();
        // With the memory copy dropped, this get has to read the disk, so a non-null result shows
        // the thumbnail was written there.
        assertNotNull(ThumbnailCache.getInstance().get(photo, true));
        // Discards earlier starts so the next started activity is the one the settings tap
        // launched.
        shadowOf(home).clearNextStartedActivities();
        MainActivityTest.tap(home, home.getString(R.string.settings));
        Intent open = shadowOf(home).getNextStartedActivity();
        ActivityController<AppSettingActivity> first = Robolectric.buildActivity(AppSettingActivity.class, open).setup();
        AppSettingActivity settings = first.get();
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.set_version_label)).getText().toString());
        assertTrue(checked(settings, R.id.set_enable_hardware_switcher));
        assertFalse(checked(settings, R.id.set_enable_audio_transcode));
        assertTrue(checked(settings, R.id.set_enable_auto_upload));
        settings.findViewById(R.id.set_enable_hardware_switcher).performClick();
        settings.findViewById(R.id.set_enable_audio_transcode).performClick();
        settings.findViewById(R.id.set_enable_auto_upload).performClick();
        // The first screen is fully destroyed before the second is built, so the second can only
        // see the switches' state through what was stored.
        first.pause().stop().destroy();

        settings = Robolectric.buildActivity(AppSettingActivity.class, open).setup().get();
        assertFalse(checked(settings, R.id.set_enable_hardware_switcher));
        assertTrue(checked(settings, R.id.set_enable_audio_transcode));
        assertFalse(checked(settings, R.id.set_enable_auto_upload));
        // where the live preview reads the hardware-decode switch
        assertFalse(AppBase.getInstance().getPrefs().getBoolean("user_enable_hardware", true));

        settings.findViewById(R.id.set_clear_cache).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.cache_clearing),
                ((TextView) waiting.findViewById(R.id.waiting_dialog_no_button_content)).getText().toString());
        // After 200 ms of Launcher.run the dialog is still up. It closes only once the main
        // looper's clock is moved a further second.
        Launcher.run(200);
        assertTrue(waiting.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(waiting.isShowing());
        // Memory is cleared again so the lookup goes to disk, where the null shows the thumbnail
        // file was removed.
        ThumbnailCache.getInstance().clearMemory();
        assertNull(ThumbnailCache.getInstance().get(photo, true));

        settings.findViewById(R.id.set_about_btn).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
