/*
 * Inflates the about layout and fills its version label from this package's own PackageInfo.
 * backAction is a click handler for a view in the layout and acts like the back key.
 */
package com.talrenor.wificamera;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrenor.camarama.R;

/**
 * Shows the app's name and its version from the manifest.
 */
public class AboutActivity extends BaseActivity {

    public void backAction(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        TextView versionLabel = findViewById(R.id.about_version_label);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionLabel.setText(getString(R.string.version_format, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
