/*
 * Draws a panoramic photo or video frame on a GlobeView mesh with OpenGL ES 2.0 for a
 * GLSurfaceView. loadMedia fills two shared coordinate arrays through NativeObject, builds four
 * models from them, and setModelType copies the chosen model's vertices, indices and two
 * texture-coordinate sets into buffers. On each frame, under the object lock, onDrawFrame updates
 * the texture from a SurfaceTexture or a Bitmap, builds the matrices from the model's angles and
 * draws once, or twice side by side in glass mode. Calls must follow an order:
 * setUseSurfaceTexture before the surface is created, and loadMedia before any frame draws
 * anything.
 */
package panorama.render;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;

import app.globe.GlobeView;
import app.globe.MirrorableGlobeView;
import app.globe.PlainGlobeView;
import panorama.control.ViewController;
import panorama.control.SensorViewController;

import com.talrenor.customgl.math.Matrix4;
import com.talrenor.model.MediaType;
import com.talrenor.wificamera.AppBase;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import mt.libpanoview.common.NativeObject;

public class GlRenderer implements GLSurfaceView.Renderer {

    /**
     * Used only on the SurfaceTexture path; the bitmap path binds GL_TEXTURE_2D instead.
     */
    private static int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    /**
     * Bitmap-path shader. For unconverted files it mixes two samples by alpha = 0.5 - x / 0.11,
     * clamped to 0..1: x = 0 gives an even mix, x <= -0.055 gives only colB and x >= 0.055 only
     * colA. Both alphas are forced to 1, so the blend set in onSurfaceCreated has no effect on
     * this path.
     */
    private static String fragmentShaderSource =
            "precision mediump float;\n" +
                    "varying vec2 v_UV;\n" +
                    "varying vec2 v_UVB;\n" +
                    "uniform sampler2D  sTexture;\n" +
                    "varying float v_pos_x;\n" +
                    "varying float vary_isConverted;\n" +

                    "void main() {\n" +
                    "if(vary_isConverted == 0.0){\n" +
                    "vec4 colA = texture2D(sTexture, v_UV);\n" +
                    "vec4 colB = texture2D(sTexture, v_UVB);\n" +
                    "colA.a = 1.0;\n" +
                    "colB.a = 1.0;\n" +
                    "float alpha = 0.5 - (v_pos_x / 0.11);\n" +

                    "if (alpha <= 0.0) {\n" +
                    "alpha = 0.0;\n" +
                    "} else if (alpha >= 1.0) {\n" +
                    "alpha = 1.0;\n" +
                    "}\n" +

                    "gl_FragColor = colB * alpha + colA * (1.0 - alpha);\n" +
                    "}else{\n" +
                    "gl_FragColor = texture2D(sTexture, v_UV);}\n" +
                    "}\n";



    /**
     * Same logic as fragmentShaderSource but with samplerExternalOES, which a SurfaceTexture
     * needs; the two shaders must be changed together.
     */
    private static String externalFragmentShaderSource =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 v_UV;\n" +
                    "varying vec2 v_UVB;\n" +
                    "varying float v_pos_x;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "varying float vary_isConverted;\n" +
                    "void main() {\n" +
                    "if(vary_isConverted == 0.0){\n" +
                    "vec4 colA = texture2D(sTexture, v_UV);\n" +
                    "vec4 colB = texture2D(sTexture, v_UVB);\n" +
                    "colA.a = 1.0;\n" +
                    "colB.a = 1.0;\n" +
                    "float alpha = 0.5 - (v_pos_x / 0.11);\n" +
                    "if (alpha <= 0.0) {\n" +
                    "alpha = 0.0;\n" +
                    "} else if (alpha >= 1.0) {\n" +
                    "alpha = 1.0;\n" +
                    "}" +
                    "gl_FragColor = colB * alpha + colA * (1.0 - alpha);\n" +
                    "}else{\n" +
                    "gl_FragColor = texture2D(sTexture, v_UV);}\n" +
                    "}\n";

