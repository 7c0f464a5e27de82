/*
 * Sets up a GL view that draws from a surface texture and redraws continuously; it does no
 * decoding or playback itself.
 */
package app.gl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * 视频显示
 */
public class StreamView extends GlView { 

    public StreamView(Context context) {
        super(context);
 
        renderer.setUseSurfaceTexture(true);

        // 状态控制
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

}
