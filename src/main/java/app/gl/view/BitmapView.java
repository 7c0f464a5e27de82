package app.gl.view;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Renders a still bitmap; the surface texture is off and frames are drawn continuously.
 */
public class BitmapView extends GlView {

    public BitmapView(Context context) {
        super(context);
        renderer.setUseSurfaceTexture(false);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    public void setBitmap(Bitmap map) {
        renderer.setBitmap(map);
    }

}