    /**
     * Folds u_MMatrix and u_PMatrix into the position and copies the uniform into a varying so the
     * fragment shader can branch on it. v_pos_x and v_UVB are only written for unconverted files;
     * the converted branch reads only v_UV.
     */
    private static String vertexShaderSource =
            "uniform mat4 u_MMatrix;\n" +
                    "uniform mat4 u_PMatrix;\n" +
                    "uniform float isConvertedFile;\n" +
                    "attribute vec4 a_Position;\n" +
                    "attribute vec4 a_UV;\n" +
                    "attribute vec4 b_UV;\n" +
                    "varying vec2 v_UV;\n" +
                    "varying vec2 v_UVB;\n" +
                    "varying float v_pos_x;\n" +
                    "varying float vary_isConverted;\n" +
                    "void main() {\n" +
                    "gl_Position = u_PMatrix * u_MMatrix * a_Position;\n" +
                    "v_UV = a_UV.xy;\n" +
                    "vary_isConverted = isConvertedFile;\n"+
                    "if(vary_isConverted == 0.0){\n" +
                    "v_pos_x = a_Position.x;\n" +
                    "v_UVB = b_UV.xy;}\n" +
                    "}\n";

    /**
     * Static, so shared by every instance; setupMatrices resets both to identity on each call.
     */
    protected static float[] modelMatrix = new float[16];
    protected static float[] projectionMatrix = new float[16];

    /**
     * These four buffers always come from one model; setModelType replaces them together under the
     * lock, and onDrawFrame skips drawing while positionBuffer or uvBuffer is null.
     */
    protected FloatBuffer uvBuffer;
    protected FloatBuffer uvBBuffer;
    protected FloatBuffer positionBuffer;
    protected ShortBuffer indexBuffer;
    private Context context;
    private ViewHost listener;

    protected ShaderProgram program;

    /**
     * Set by extractMetadata; adds 90 degrees in setupMatrices, makes the shaders use a single
     * lookup and makes createModels build without the extracted coordinates.
     */
    private boolean converted;
    private boolean mirrored;
    private int viewWidth;
    private int viewHeight;
    private float aspectRatio = 0;
    /**
     * setModelType uses the ordinal as the index into models, so the first four DisplayMode
     * constants must line up with models[0] to models[3].
     */
    public DisplayMode modelType = DisplayMode.MODEL_BALL_TYPE;
    private GlobeView[] models = new GlobeView[4];
    /**
     * Filled in place by the native readers, then passed to the models' build and updateBuffers.
     */
    private float[] coordsPrimary = new float[18824];
    private float[] coordsSecondary = new float[18824];
    /**
     * Output array for computeRotation; only the first two entries reach the model.
     */
    private float[] viewAngles = new float[] {
            0,
            0,
            0
    };
    private boolean enabled;
    protected int orientation;
    public GlobeView currentModel;
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private ViewController viewController = new SensorViewController();
    private Bitmap bitmap;
    /**
     * Read in onSurfaceCreated to pick the shader and texture target, and in onDrawFrame to pick
     * the update path, so it must not change after the surface exists.
     */
    private boolean useSurfaceTexture = false;
    private boolean paused = false;

    /**
     * The stored orientation decides the zoom ranges createModels sets.
     */
    public GlRenderer(Context context) {
        this.context = context;
        // Set initial orientation
        this.orientation = this.context.getResources().getConfiguration().orientation;
    }

    /**
     * Returns false while the surface size is unknown. In glass mode each half gets half the
     * width: a 1920x1080 surface gives 960 / 1080 = 0.889, other modes 1920 / 1080 = 1.778.
     */
    private boolean updateAspect() {
        if(this.viewWidth <= 0 || this.viewHeight <= 0) {
            return false;
        }
        float w = modelType == DisplayMode.MODEL_GLASS_TYPE?(float) this.viewWidth / 2 : this.viewWidth;
        this.aspectRatio = w / this.viewHeight;
        return this.aspectRatio > 0;
    }

