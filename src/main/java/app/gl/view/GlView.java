/*
 * A GLSurfaceView that hands drawing to a GlRenderer and turns touch gestures and rotation-vector
 * sensor readings into changes on the renderer's current model. Touch events go through a gesture
 * detector, which handles drag, fling, touch-down and single tap, and through a scale detector,
 * which changes the field of view. Sensor matrices arrive in updateOrientation, are remapped for
 * the display rotation and are passed to the renderer as a view matrix. Media opens on a worker
 * thread, and its start, success or failure is reported through a Handler to the registered
 * Listener. The sensor listener is registered in onResume and removed in onPause, so those
 * lifecycle calls must be forwarded.
 */
package app.gl.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import panorama.render.DisplayMode;
import panorama.render.GlRenderer;
import app.gl.view.sensor.OrientationSensorListener;
import app.gl.view.sensor.RenderCallback;
import com.talrenor.customgl.math.Matrix4;
import com.talrenor.model.MediaType;

/**
 * OPENGL绘图视图。
 */
public class GlView extends GLSurfaceView implements RenderCallback, View.OnTouchListener, GlRenderer.ViewHost {
    /**
     * Optional receiver of surface, open and tap events; every use checks it for null first.
     */
    protected Listener                        listener;
    protected GlRenderer                      renderer;
    private Context                           context;
    /**
     * Surface rotation constant, set at construction and refreshed in surfaceChanged;
     * updateOrientation picks its axis remap from it.
     */
    private int                               displayRotation;
    /**
     * Reused for every orientation update, so no new matrix is allocated per sensor event.
     */
    private Matrix4                           viewMatrix   = new Matrix4();
    private OrientationSensorListener         orientationListener;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the view. Listener callbacks posted by the loading threads therefore run
     * there. Message codes are 0 for start, 1 for opened and 2 for failed.
     */
    private Handler                           handler      = new Handler() {
                                                               public void handleMessage(Message msg) {
                                                                   super.handleMessage(msg);
                                                                   switch (msg.what) {
                                                                       case 0: // start
                                                                           if (listener != null) {
                                                                               listener.onOpenStart();
                                                                           }
                                                                           break;
                                                                       case 1: // success
                                                                           if (listener == null) {
                                                                               return;
                                                                           }
                                                                           listener.onOpenFinished(true);
                                                                           break;
                                                                       case 2: // failed
                                                                           if (listener == null) {
                                                                               return;
                                                                           }
                                                                           listener.onOpenFinished(false);
                                                                           break;
                                                                       default:
                                                                           break;
                                                                   }
                                                               }

                                                           };

    protected SensorManager                   sensorManager;
    protected ScaleGestureDetector            scaleDetector;
    /**
     * Turns pinch distance into a field-of-view change: each pixel of span change moves the field
     * of view by 1/5 in the opposite direction. For example, spreading the fingers from 200 to 250
     * px lowers the field of view by 10.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                                                                // Span at the previous scale event. It is seeded in
                                                                // onScaleBegin, so the first onScale step measures
                                                                // only movement since the gesture began.
                                                                float lastSpan = 0;

                                                                public boolean onScale(ScaleGestureDetector detector) {
                                                                    // With no model loaded it returns false and leaves
                                                                    // lastSpan unchanged.
                                                                    if (renderer.currentModel == null) {
                                                                        return false;
                                                                    }
                                                                    float span = detector.getCurrentSpan();
                                                                    float fov = renderer.currentModel.getFieldOfView();
                                                                    if (lastSpan < span) {
                                                                        fov -= (span - lastSpan) / 5;
                                                                    }
                                                                    if (lastSpan > span) {
                                                                        fov += (lastSpan - span) / 5;
                                                                    }
                                                                    renderer.currentModel.setFieldOfView(fov);
                                                                    lastSpan = span;
                                                                    return super.onScale(detector);
                                                                }

                                                                public boolean onScaleBegin(ScaleGestureDetector detector) {
                                                                    lastSpan = detector.getCurrentSpan();
                                                                    return super.onScaleBegin(detector);
                                                                }

                                                                public void onScaleEnd(ScaleGestureDetector detector) {
                                                                    // Cleared so a stale span cannot carry into the next
                                                                    // gesture; onScaleBegin also reseeds it.
                                                                    lastSpan = 0;
                                                                    super.onScaleEnd(detector);
                                                                }
                                                            };
    protected GestureDetector                 gestureDetector;
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
                                                                  // Each touch-down calls stopMotion on the current
                                                                  // model, if there is one.
                                                                  public boolean onDown(MotionEvent e) {
                                                                      if (renderer.currentModel != null) {
                                                                          renderer.currentModel.stopMotion();
                                                                      }
                                                                      return false;
                                                                  }

                                                                  // Horizontal velocity is negated and vertical
                                                                  // velocity is passed as is, while onScroll negates
                                                                  // the vertical distance instead. Scroll distances
                                                                  // are measured as old position minus new, whereas
                                                                  // velocities point in the finger's direction.
                                                                  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                                                      if (renderer.currentModel != null) {
                                                                          renderer.currentModel.setVelocityX(-velocityX);
                                                                          renderer.currentModel.setVelocityY(velocityY);
                                                                      }
                                                                      return false;
                                                                  }

                                                                  public void onLongPress(MotionEvent e) {
                                                                  }

                                                                  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                                                                      if (renderer.currentModel != null) {
                                                                          renderer.currentModel.dragX(distanceX);
                                                                          renderer.currentModel.dragY(-distanceY);
                                                                      }
                                                                      return false;
                                                                  }

                                                                  public void onShowPress(MotionEvent e) {
                                                                  }

                                                                  @Override
                                                                  public boolean onSingleTapUp(MotionEvent e) {
                                                                      // Single taps only notify the listener; the event is
                                                                      // not reported as consumed.
                                                                      if (listener != null) {
                                                                          listener.onSingleTap();
                                                                      }
                                                                      return false;
                                                                  }

                                                              };

    /**
     * Gesture and sensor setup runs first because it sets the EGL client version, which
     * GLSurfaceView requires before setRenderer. Sensor-driven orientation starts disabled.
     */
    public GlView(Context context) {
        super(context);
        this.context = context;
        initSensorsAndGestures(context);
        renderer = new GlRenderer(context);
        renderer.setListener(this);
        setRenderer(renderer);
        renderer.sensorEnabled = false;
    }

