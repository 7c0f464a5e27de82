/*
 * Plays recorded media from the stream controller on a GL view, choosing between two decode paths
 * by whether the camera config is downloaded. With the config, the decode task copies ARGB pixel
 * frames into a Bitmap for the renderer. Without it, the task reads the first H.264 frame to get
 * the resolution and parameter sets through NativeObject, then feeds frames to a MediaCodec that
 * renders onto the view's surface texture. startVideoPlay starts the stream, startPlayback runs
 * the decode and optional audio tasks on a two-thread pool, and stopPlayback stops the stream,
 * cancels the tasks and waits briefly for the pool. currentTime tracks the latest frame's
 * presentation time for other threads.
 */
package app.gl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import app.camera.control.CameraManager;
import app.camera.control.PlayerWrapper;
import app.model.FrameData;
import app.model.MediaInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import mt.libpanoview.common.NativeObject;

public class NativeVideoView extends GlView {

    public NativeVideoView(Context context, Handler handler) {
        super(context);

        this.statusHandler = handler;

        // Texture mode is on only for the MediaCodec path, whose decoder draws through
        // getSurfaceTexture; the other path hands bitmaps to the renderer.
        if (true == CameraManager.getInstance().isConfigDownloaded()) {
            renderer.setUseSurfaceTexture(false);
        } else {
            renderer.setUseSurfaceTexture(true);
        }

        // 状态控制
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Receives message 2 when the first frame yields no resolution.
     */
    private Handler statusHandler;
    
    /**
     * Starts at -1, is updated per frame by the decode task and is reset to 0 when that task ends
     * or gives up; volatile so getCurrentTime sees writes made on the pool thread.
     */
    private volatile double currentTime = -1;

    private Future audioFuture;

    private Future videoFuture;

    private ExecutorService executor;

    public double getCurrentTime() {
        return currentTime;
    }

    /**
     * Only asks the stream controller to begin; the decode and audio tasks are launched separately
     * by startPlayback.
     */
    public boolean startVideoPlay(final MediaInfo media) {

        PlayerWrapper player = CameraManager.getInstance().getStreamController();

        return player.startVideoPlay(media);
    }

    public void startPlayback() {

        // Without a connection no task starts and both futures stay as they were.
        if (CameraManager.getInstance().isConnected()) {

            executor = Executors.newFixedThreadPool(2);

            // Each task reads its future first thing, so the future is set before the task starts.
            FutureTask video = new FutureTask(new NativeDecodeThread(), null);
            videoFuture = video;
            executor.execute(video);

            // The audio task starts only when the stream controller reports an audio stream.
            if (CameraManager.getInstance().getStreamController().containsAudioStream()) {
                FutureTask audio = new FutureTask(new AudioPlayThread(), null);
                audioFuture = audio;
                executor.execute(audio);
            }
        }
    }

    /**
     * Stops the stream first, then cancels both futures and shuts the pool down.
     */
    public void stopPlayback() {

        PlayerWrapper player = CameraManager.getInstance().getStreamController();

        if (player != null) {
            player.stopVideoPlay();
        }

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

        // startPlayback makes the executor only with a connection; until then nothing runs.
        if (executor == null) {
            return;
        }
        executor.shutdownNow();

        try {
            // Waits up to 500 ms for the pool threads to exit; on timeout shutdownNow is repeated
            // to interrupt them again.
            boolean ret = executor.awaitTermination(500, TimeUnit.MILLISECONDS);

            if (!ret) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt during the wait interrupts the pool again and restores this thread's
            // interrupt status for its callers.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        } 
    }

    /**
     * Runs inside a FutureTask on the pool; its fields are set up when startPlayback constructs it
     * on the caller's thread.
     */
    private class NativeDecodeThread extends Thread {

        private byte[] frameBytes;
        private ByteBuffer frameBuffer;
        private Bitmap bitmap;
        /**
         * Read at construction; a zero is polled again in run's bitmap path.
         */
        private int width = CameraManager.getInstance().getStreamController().getVideoWidth();
        private int height = CameraManager.getInstance().getStreamController().getVideoHeight();

        private byte[] spsData;
        private byte[] ppsData;

        private MediaCodec decoder;
        private int timeoutUs = 50 * 1000; // 50ms
        private MediaCodec.BufferInfo bufferInfo;

        /**
         * Returns true only when a decoded buffer was released to the surface for display; status
         * codes are ignored.
         */
        public boolean drainOutput(int timeout) {

            int index = decoder.dequeueOutputBuffer(bufferInfo, timeout);

            switch (index) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    break;
                default:
                    decoder.releaseOutputBuffer(index, true);
                    return true;
            }

            return false;
        }

        /**
         * The branch taken depends on isConfigDownloaded when the task starts running, checked
         * again here rather than carried from the constructor.
         */
        public void run() {  

            if (true == CameraManager.getInstance().isConfigDownloaded()) {
                // Polls the size every 33 ms for at most about 2 s, or until an interrupt.
                long startTime = System.currentTimeMillis();
                while (0 == height ||
                        0 == width) {

                    width = CameraManager.getInstance().getStreamController().getVideoWidth();
                    height = CameraManager.getInstance().getStreamController().getVideoHeight();

                    try {
                        // stopPlayback's interrupt ends this wait early; the loop below then
                        // sees the cancel.
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if ((System.currentTimeMillis() - startTime) > 2000) {
                        break;
                    }
                }

                // Missing dimensions fall back to 704 by 352, e.g. a width still 0 after 2 s
                // becomes 704.
                width = width == 0 ? 704 : width;
                height = height == 0 ? 352 : height;

                // Four bytes per ARGB_8888 pixel: 704 by 352 needs 991232 bytes. frameBuffer wraps
                // the very array given to videoFrame.
                frameBytes = new byte[width * height * 4];
                frameBuffer = ByteBuffer.wrap(frameBytes);
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                FrameData videoFrame = new FrameData(width * height * 4);
                videoFrame.setBytes(frameBytes);

                while (!videoFuture.isCancelled() && !Thread.currentThread().isInterrupted()) { 
                    if (CameraManager.getInstance().getStreamController().getNextVideoFrame(videoFrame)) {
                        currentTime = videoFrame.getPresentationTime();

                        // copyPixelsFromBuffer reads from the buffer's current position and
                        // advances it, so the position is reset before each copy.
                        frameBuffer.rewind();
                        bitmap.copyPixelsFromBuffer(frameBuffer);
                        // The same Bitmap object is handed over for every frame and overwritten in
                        // place by the next copy.
                        renderer.setBitmap(bitmap);
                    }
                }

            } else {

                // The array is 3840 * 1920 * 3 / 2 = 11059200 bytes, set before the real size is
                // known.
                width = 3840;
                height = 1920;
                frameBytes = new byte[3840 * 1920 * 3 / 2];
                FrameData data = new FrameData(3840 * 1920 * 3 / 2);
                data.setBytes(frameBytes);

                boolean ifNotGotVideoResolution = true;
                // Spins with no sleep until the first frame arrives or playback is stopped; this
                // frame is used to read the resolution and the parameter sets.
                while (true == ifNotGotVideoResolution) {
                    // A cancel before the first frame ends the task with currentTime 0 and no
                    // decoder created.
                    if (videoFuture.isCancelled() || Thread.currentThread().isInterrupted()) {
                        currentTime = 0;
                        return;
                    }
                    if (CameraManager.getInstance().getStreamController().getNextVideoFrame(data)) {
                        ifNotGotVideoResolution = false;
                    }
                }

                // The result packs width in the low 16 bits and height in the high 16; 0 means no
                // size was found, which sends message 2 and ends the task.
                int widthHeight = NativeObject.getInstance().GetVideoWidthHeight(data.getBytes(), data.getCount());
                if (0 == widthHeight) {
                    currentTime = 0;
                    NativeVideoView.this.statusHandler.sendEmptyMessage(2);
                    return ;
                } else {
                    // Shifting left then right by 16 keeps the low half: 0x07800F00 gives width
                    // 0x0F00 = 3840 and height 0x0780 = 1920.
                    width = (widthHeight << 16) >> 16;
                    height = (widthHeight >> 16);
                }

                // The two returned lengths split the frame's start: the first r0 bytes become
                // spsData and the next r1 bytes ppsData; with {20, 8}, bytes 0-19 and 20-27.
                int[] foundSpsPpsRange = NativeObject.getInstance().findSpsPpsRange(data.getBytes(), data.getCount());
                spsData = new byte[foundSpsPpsRange[0]];
                ppsData = new byte[foundSpsPpsRange[1]];
                System.arraycopy(data.getBytes(), 0, spsData, 0, foundSpsPpsRange[0]);
                System.arraycopy(data.getBytes(), foundSpsPpsRange[0], ppsData, 0, foundSpsPpsRange[1]);

                MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
                mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spsData, 0, spsData.length));
                mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(ppsData, 0, ppsData.length));

                int indexInputBuffers;

                decoder = null;
                try {
                    decoder = MediaCodec.createDecoderByType("video/avc");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("image", "++++createDecoderByType failed!");
                }

                // Output goes to a Surface over the view's surface texture; render=true in
                // drainOutput draws there.
                Surface surface = new Surface(getSurfaceTexture());

                decoder.configure(mediaFormat, surface, null, 0);
                decoder.start();

                ByteBuffer[] inputBuffers = decoder.getInputBuffers();
                bufferInfo = new MediaCodec.BufferInfo();

                // The first frame, already read for its size, is queued before any other.
                currentTime = data.getPresentationTime();
                // Retries until an input slot is free; each miss drains output and sleeps 50 ms,
                // and an interrupted sleep is printed and the retry goes on.
                while (true) {
                    indexInputBuffers = decoder.dequeueInputBuffer(timeoutUs);

                    if (indexInputBuffers >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[indexInputBuffers];

                        inputBuffer.clear();
                        inputBuffer.rewind();

                        inputBuffer.put(data.getBytes(), 0, data.getCount());

                        // Seconds to microseconds: 2.5 gives 2500000.
                        long timestamp = (long) (currentTime * 1000 * 1000);
                        decoder.queueInputBuffer(indexInputBuffers, 0, data.getCount(), timestamp, 0);

                        drainOutput(timeoutUs);

                    } else {
                        if (!drainOutput(timeoutUs)) {
                            drainOutput(30 * 1000);
                        }

                        try {
                            Thread.sleep(50, 0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (indexInputBuffers >= 0) {
                        break;
                    }
                }

                // Each later frame follows the same queue-or-wait pattern; a failed read is
                // retried at once.
                while (!videoFuture.isCancelled() && !Thread.currentThread().isInterrupted()) {

                    boolean gotVideoInfo = CameraManager.getInstance().getStreamController().getNextVideoFrame(data);
                    if (!gotVideoInfo) {
                        continue;
                    }

                    currentTime = data.getPresentationTime();

                    // Holds this frame until the decoder accepts it, so a full input queue delays
                    // the frame rather than dropping it.
                    while (true) {

                        indexInputBuffers = decoder.dequeueInputBuffer(timeoutUs);

                        if (indexInputBuffers >= 0) {
                            ByteBuffer inputBuffer = inputBuffers[indexInputBuffers];

                            inputBuffer.clear();
                            inputBuffer.rewind();

                            inputBuffer.put(data.getBytes(), 0, data.getCount());

                            long timestamp = (long) (currentTime * 1000 * 1000);
                            decoder.queueInputBuffer(indexInputBuffers, 0, data.getCount(), timestamp, 0);

                            drainOutput(timeoutUs);

                        } else {
                            if (!drainOutput(timeoutUs)) {
                                drainOutput(30 * 1000);
                            }

                            try {
                                Thread.sleep(50, 0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (indexInputBuffers >= 0) {
                            break;
                        }
                    }

                    // Flags come from the last output dequeue; a decoder end of stream ends
                    // playback.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }

                // Only this path releases a codec and surface; the early returns above come before
                // either is created.
                decoder.stop();
                decoder.release();
                surface.release();
            }

            // Both paths leave currentTime at 0 when they end normally.
            currentTime = 0;
        }

    }

    /**
     * The same PCM playback as the preview views, but reading from the stream controller.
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

            // Only cancellation ends the loop; an interrupt from shutdownNow alone does not.
            while (!audioFuture.isCancelled()) {

                boolean gotFrame = CameraManager.getInstance().getStreamController()
                        .getNextAudioFrame(audioFrame);

                if (gotFrame) {
                    audioTrack.write(audioFrame.getBytes(), 0, audioFrame.getCount());
                }
            }

            audioTrack.stop();
            audioTrack.release();
        }
    }
}
