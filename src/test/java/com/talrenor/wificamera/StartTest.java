package com.talrenor.wificamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrenor.camarama.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void homeScreenShowsTheGalleryUnderDateHeaders() throws Exception {
        AppBase app = AppBase.getInstance();
        new File(app.getPhotoDir(), "a.jpg").createNewFile();
        File old = new File(app.getVideoDir(), "b.mp4");
        old.createNewFile();
        old.setLastModified(old.lastModified() - 3 * 24L * 3600 * 1000);

        Activity home = Launcher.start();

        assertTrue(home instanceof MainActivity);
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.media_recyclerview);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.no_file_tip).getVisibility());
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        TextView header = (TextView) grid.getChildAt(0).findViewById(R.id.category_date_title);
        assertTrue(header.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(4, grid.getChildCount());
    }
}
