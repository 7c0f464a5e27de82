/*
 * Exercises the local media viewer, opened from the home grid's three files, under Robolectric.
 * Helpers from MainActivityTest start the app and follow it into the viewer. open stores the
 * viewer and the BitmapView inside its GL container in fields, which the label, page and touch
 * helpers then use. The tests cover wrap-around paging, display modes and the sensor, drag and
 * reset, and tapping to hide and show the controls. They also cover enhancement tied to the shown
 * photo, sharing versus converting, and deletion.
 */
package com.talrenor.medialibrary;

import static com.talrenor.wificamera.MainActivityTest.cell;
import static com.talrenor.wificamera.MainActivityTest.confirm;
import static com.talrenor.wificamera.MainActivityTest.follow;
import static com.talrenor.wificamera.MainActivityTest.shown;
import static com.talrenor.wificamera.MainActivityTest.startWithFiles;
import static com.talrenor.wificamera.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.gl.view.BitmapView;
import app.globe.GlobeView;

import com.talrenor.camarama.R;
import com.talrenor.wificamera.AppBase;
import com.talrenor.wificamera.ConvertActivity;
import com.talrenor.wificamera.Launcher;
import com.talrenor.wificamera.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import panorama.render.DisplayMode;
import panorama.render.GlRenderer;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaBrowserTest {
    LocalMediaBrowser viewer;
    BitmapView gl;

    /** Gives the photo the Exif block a camera keeps its calibration data in, after its JFIF segment: not converted yet. */
    static void exif(File photo) throws Exception {
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        byte[] block = {(byte) 0xFF, (byte) 0xE1, 0, 8, 'E', 'x', 'i', 'f', 0, 0};
        // Bytes 0-1 are the start-of-image marker and bytes 2-3 the first segment's marker. Bytes
        // 4-5 hold that segment's big-endian length, which counts its own two bytes but not the
        // four before it. A length of 16 therefore gives at = 20, the first byte past the JFIF
        // segment.
        int at = 4 + ((jpeg[4] & 0xff) << 8 | jpeg[5] & 0xff);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg, 0, at);
            out.write(block);
            out.write(jpeg, at, jpeg.length - at);
        }
    }

    /** Starts the app and taps the grid cell at the position (1 a.jpg, 2 b.jpg, 3 v.mp4). */
    void open(int position) throws Exception {
        MainActivity home = startWithFiles();
        cell(home, position).performClick();
        viewer = follow(home);
        // The BitmapView is the container's first child; the touch helper and the assertions reach
        // it through gl.
        gl = (BitmapView) ((ViewGroup) viewer.findViewById(R.id.bowser_gl_container)).getChildAt(0);
    }

    String label() {
        return ((TextView) viewer.findViewById(R.id.bowser_number_label)).getText().toString();
    }

    /**
     * Taps the view showing the string resource's text, then waits through shown until the viewer
     * displays the new item, so later assertions see the paged state.
     */
    void page(int text) throws Exception {
        tap(viewer, viewer.getString(text));
        shown(viewer);
    }

    /**
     * Calls the view's touch listener directly instead of dispatching the event, with equal down
     * and event times and a meta state of 0.
     */
    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        gl.onTouch(gl, MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void tapOpensTheViewerThatPagesAroundDrivesTheViewAndDeletes() throws Exception {
        MainActivity home = startWithFiles();
        // v.mp4 is deleted after the grid is built. Tapping its cell then only shows the toast and
        // starts no viewer.
        new File(AppBase.getInstance().getVideoDir(), "v.mp4").delete();
        cell(home, 3).performClick();
        assertEquals("File was removed!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        open(1);
        assertEquals("1/3", label());
        assertEquals(400, gl.getBitmap().getWidth());
        // From the first of three items, previous wraps round to the last one, the video, whose
        // player controller is shown.
        page(R.string.previous);
        assertEquals("3/3", label());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.bowser_player_controller).getVisibility());
        page(R.string.next);
        assertEquals("1/3", label());

        viewer.findViewById(R.id.bowser_mode_glass).performClick();
        assertEquals(DisplayMode.MODEL_GLASS_TYPE, gl.getDisplayMode());
        assertTrue(gl.isSensorEnabled());
        viewer.findViewById(R.id.bowser_mode_planet).performClick();
        assertEquals(DisplayMode.MODEL_PLANET_TYPE, gl.getDisplayMode());
        assertFalse(gl.isSensorEnabled());
        viewer.findViewById(R.id.bowser_sensor_switcher).performClick();
        assertTrue(gl.isSensorEnabled());
        ImageView upsideDown = viewer.findViewById(R.id.bowser_upside_down_switcher);
        upsideDown.performClick();
        assertTrue(gl.isMirrored());
        assertEquals(1, upsideDown.getDrawable().getLevel());

        GlobeView model = ((GlRenderer) ReflectionHelpers.getField(gl, "renderer")).currentModel;
        float start = model.getYAngle();
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 400, 450);
        touch(MotionEvent.ACTION_UP, 300, 400);
        // The drag from (500,500) to (300,400) turns the globe about its Y axis. Reset must
        // restore the exact starting angle, hence the zero tolerance.
        assertTrue(model.getYAngle() != start);
        tap(viewer, viewer.getString(R.string.reset));
        assertEquals(start, model.getYAngle(), 0f);

        View controls = viewer.findViewById(R.id.bowser_top_layout);
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        // Each tap, a down and an up at the same point, toggles the top controls. Once they are
        // shown, seven idle seconds on the main looper hide them again.
        assertEquals(View.GONE, controls.getVisibility());
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.GONE, controls.getVisibility());
        // Brings back the controls that the idle timeout hid, before the buttons below are used.
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);

        // a 2:1 photo without an Exif block has no calibration data: it is shown as converted, so the button shares it
        viewer.findViewById(R.id.bowser_operation_btn).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());

        tap(viewer, viewer.getString(R.string.delete));
        confirm();
        Launcher.run(500);
        assertFalse(new File(AppBase.getInstance().getPhotoDir(), "a.jpg").exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void enhanceWorksOnTheShownPhotoOnlyAfterPaging() throws Exception {
        open(1);
        ImageView enhance = viewer.findViewById(R.id.bowser_enhance_switcher);
        enhance.performClick();
        shown(viewer);
        assertEquals(1, enhance.getDrawable().getLevel());
        assertEquals(400, gl.getBitmap().getWidth());

        // originalBitmap is read by reflection so the test can see that this bitmap is recycled
        // once another photo is paged to.
        Bitmap first = ReflectionHelpers.getField(viewer, "originalBitmap");
        page(R.string.next);
        assertTrue(first.isRecycled());
        // b.jpg is 800 pixels wide, against 400 for a.jpg. Paging turns the enhance switch off,
        // and toggling it on and off again leaves the width unchanged.
        assertEquals(800, gl.getBitmap().getWidth());
        assertEquals(0, enhance.getDrawable().getLevel());
        enhance.performClick();
        shown(viewer);
        assertEquals(800, gl.getBitmap().getWidth());
        enhance.performClick();
        assertEquals(0, enhance.getDrawable().getLevel());
        assertEquals(800, gl.getBitmap().getWidth());

        page(R.string.next);
        // The third item is the video, for which the enhance switch is hidden.
        assertEquals(View.GONE, enhance.getVisibility());
    }

    @Test
    public void convertOpensForThePhotoPagedTo() throws Exception {
        open(2);
        // The Exif block is written into a.jpg while b.jpg is on screen. The convert activity
        // started below therefore shows that the operation button checks the photo paged to, not
        // the one first opened.
        exif(new File(AppBase.getInstance().getPhotoDir(), "a.jpg"));
        page(R.string.previous);
        viewer.findViewById(R.id.bowser_operation_btn).performClick();
        assertEquals(ConvertActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertEquals("a.jpg", MediaRepositoryImpl.getInstance().getCurrent().getName());
    }
}
