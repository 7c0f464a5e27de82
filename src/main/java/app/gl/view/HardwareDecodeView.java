/*
 * Plays a live H.264 preview from the connected camera by feeding its frames to a hardware
 * MediaCodec decoder that renders onto the view's surface texture, with optional PCM audio on an
 * AudioTrack. startH264Preview asks the preview controller to begin streaming when the device
 * reports an H264 format. start then runs a decode task and, if the stream has audio, an audio
 * task on a two-thread pool. Both tasks pull frames from the preview controller and loop until
 * their Future is cancelled, which stop does before shutting the pool down and stopping the
 * preview.
 */
package app.gl.view;

import android.content.Context;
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
import app.camera.control.PreviewController;
import app.model.FrameData;
import app.model.PreviewMode;
import app.model.TaggedValue;
import app.sdk.wificam.api.type.VideoFormat;
import app.media.cache.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * 视频显示
 */
public class HardwareDecodeView extends GlView {

    public HardwareDecodeView(Context context) {
        super(context);

        // Decoded frames reach the renderer through a Surface built on getSurfaceTexture in the
        // decode task, so texture mode is switched on here.
        renderer.setUseSurfaceTexture(true);

        // 状态控制
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Returns false without contacting the controller when the format string is null or lacks
     * H264; otherwise returns whatever startPreview reports.
     */
    public boolean startH264Preview(PreviewMode previewMode) {  

        String deviceCodec = CameraManager.getInstance().getSettingsProvider().getVideoFormatString();
        if (deviceCodec != null && deviceCodec.contains("H264")) {

            int resolution = 554;
            TaggedValue eParams = new TaggedValue(resolution, deviceCodec);

            // 尝试处理
            return CameraManager.getInstance().getPreviewController().startPreview(eParams, previewMode);
        }

        return false;
    }

    /**
     * Set by start and polled by AudioPlayThread as its only stop signal; start does not assign it
     * when the stream has no audio.
     */
    private Future audioFuture;

    /**
     * Set by start and polled by HardwareDecodeThread's loop; cancelling it is how stop ends
     * decoding.
     */
    private Future videoFuture;

    /**
     * Created anew on each connected start and shut down with shutdownNow in stop.
     */
    private ExecutorService executor;

    public void setHandler(Handler handler) {

    }

    /**
     * Unpauses the renderer only when the config isn't downloaded, matching the pause in stop;
     * without a connection nothing else happens.
     */
    public void start() {

        if (!CameraManager.getInstance().isConfigDownloaded()) {
            renderer.setPaused(false);
        }

        if (CameraManager.getInstance().isConnected()) {

            // Two threads, one per task, since both tasks loop until cancelled and one would
            // starve the other on a single thread.
            executor = Executors.newFixedThreadPool(2);

            // Each task reads its future first thing, so the future is set before the task starts.
            FutureTask video = new FutureTask(new HardwareDecodeThread(), null);
            videoFuture = video;
            executor.execute(video);

            if (CameraManager.getInstance().getPreviewController().containsAudio()) {
                FutureTask audio = new FutureTask(new AudioPlayThread(), null);
                audioFuture = audio;
                executor.execute(audio);
            }
        }
    }

    /**
     * Set up by the decode task and used by drainOutput; only HardwareDecodeThread touches it.
     */
    private MediaCodec codec;

    /**
     * The thread to process incoming H264 Stream
     */
    private class HardwareDecodeThread extends Thread {

        // 数据数据包大小
        private int frameBufferSize = 3686400; 

        /**
         * Zero makes the drain after each queued frame a non-blocking poll.
         */
        private int outputTimeout = 0;

        /**
         * Filled by each dequeueOutputBuffer call; run reads its flags afterwards to detect end of
         * stream.
         */
        private MediaCodec.BufferInfo bufferInfo;

        /**
         * Releases at most one output buffer per call: a non-negative index is rendered to the
         * surface with render=true and returns true, while the three status codes return false.
         * The timeout is in microseconds.
         */
        public boolean drainOutput(int timeout) {

            int index = codec.dequeueOutputBuffer(bufferInfo, timeout);

            switch (index) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    break;
                default:
                    codec.releaseOutputBuffer(index, true);
                    return true;
            }

            return false;
        }

        /**
         * Runs on an executor thread through a FutureTask, not as its own Thread, so
         * Thread.currentThread() below is the pool thread that cancel(true) interrupts.
         */
        @Override
        public void run() { 
            // Does nothing, since this Thread was built without a target.
            super.run();

            PreviewController controller = CameraManager.getInstance().getPreviewController();
            VideoFormat formatInfo = controller.getVideoFormat();
            // Without format info the task ends before any codec or surface is created.
            if (formatInfo == null) {
                Log.e("image", "videoFormat == null");
                return;
            }

            int frameWidth = formatInfo.getWidth();
            int frameHeight = formatInfo.getHeight();

            MediaFormat videoFormat = MediaFormat.createVideoFormat(formatInfo.getMimeType(), frameWidth, frameHeight);

            // Both parameter sets are limited to the same getCsdSize bytes.
            ByteBuffer csd0 = ByteBuffer.wrap(formatInfo.getCsd0(), 0, formatInfo.getCsdSize());
            videoFormat.setByteBuffer("csd-0", csd0);

            ByteBuffer csd1 = ByteBuffer.wrap(formatInfo.getCsd1(), 0, formatInfo.getCsdSize());
            videoFormat.setByteBuffer("csd-1", csd1);

            videoFormat.setInteger(MediaFormat.KEY_DURATION, formatInfo.getDurationUs());
            videoFormat.setInteger("max-input-size", formatInfo.getMaxInputSize());

            codec = null;
            try { 
                codec = MediaCodec.createDecoderByType(formatInfo.getMimeType());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Output goes to a Surface over the view's surface texture, so releasing an output
            // buffer with render=true draws it through the GL renderer.
            Surface surface = new Surface(getSurfaceTexture());

            // Configuration must come before start; after start, getInputBuffers gives the array
            // that dequeueInputBuffer indices point into.
            codec.configure(videoFormat, surface, null, 0);
            codec.start();

            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();

            // 接收处理
            byte[] frameBytes = new byte[frameBufferSize];
            // One FrameData over a single array is reused for every frame; getCount gives the
            // length of the current frame.
            FrameData frameBuffer = new FrameData();
            frameBuffer.setBytes(frameBytes);
            // Ends on cancel, interrupt, a frame-read exception or end of stream, then stops and
            // releases the codec and surface.
            while (!videoFuture.isCancelled() && !Thread.currentThread().isInterrupted()) { 

                boolean gotFrame = false;
                try {
                    // An exception here leaves the loop rather than retrying.
                    gotFrame = CameraManager.getInstance().getPreviewController().getNextVideoFrame(frameBuffer);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }

                // A false result is retried at once with no wait.
                if (!gotFrame) {
                    continue;
                }

                if (0 >= frameBuffer.getCount()) {
                    MediaUtils.logWarning("videodebug", "frameBuffer.getFrameSize() <=0");
                    continue;
                }

                // Waits up to 30 ms for a free input buffer; with none the frame is skipped and
                // output drained, so a stalled codec cannot hold the thread past a cancel.
                int indexInputBuffers = codec.dequeueInputBuffer(30 * 1000);

                if (indexInputBuffers >= 0) {

                    int frameSize = frameBuffer.getCount();
                    // Presentation time is treated as seconds and scaled to the microseconds
                    // queueInputBuffer takes: 0.04 gives 40000.
                    long timestamp = (long) (frameBuffer.getPresentationTime() * 1000 * 1000);

                    ByteBuffer inputBuffer = inputBuffers[indexInputBuffers];

                    // clear resets position to zero and limit to capacity so put writes from the
                    // buffer's start.
                    inputBuffer.clear();
                    inputBuffer.rewind();

                    inputBuffer.put(frameBuffer.getBytes(), 0, frameSize);

                    codec.queueInputBuffer(indexInputBuffers, 0, frameSize, timestamp, 0);

                    // Polls once for a finished frame without waiting.
                    drainOutput(outputTimeout);

                } else {

                    // With no input buffer free, a poll that finds nothing is followed by one wait
                    // of up to 30 ms for output.
                    if (!drainOutput(outputTimeout)) {
                        drainOutput(30 * 1000);
                    }
                }

                // Flags come from the last output dequeue; an end-of-stream flag from the decoder
                // ends the loop.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }

            }

            codec.stop();
            codec.release();
            surface.release();
        }
    }

    /**
     * The busy flag is set before the tasks are cancelled, mirroring start.
     */
    public void stop() {

        // Pause matches the unpause in start, under the same config check.
        if (!CameraManager.getInstance().isConfigDownloaded()) {
            renderer.setPaused(true);
        }

        // cancel(true) marks the Future cancelled, which both task loops poll, and interrupts the
        // thread running it.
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
            // Also interrupts pool threads and drops any task not yet begun.
            executor.shutdownNow();
        }

        // The preview is stopped last, after both tasks have been told to end.
        if ((CameraManager.getInstance().getPreviewController()) != null) {
            CameraManager.getInstance().getPreviewController().stopPreview();
        }
    }

    /**
     * Plays raw 16-bit stereo PCM at 44100 Hz from the preview controller in streaming mode until
     * audioFuture is cancelled.
     */
    private class AudioPlayThread extends Thread {

        private AudioTrack audioTrack;
        int sampleRate = 44100;

        @Override
        public void run() {
            // The track buffer is the platform minimum for this rate, channel mask and encoding.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            audioTrack.play();

            // Each audio frame is read into this 512 KiB array and written as getCount bytes.
            byte[] frameBytes = new byte[1024 * 512];
            FrameData audioFrame = new FrameData();
            audioFrame.setBytes(frameBytes); 

            // Checks only cancellation, not interruption, so the loop ends once the current read
            // and write return.
            while (!audioFuture.isCancelled()) {

                boolean gotFrame = CameraManager.getInstance().getPreviewController().getNextAudioFrame(audioFrame);

                if (gotFrame) {
                    audioTrack.write(audioFrame.getBytes(), 0, audioFrame.getCount());
                }
            }

            // The track is stopped and released on exit so it no longer holds an audio output.
            audioTrack.stop();
            audioTrack.release();
        }
    }

}
