/*
 * Checks the GL panorama views under Robolectric. The test opens a generated bitmap through
 * BitmapView and reads back which model and display mode the renderer chose. It then exercises
 * mode switches, mirroring, drag and reset, and the rotation sensor. StreamView is checked to have
 * a SurfaceTexture once its renderer reports a surface. The test class is itself the view
 * listener, counting surface callbacks and recording the result of each open.
 */
package app.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.globe.GlobeView;
import app.globe.PlainGlobeView;
import com.talrenor.model.MediaType;
import com.talrenor.wificamera.Launcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import panorama.render.DisplayMode;

@RunWith(RobolectricTestRunner.class)
public class GlViewTest implements GlView.Listener {
    /**
     * The success flag of each open, in order; open reads the entry added after its call.
     */
    private final List<Boolean> opened = new ArrayList<>();
    private int surfacesReady;
    private BitmapView view;

    public void onSurfaceReady() { surfacesReady++; }
    public void onOpenStart() {}
    public void onOpenFinished(boolean success) { opened.add(success); }
    public void onSurfaceDestroyed() {}
    public void onSingleTap() {}

    @Before
    public void setUp() {
        view = new BitmapView(RuntimeEnvironment.getApplication());
        view.setOnGLViewEventListener(this);
    }

    /** Opens a photo as the browsers do and waits for the listener's answer. */
    private boolean open(int width, int height) throws InterruptedException {
        // The size before the call tells which entry is this open's answer. The wait gives up
        // after 5000 ms.
        int before = opened.size();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.openVideoAsync("/sdcard/DCIM/photo.jpg", bitmap.getWidth(), bitmap.getHeight(), MediaType.LOCAL_PHOTO);
        view.setBitmap(bitmap);
        Launcher.until(() -> opened.size() != before, 5000);
        return opened.get(before);
    }

    @Test
    public void opensTwoToOnePhotoAsPlainSphere() throws Exception {
        // A 400x200 bitmap is exactly 2:1, so the open succeeds in ball mode.
        assertTrue(open(400, 200));
        GlobeView model = view.renderer.currentModel;
        assertEquals(DisplayMode.MODEL_BALL_TYPE, view.getDisplayMode());
        // 180 * 90 * 6 = 97,200 indices.
        assertEquals(180 * 90 * 6, model.indexCount);
        // The last texture coordinate is 1.
        assertEquals(1f, model.texCoords[model.texCoords.length - 1], 0f);
        assertTrue(view.isConverted());
        // no calibration data and not 2:1: the open fails
        assertFalse(open(400, 300));
    }

    @Test
    public void streamViewHasItsSurfaceTextureWhenTheListenerHearsOfTheSurface() {
        StreamView stream = new StreamView(RuntimeEnvironment.getApplication());
        stream.setOnGLViewEventListener(this);
        // what the GL thread calls once it has a surface
        stream.renderer.onSurfaceCreated(null, null);
        // Calling onSurfaceCreated directly with nulls reaches the listener once and leaves the
        // stream view with a SurfaceTexture.
        assertEquals(1, surfacesReady);
        assertNotNull(stream.getSurfaceTexture());
    }

    @Test
    public void displayModesSwitchModelAndAspect() throws Exception {
        open(400, 200);
        // At 1920x1080, glass mode gives an aspect of 960/1080 ≈ 0.889, with half the width per
        // image. The other three modes give 1920/1080 ≈ 1.778.
        view.renderer.onSurfaceChanged(null, 1920, 1080);
        Set<GlobeView> models = new HashSet<>();
        for (DisplayMode mode : new DisplayMode[] {DisplayMode.MODEL_PLANET_TYPE, DisplayMode.MODEL_GLASS_TYPE,
                DisplayMode.MODEL_BALL_TYPE, DisplayMode.MODEL_DOME_TYPE}) {
            view.setDisplayMode(mode);
            models.add(view.renderer.currentModel);
            float aspect = ReflectionHelpers.getField(view.renderer, "aspectRatio");
            assertEquals(mode == DisplayMode.MODEL_GLASS_TYPE ? 960f / 1080 : 1920f / 1080, aspect, 1e-4f);
        }
        // Each of the four modes has its own model object.
        assertEquals(4, models.size());
        view.setDisplayMode(DisplayMode.MODEL_PLANET_TYPE);
        assertTrue(view.renderer.currentModel instanceof PlainGlobeView);
    }

    @Test
    public void mirrorTurnsMirrorableModelsOnlyAndBack() throws Exception {
        open(400, 200);
        // Turning mirroring on in ball mode gives a Y angle of 180. In planet mode the Y angle is
        // -90.
        view.setMirrored(!view.isMirrored());
        assertTrue(view.isMirrored());
        assertEquals(180f, view.renderer.currentModel.getYAngle(), 0f);
        view.setDisplayMode(DisplayMode.MODEL_PLANET_TYPE);
        assertEquals(-90f, view.renderer.currentModel.getYAngle(), 0f);
        view.setDisplayMode(DisplayMode.MODEL_BALL_TYPE);
        // Back in ball mode, toggling once more turns mirroring off and returns the Y angle to 0.
        view.setMirrored(!view.isMirrored());
        assertFalse(view.isMirrored());
        assertEquals(0f, view.renderer.currentModel.getYAngle(), 0f);
    }

    @Test
    public void resetReturnsToStartPoseAfterDrag() throws Exception {
        open(400, 200);
        GlobeView model = view.renderer.currentModel;
        float zoom = model.getFieldOfView();
        long t = SystemClock.uptimeMillis();
        // A drag from (500, 500) to (300, 400) over 200 ms, released at 900 ms. It moves the X
        // angle away from 90 and the Y angle away from 0 by more than 1 degree.
        view.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
        view.onTouch(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 400, 450, 0));
        view.onTouch(view, MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 300, 400, 0));
        view.onTouch(view, MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 300, 400, 0));
        assertNotEquals(90f, model.getXAngle(), 1f);
        assertNotEquals(0f, model.getYAngle(), 1f);
        // Reset returns exactly to X 90 and Y 0, and leaves the field of view as it was before the
        // drag.
        view.resetView();
        assertEquals(90f, model.getXAngle(), 0f);
        assertEquals(0f, model.getYAngle(), 0f);
        assertEquals(zoom, model.getFieldOfView(), 0f);
    }

    @Test
    public void rotationSensorTurnsViewInGlassMode() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The rotation sensor is added before the open and onResume, so the view can find it when
        // the sensor is turned on.
        shadowOf(sensors).addSensor(rotation);
        open(400, 200);
        view.onResume();
        view.setDisplayMode(DisplayMode.MODEL_GLASS_TYPE);
        view.setSensorEnable(true);
        // phone held upright, its back facing east and tilted 30 degrees up
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0.6124f, -0.6124f, -0.3536f, 0.3536f}).build());
        // Glass mode and the sensor are both on, so this one rotation event sets heading 90 and
        // elevation 30, each within 0.1 degree.
        assertEquals(90f, view.renderer.currentModel.getHeadingAngle(), 0.1f);
        assertEquals(30f, view.renderer.currentModel.getElevationAngle(), 0.1f);
    }
}
