/*
 * Starts the about screen through Robolectric and checks that its two labels show the app name and
 * a version line built from the version name, here "Version 1.0".
 */
package com.talrenor.wificamera;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talrenor.camarama.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsTheAppNameAndTheManifestVersion() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);

        assertEquals("Camarama", ((TextView) activity.findViewById(R.id.about_name_label)).getText().toString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.about_version_label)).getText().toString());
    }
}
