/*
 * Starts the app the way Launcher does, in native graphics mode, on one new photo and a video
 * dated three days earlier. It checks the home grid's items and layout, then that the photo
 * decodes both as a thumbnail and as the viewer's picture. The dates are not fixed, so the header
 * is checked only against a yyyy-mm-dd pattern.
 */
package com.talrenor.wificamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.gl.view.BitmapView;

import com.talrenor.camarama.R;
import com.talrenor.medialibrary.LocalMediaBrowser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start as the README's command runs it, in its graphics mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void homeScreenShowsTheGalleryUnderDateHeaders() throws Exception {
        AppBase app = AppBase.getInstance();
        MainActivityTest.photo(app.getPhotoDir(), "a.jpg", 400);
        File old = new File(app.getVideoDir(), "b.mp4");
        old.createNewFile();
        // Moving the video three days back puts it on another day from the photo. Two files on two
        // days give 4 items: one header per day and a cell for each file.
        old.setLastModified(old.lastModified() - 3 * 24L * 3600 * 1000);

        Activity home = Launcher.start();

        assertTrue(home instanceof MainActivity);
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.media_recyclerview);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.no_file_tip).getVisibility());
        // The grid is measured and laid out by hand at 720x1280 so its rows exist as children; all
        // 4 items fit, so each is a child.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        TextView header = (TextView) grid.getChildAt(0).findViewById(R.id.category_date_title);
        assertTrue(header.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(4, grid.getChildCount());

        // the photo decodes: its thumbnail, and its picture in the viewer
        Launcher.run(500);
        ImageView thumb = (ImageView) grid.getChildAt(1).findViewById(R.id.cell_thumb);
        // The 400x200 photo's thumbnail is 100 pixels high, half the photo's height, while the
        // viewer's bitmap keeps the full 400 width.
        assertEquals(100, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());
        grid.getChildAt(1).performClick();
        LocalMediaBrowser viewer = MainActivityTest.follow(home);
        BitmapView gl = (BitmapView) ((ViewGroup) viewer.findViewById(R.id.bowser_gl_container)).getChildAt(0);
        assertEquals(400, gl.getBitmap().getWidth());
    }
}
