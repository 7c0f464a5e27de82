/*
 * Shows a live camera preview by copying each ARGB pixel frame into a Bitmap for the renderer,
 * with optional PCM audio. initWithRetries asks the preview controller to start at fixed
 * parameters. start then runs the decode task and, when the preview has audio, an audio task on a
 * two-thread pool. stop ends the preview, cancels both Futures, which the tasks poll, and shuts
 * the pool down. The decode task sizes its buffers from the controller's reported width and
 * height, waiting until both are non-zero.
 */
package app.gl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import app.camera.control.CameraManager;
import app.camera.control.PreviewController;
import app.sdk.wificam.api.type.PreviewParam;
import app.model.FrameData;
import app.model.PreviewMode;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * 视频显示
 */
public class SoftwareDecodeView extends GlView {
   
    public SoftwareDecodeView(Context context) {
        super(context);

        // Frames reach the renderer as bitmaps through setBitmap, so no surface texture is used.
        renderer.setUseSurfaceTexture(false);

        // 状态控制
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Tries startPreview up to five times back to back with no pause, returning true on the first
     * success and false after five failures.
     */
    public boolean initWithRetries(PreviewMode previewMode) {

        int videoWidth = 640;
        int videoHeight = 480;
        int frameRate = 50;
        int videoBitRate = 5000000;

        // Parameters are 640 by 480 at 50 frames per second and a 5000000 bit rate.
        PreviewParam videoParams = new PreviewParam(videoWidth, videoHeight, videoBitRate, frameRate);

        boolean ret = false;
        int retries = 5;
        int i = 0;
        // 尝试连接处理
        while (!ret && i < retries) {

            ret = CameraManager.getInstance().getPreviewController().startPreview(videoParams, previewMode);

            if (!ret) {
                i++;
            }
        }

        return ret;
    }

    private Future audioFuture;
    
    private Future videoFuture; 
    
    private ExecutorService executor; 
    
    /**
     * Stops the preview before cancelling the tasks; shutdownNow then interrupts the pool threads.
     */
    public void stop() {

        CameraManager.getInstance().getPreviewController().stopPreview();

        if (videoFuture != null) {
            if (!videoFuture.isDone()) {
                videoFuture.cancel(true);
            }
        } 

        if (audioFuture != null) {
            if (!audioFuture.isDone()) {
                audioFuture.cancel(true);
            }
        } 
        
        if (executor != null) {
            executor.shutdownNow();
        }
    }
    
    /**
     * Used only by SoftwareDecodeThread's constructor when no preview controller exists.
     */
    private Handler statusHandler;

    public void start() { 
        
        if (CameraManager.getInstance().isConnected()) { 
            
            executor = Executors.newFixedThreadPool(2); 
            
            // Each task reads its future first thing, so the future is set before the task starts.
            FutureTask video = new FutureTask(new SoftwareDecodeThread(), null);
            videoFuture = video;
            executor.execute(video);
            
            // The audio task starts only when the preview controller reports audio.
            if (CameraManager.getInstance().getPreviewController().containsAudio()) {
                FutureTask audio = new FutureTask(new AudioPlayThread(), null);
                audioFuture = audio;
                executor.execute(audio);
            } 
        }
    }
    
    public void setHandler(Handler handler) {
        this.statusHandler = handler;
    }

    /**
     * Runs inside a FutureTask on the pool, not as its own Thread.
     */
    private class SoftwareDecodeThread extends Thread { 
        private byte[] frameBytes;
        private Bitmap bitmap;
        private int width;
        private int height;
        private ByteBuffer frameBuffer; 
        /**
         * Runs on the thread calling start, so the size read here is the controller's size at that
         * moment.
         */
        public SoftwareDecodeThread() {
            PreviewController controller = CameraManager.getInstance().getPreviewController();
            if (controller != null) {
                this.width = controller.getVideoWidth();
                this.height = controller.getVideoHeight();
            } else {
                // Message 2 needs statusHandler set first through setHandler, or this line throws.
                SoftwareDecodeView.this.statusHandler.sendEmptyMessage(2);
            }
        }

        public void run() {
            super.run();

            // Spins with no sleep, re-reading the size until both are non-zero or the task is
            // cancelled.
            while (!videoFuture.isCancelled()) { 
                if (0 != height && 0 != width) {
                    break;
                }
                PreviewController controller = CameraManager.getInstance().getPreviewController();
                if (controller != null) {
                    this.width = controller.getVideoWidth();
                    this.height = controller.getVideoHeight();
                }
            }

            // Four bytes per ARGB_8888 pixel: 640 by 480 gives 1228800 bytes; frameBuffer wraps
            // the same array given to videoFrame.
            frameBytes = new byte[width * height * 4];
            frameBuffer = ByteBuffer.wrap(frameBytes);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            FrameData videoFrame = new FrameData(width * height * 4);
            videoFrame.setBytes(frameBytes);

            // 接收视频帧
            while (!videoFuture.isCancelled() && !Thread.currentThread().isInterrupted()) { 
                if (CameraManager.getInstance().getPreviewController().getNextVideoFrame(videoFrame)) {

                    // copyPixelsFromBuffer reads from the current position and advances it, so
                    // each copy starts from position zero.
                    frameBuffer.rewind();
                    bitmap.copyPixelsFromBuffer(frameBuffer);

                    renderer.setBitmap(bitmap);
                }
            }

            // clear resets the buffer's position, and nulling frameBytes drops this task's
            // reference to the array.
            frameBuffer.clear();
            frameBytes = null;
        }
    }

    /**
     * The same PCM loop as in the other views, reading from the preview controller until
     * audioFuture is cancelled.
     */
    private class AudioPlayThread extends Thread {

        private AudioTrack audioTrack;
        int sampleRate = 44100;

        @Override
        public void run() {
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            audioTrack.play();

            byte[] frameBytes = new byte[1024 * 512];
            FrameData audioFrame = new FrameData();
            audioFrame.setBytes(frameBytes); 

            while (!audioFuture.isCancelled()) {

                boolean gotFrame = CameraManager.getInstance().getPreviewController().getNextAudioFrame(audioFrame);

                if (gotFrame) {
                    audioTrack.write(audioFrame.getBytes(), 0, audioFrame.getCount());
                }
            }

            audioTrack.stop();
            audioTrack.release();
        }
    }

}
