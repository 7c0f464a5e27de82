/*
 * Checks what the application object does at start-up under Robolectric. The photo, video and
 * stitch folders must exist as directories under the external files folder, and the config path
 * must sit in that folder. getInstance must return the running application.
 */
package com.talrenor.wificamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppBaseTest {
    @Test
    public void startUpMakesStorageFoldersUnderTheFilesFolder() {
        AppBase app = (AppBase) RuntimeEnvironment.getApplication();
        String root = app.getExternalFilesDir(null).getPath();

        assertTrue(new File(app.getPhotoDir()).isDirectory());
        assertTrue(new File(app.getVideoDir()).isDirectory());
        assertTrue(new File(app.getStitchDir()).isDirectory());
        // Folder paths end with a slash, so callers append a file name directly, as
        // MediaConverterTest does with clip.mp4.
        assertEquals(root + "/photo/", app.getPhotoDir());
        assertEquals(root + "/.CONFIG.INI", app.getConfigPath());
        assertTrue(AppBase.getInstance() == app);
    }
}