    /**
     * Builds the projection from perspective and lookAt, then the model matrix from sensor angles
     * and drag angles. Example with XAngle 30 and offset 5: 35 normally, -25 mirrored; for a
     * converted file with offset 0 the results are 120 and 60.
     */
    private void setupMatrices(int offsetAngle) {
        if (converted) {
            // converted files are drawn with an extra quarter turn
            offsetAngle += 90;
        }

        currentModel.update(mirrored);
        program.use();
        program.setAttribute("a_UV", 2, uvBuffer);
        program.setAttribute("b_UV", 2, uvBBuffer);
        program.setAttribute("a_Position", 3, positionBuffer);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);
        RenderUtils.perspective(projectionMatrix, currentModel.getFieldOfView(), aspectRatio,
                currentModel.getNearPlane(), 50.0f);
        // lookAt is multiplied into projectionMatrix, so the view transform lives in u_PMatrix and
        // u_MMatrix holds only rotations.
        RenderUtils.lookAt(projectionMatrix, 0, 0, currentModel.getEyeZ(), 0, 0, 0, 0, 1, 0);

        // Sensor rotation is applied only while the model is not settling
        if (!currentModel.isSettling() && sensorEnabled) {
            Matrix.rotateM(modelMatrix, 0, currentModel.getElevationAngle(), 1, 0, 0);
            Matrix.rotateM(modelMatrix, 0, currentModel.getHeadingAngle(), 0, 1, 0);
        }