    private void initSensorsAndGestures(Context context) {
        setEGLContextClientVersion(2);
        // Rotation is captured here once; surfaceChanged refreshes it when the surface changes.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        displayRotation = display.getRotation();
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The listener is built with this view as its target but is not registered until onResume.
        orientationListener = new OrientationSensorListener(this);
        setClickable(true);
        setOnTouchListener(this);
    }

    /*
     * ==================================================
     * #RenderCallback
     * ==================================================
     */

    @Override
    public void onSurfaceSizeChanged() {
    }

    /**
     * Only 90 and 270 degree rotations remap the axes; at 0 and 180 the matrix is used as
     * delivered. The remap writes back into the same array, so the passed-in matrix is modified.
     */
    @Override
    public void updateOrientation(float[] rotationMatrix) {
        int axisX = SensorManager.AXIS_X;
        int axisY = SensorManager.AXIS_Y;
        // 按屏幕旋转方向重映射传感器坐标系
        switch (displayRotation) {
            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, rotationMatrix);
                break;
            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, rotationMatrix);
                break;
            default:
                break;
        }
        // The possibly remapped matrix is copied into the reused view matrix and handed to the
        // renderer together with the current display rotation.
        viewMatrix.set(rotationMatrix);
        renderer.updateRotation(viewMatrix, displayRotation);
    }

    @Override
    public void onSurfaceReady() {
        if (listener != null) {
            listener.onSurfaceReady();
        }
    }

    public void enableRendering(boolean enabled) {
        renderer.setEnabled(enabled);
    }

    /**
     * Loading runs off the calling thread. Message 0 is posted before loadMedia and 1 or 2 after
     * it, so the listener sees onOpenStart and then onOpenFinished on the handler's thread.
     */
    public void openVideoAsync(String videoPath, int width, int height, MediaType mediaType) {
        new Thread() {

            @Override
            public void run() {
                super.run();
                handler.sendEmptyMessage(0);
                boolean ok = renderer.loadMedia(videoPath, width, height, mediaType);
                handler.sendEmptyMessage(ok ? 1 : 2);
            }

        }.start();
    }

    public Bitmap getBitmap() {
        return renderer.getBitmap();
    }

    public DisplayMode getDisplayMode() {
        return renderer.modelType;
    }

    public SurfaceTexture getSurfaceTexture() {
        return renderer.getSurfaceTexture();
    }

    public boolean isConverted() {
        return renderer.isConverted();
    }

    public boolean isSensorEnabled() {
        return renderer.sensorEnabled;
    }

    public boolean isMirrored() {
        return renderer.isMirrored();
    }

    public void resetView() {
        renderer.resetView();
    }

    /**
     * Same message flow as openVideoAsync, except that it calls reloadMedia instead of loadMedia.
     */
    public void openStreamAsync(String videoPath, int width, int height, MediaType mediaType) {
        new Thread() {

            @Override
            public void run() {
                super.run();
                handler.sendEmptyMessage(0);
                boolean ok = renderer.reloadMedia(videoPath, width, height, mediaType);
                handler.sendEmptyMessage(ok ? 1 : 2);
            }

        }.start();
    }

    public void setMirrored(boolean mirrored) {
        renderer.setMirrored(mirrored);
    }

    /**
     * Unregisters the orientation listener so sensor updates stop while paused; it pairs with the
     * registration in onResume.
     */
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(orientationListener);
    }

    public void onResume() {
        super.onResume();
        // Registers for the rotation-vector sensor at game rate, whatever the renderer's
        // sensorEnabled flag says.
        sensorManager.registerListener(orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Each event goes to both detectors, gesture detector first. Returning false leaves the event
     * unconsumed, so the view's own touch handling still runs.
     */
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        return false;
    }

    public void setDisplayMode(DisplayMode mode) {
        renderer.setModelType(mode);
    }

    public void setOnGLViewEventListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The flag is set even when no model is loaded; settle is called only when a model exists,
     * after the flag has changed.
     */
    public void setSensorEnable(boolean enable) {
        renderer.sensorEnabled = enable;
        if (renderer.currentModel == null) {
            return;
        }
        renderer.currentModel.settle();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
        // Refreshes the cached rotation so later updateOrientation calls remap for the current
        // display orientation.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        displayRotation = display.getRotation();
        // Passes landscape when the width is greater than the height and portrait otherwise; a
        // square surface counts as portrait.
        renderer.setScreenOrientation(w > h ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Releases the renderer's SurfaceTexture, if it has one, when the surface goes away, and
        // then tells the listener.
        if (getSurfaceTexture() != null) {
            getSurfaceTexture().release();
        }
        if (listener != null) {
            listener.onSurfaceDestroyed();
        }
    }

    /**
     * onOpenStart and onOpenFinished arrive through the handler, onSingleTap comes from the
     * gesture detector, and onSurfaceReady is forwarded from the renderer callback.
     */
    public static interface Listener {
        void onSurfaceReady();

        void onOpenStart();

        void onOpenFinished(boolean success);

        void onSurfaceDestroyed();

        void onSingleTap();

    }

}