        // rotateM post-multiplies, so the last rotation, around the y axis, is the first one
        // applied to the vertices.
        Matrix.rotateM(modelMatrix, 0, currentModel.getYAngle(), 1, 0, 0);
        if(mirrored) {
            Matrix.rotateM(modelMatrix, 0, -currentModel.getXAngle() + offsetAngle, 0, 1, 0);
        } else {
            Matrix.rotateM(modelMatrix, 0, currentModel.getXAngle() + offsetAngle, 0, 1, 0);
        }
        program.setUniformMatrix("u_MMatrix", modelMatrix);
        program.setUniformMatrix("u_PMatrix", projectionMatrix);
        program.setUniform("isConvertedFile", converted ? 1.0f : 0.0f);
    }

    /**
     * Throws on the first pending error, which stops onSurfaceCreated before the texture is set up
     * or the listener is told.
     */
    private void checkGlError(String glOperation) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("LibVLC/VoutOpengl", glOperation + ": glError " + error);
            throw new RuntimeException(glOperation + ": glError " + error);
        }
    }

    /**
     * preview is true only for preview streams. Orientations other than landscape and portrait skip
     * setZoomRange for models 0 to 2. currentModel is only a default here; loadMedia replaces it
     * through setModelType.
     */
    private void createModels(float radialSize, int width, int height, boolean preview) {
        float[] coords = converted ? null : coordsPrimary;
        float[] coords2 = converted ? null : coordsSecondary;
        // Only models[0] is a PlainGlobeView; models 1 to 3 are MirrorableGlobeView and follow
        // setMirrored.
        models[0] = new PlainGlobeView(radialSize, width, height);
        models[0].inverted = preview;
        ((PlainGlobeView) models[0]).build(coords, coords2);
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if(preview) {
                    models[0].setZoomRange(70, 125, 125);
                } else {
                    models[0].setZoomRange(50, 130, 130);
                }

                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if(preview) {
                    models[0].setZoomRange(90, 145, 145);
                } else {
                    models[0].setZoomRange(30, 130, 81);
                }
                break;
        }

        models[1] = new MirrorableGlobeView(radialSize, width, height);
        models[1].inverted = preview;
        ((MirrorableGlobeView) models[1]).pitchLimited = true;
        ((MirrorableGlobeView) models[1]).build(coords, coords2);
        if(preview) {
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    models[1].setZoomRange(50, 50, 50);
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    models[1].setZoomRange(60, 60, 60);
                    break;
            }
        } else {
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    models[1].setZoomRange(60, 60, 60);
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    models[1].setZoomRange(81, 81, 81);
                    break;
            }
        }

        models[2] = new MirrorableGlobeView(radialSize, width, height);
        models[2].inverted = preview;
        ((MirrorableGlobeView) models[2]).build(coords, coords2);
        if(preview) {
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    models[2].setZoomRange(50, 101, 101);
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    models[2].setZoomRange(60, 126, 126);
                    break;
            }
        } else {
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    models[2].setZoomRange(60, 101, 101);
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    models[2].setZoomRange(60, 127, 127);
                    break;
            }
        }

        // Its range depends on neither preview nor orientation, and setScreenOrientation leaves it
        // alone.
        models[3] = new MirrorableGlobeView(radialSize, width, height);
        models[3].inverted = preview;
        ((MirrorableGlobeView) models[3]).build(coords, coords2);
        if(preview) {
            models[3].setZoomRange(30, 65, 65);
        } else {
            models[3].setZoomRange(30, 65, 65);
        }

        // default
        currentModel = models[1];
    }

    /**
     * Front faces are culled, so only triangles whose winding faces away from the viewer are
     * drawn; the mesh winding and this setting must agree. indexCount is read from currentModel,
     * which matches indexBuffer because setModelType replaces both together.
     */
    private void drawViewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, currentModel.indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
    }

    /**
     * Resets converted, then picks the native reader by MediaType; any other type leaves result at
     * 0. Example: a 3840x1920 frame with a result of 1000 or more becomes converted and returns 0,
     * so loadMedia goes on; 3840x2160 keeps the code and loadMedia returns false.
     */
    private int extractMetadata(String filePath, int horSize, int vertSize, MediaType streamType) {
        int result = 0;
        converted = false;

        if(streamType == MediaType.LOCAL_VIDEO) {
            result = NativeObject.getInstance().extractmp4udta3600(filePath, horSize, vertSize, coordsPrimary, coordsSecondary);
        } else if( streamType == MediaType.LOCAL_PHOTO) {
            result = NativeObject.getInstance().extractjpgexif3600(filePath, horSize, vertSize, coordsPrimary, coordsSecondary);
        } else if (streamType == MediaType.REMOTE_PHOTO || streamType == MediaType.REMOTE_VIDEO) {
            result = NativeObject.getInstance().readbddata3600(filePath, horSize, vertSize, null, coordsPrimary, coordsSecondary);
        } else if (streamType == MediaType.PREVIEW) {
            // The native call fills this 37-byte buffer, which is then saved under
            // last_camera_uuid with commit(), a synchronous write on the calling thread.
            byte[] blocklessUuid = new byte[37];
            result = NativeObject.getInstance().readbddata3600(filePath, horSize, vertSize, blocklessUuid, coordsPrimary, coordsSecondary);
            AppBase.getInstance().getPrefs().edit().putString("last_camera_uuid", new String(blocklessUuid)).commit();
        }

        if (result >= 1000 && horSize == vertSize * 2) {
            // A 2:1 frame without usable metadata is shown as an already converted file
            converted = true;
            result = 0;
        }

        return result;
    }

    /**
     * Acts on the currently bound GL_TEXTURE_2D. With no mipmaps, a non-mipmap min filter and
     * clamp-to-edge keep the texture complete in ES 2.0, including sizes that are not powers of
     * two.
     */
    private void setTextureParams() {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    }

    /**
     * With no model loaded yet, only the stored orientation changes, and createModels reads it
     * later. These ranges are the same values createModels uses for preview streams.
     */
    public void setScreenOrientation(int orientation) {
        // Orientations other than landscape and portrait only update the stored field.
        this.orientation = orientation;
        if(currentModel == null) {
            return;
        }

        switch(orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                models[0].setZoomRange(70, 125, 125);
                models[1].setZoomRange(50, 50, 50);
                models[2].setZoomRange(50, 101, 101);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                models[0].setZoomRange(90, 145, 145);
                models[1].setZoomRange(60, 60, 60);
                models[2].setZoomRange(60, 126, 126);
                break;
        }
    }

    /**
     * While false, onDrawFrame returns before clearing, so the surface is not even cleared.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false when the code is still 1000 or more after the 2:1 check. The model size is the
     * screen diagonal in pixels: 1080x1920 gives sqrt(1166400 + 3686400), about 2202.9. The chosen
     * model type is kept across loads, except that MODEL_NONE_TYPE becomes the ball.
     */
    public boolean loadMedia(String filePath, int horSize, int vertSize, MediaType streamType) {
        if (extractMetadata(filePath, horSize, vertSize, streamType) >= 1000) {
            return false;
        }

        // Model size from the screen diagonal
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float heightPixels = dm.heightPixels;
        float widthPixels = dm.widthPixels;
        float screenDiagonal = (float) Math.sqrt((heightPixels * heightPixels) + (widthPixels * widthPixels));
        // Under the draw lock, so no frame sees the new model with the old buffers.
        synchronized (this) {
            createModels(screenDiagonal, horSize, vertSize, streamType == MediaType.PREVIEW);

            setModelType(modelType == DisplayMode.MODEL_NONE_TYPE ? DisplayMode.MODEL_BALL_TYPE : modelType);
        }
        return true;
    }

    /**
     * Needs a prior loadMedia, because it walks every model and reads currentModel. Only code 1
     * rebuilds, and only from coordsPrimary and into uvBuffer; uvBBuffer, positions and indices
     * stay as they were. Codes 0 and 2 to 999 return true and change nothing.
     */
    public boolean reloadMedia(String filePath, int horSize, int vertSize, MediaType streamType) {
        int metaCode = extractMetadata(filePath, horSize, vertSize, streamType);
        if(metaCode == 1) {
            // New coordinates; rebuild the texture coordinates of every model, under the draw lock
            synchronized (this) {
                for(GlobeView model : models) {
                    model.updateBuffers(coordsPrimary, horSize, vertSize);
                }

                uvBuffer.clear();
                uvBuffer = RenderUtils.toFloatBuffer(currentModel.texCoords);
            }
        } else {
            if(metaCode >= 1000) {
                return false;
            }
        }

        return true;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public boolean isConverted() {
        return converted;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    /**
     * Needs a loaded model; currentModel is null before loadMedia.
     */
    public void resetView() {
        currentModel.reset();
    }

    /**
     * viewAngles is reused as the output array. The rotation is computed even when no model is
     * loaded yet.
     */
    public void updateRotation(Matrix4 rotation, int displayRotation) {
        viewController.computeRotation(rotation, displayRotation, viewAngles);
        if(currentModel != null) {
            currentModel.setRotation(viewAngles[0], viewAngles[1]);
        }
    }

    /**
     * Read by setupMatrices; when false the model turns only by its X and Y angles.
     */
    public boolean sensorEnabled;

    /**
     * Early exits run in order: disabled, no buffers, unknown size. The aspect ratio is recomputed
     * lazily after onSurfaceChanged sets it to 0. When paused, the frame is cleared to transparent
     * black and nothing is drawn.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if(!enabled) {
            return;
        }

        if(positionBuffer == null || uvBuffer == null) {
            return;
        }

        if(aspectRatio <= 0 && !updateAspect()) {
            return;
        }

        synchronized (this) {
            // Setup, clear the background
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            if(this.paused) {
                return;
            }

            // Image texture update from SurfaceTexture
            if(useSurfaceTexture) {
                // Latches the newest producer frame into the external texture; this must run on
                // the GL thread, as it does here.
                surfaceTexture.updateTexImage();
            } else {
                // Image update from bitmap
                if(bitmap == null || bitmap.isRecycled()) {
                    return;
                }

                try {
                    // Uploads the whole bitmap on every frame into the texture bound in
                    // onSurfaceCreated, which is never rebound.
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                } catch (Exception e) {
                    // report and keep drawing
                    e.printStackTrace();
                }
            }

            // Preparing the rendering viewport and matrices for the selected model
            setupMatrices(0);
            // Any type other than glass, MODEL_NONE_TYPE included, draws one full-width viewport.
            switch(modelType) {
                case MODEL_BALL_TYPE:
                case MODEL_PLANET_TYPE:
                case MODEL_DOME_TYPE:
                default:
                    drawViewport(0, 0, viewWidth, viewHeight);
                    break;
                case MODEL_GLASS_TYPE:
                    // second half is drawn with a small angular offset
                    int offsetAngle = 5;
                    // The left half uses the matrices set above with offset 0; setupMatrices is
                    // then rerun with offset 5 for the right half.
                    drawViewport(0, 0, viewWidth / 2, viewHeight);
                    setupMatrices(offsetAngle);
                    drawViewport(viewWidth / 2, 0, viewWidth / 2, viewHeight);
                    break;
            }

            // Blocks until the GL commands finish, before the lock is released.
            GLES20.glFinish();
        }
    }

    /**
     * Setting aspectRatio to 0 makes the next frame call updateAspect with the new size. The
     * listener runs on the GL thread.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth  = width;
        viewHeight = height;
        aspectRatio = 0;

        if(this.listener != null) {
          this.listener.onSurfaceSizeChanged();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Alpha blending
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending; only the converted shader branch passes the texture's own alpha
        // through.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // The program is picked once per surface, so useSurfaceTexture must be set before this
        // runs.
        try {
            // ShaderProgram for SurfaceTexture must be GL_TEXTURE_EXTERNAL_OES variant
            program = useSurfaceTexture ?
                    new ShaderProgram(vertexShaderSource, externalFragmentShaderSource) :
                    new ShaderProgram(vertexShaderSource, fragmentShaderSource);
        } catch (ShaderException e) {
            e.printStackTrace();
        }

        // Names are registered by string and must match the shader sources exactly.
        program.addAttribute("a_Position");
        program.addAttribute("a_UV");
        program.addAttribute("b_UV");
        program.addUniform("u_MMatrix");
        program.addUniform("u_PMatrix");
        program.addUniform("isConvertedFile");

        // Each surface creation makes a new texture and, on the SurfaceTexture path, a new
        // SurfaceTexture, so consumers should fetch getSurfaceTexture after onSurfaceReady.
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        textureId = id[0];

        if(useSurfaceTexture) {
            GLES20.glBindTexture(textureTarget, textureId);
            checkGlError("glBindTexture mTextureID");

            GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            surfaceTexture = new SurfaceTexture(textureId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            checkGlError("glBindTexture mTextureID");
            setTextureParams();
        }

        if(this.listener != null) {
          this.listener.onSurfaceReady();
        }
    }

    /**
     * Unlike replaceBitmap, this neither takes the lock nor recycles the old bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Recycles the previous bitmap, so callers must not use it afterwards. Shares the lock with
     * onDrawFrame, so a frame never uploads the bitmap while it is recycled.
     */
    public synchronized void replaceBitmap(Bitmap bitmap) {
        // Recycled and cleared before the new bitmap is assigned, so no frame sees a recycled
        // bitmap, since onDrawFrame holds the same lock.
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.bitmap = bitmap;
    }

    /**
     * Needs models built by loadMedia; models[type.ordinal()] is null before then. clear() only
     * resets position and limit; new buffers are then built from the model's arrays. updateAspect
     * runs again because glass mode halves the width.
     */
    public void setModelType(DisplayMode type) {
        synchronized (this) {
            modelType = type;
            currentModel = models[type.ordinal()];
            if (uvBuffer != null) uvBuffer.clear();
            if (uvBBuffer != null) uvBBuffer.clear();
            if (positionBuffer != null) positionBuffer.clear();
            if (indexBuffer != null) indexBuffer.clear();

            uvBuffer = RenderUtils.toFloatBuffer(currentModel.texCoords);
            uvBBuffer = RenderUtils.toFloatBuffer(currentModel.overlayTexCoords);
            positionBuffer = RenderUtils.toFloatBuffer(currentModel.vertices);
            indexBuffer = RenderUtils.toShortBuffer(currentModel.indices);

            updateAspect();
        }
    }

    /**
     * Must be called before onSurfaceCreated to take effect for the shader and texture setup.
     */
    public void setUseSurfaceTexture(boolean useSurfaceTexture) {
        this.useSurfaceTexture = useSurfaceTexture;
    }

    /**
     * Read inside the draw lock, so it takes effect from the next frame.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setListener(ViewHost listener) {
        this.listener = listener;
    }

    /**
     * Flips models 1 to 3, while setupMatrices negates the X angle for every model, models[0]
     * included. Before loadMedia the null entries fail instanceof and are skipped, but the flag is
     * still stored.
     */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        for(GlobeView model : models) {
            if (model instanceof MirrorableGlobeView) {
                ((MirrorableGlobeView) model).setFlipped(this.mirrored);
            }
        }
    }

    /**
     * Both callbacks run on the GL thread, from onSurfaceChanged and from the end of
     * onSurfaceCreated.
     */
    public interface ViewHost {
        void onSurfaceSizeChanged();
        void onSurfaceReady();
    }
}
