/*
 * Wraps a decoder obtained from a media source factory so that callers get plain results instead
 * of exceptions. Each public method forwards to one decoder call inside a try block. Any Exception
 * is caught, a warning naming the method is logged through MediaUtils, and a fallback of false or
 * 0 is returned. Only the constructor can throw, passing on a JobException from the factory. Frame
 * reads, stream queries and playback control all act on the same decoder instance.
 */
package app.camera.control;

import app.decoder.MediaDecoder;
import app.sdk.wificam.api.MediaSourceFactory;
import app.errors.JobException;
import app.media.cache.MediaUtils;
import app.model.FrameData;
import app.model.MediaInfo;

/**
 * 封装 MediaDecoder 类的各种方法，同时做了各种异常的处理和日志处理
 */
public class PlayerWrapper {

    /**
     * Created once in the constructor and used by every method; nothing reassigns it afterwards.
     */
    private MediaDecoder player;

    public PlayerWrapper(MediaSourceFactory mediaFactory) throws JobException {
        player = mediaFactory.createDecoder();
    }

    /**
     * Returns false both when the decoder reports no audio stream and when the query throws, so
     * callers cannot tell the two apart.
     */
    public boolean containsAudioStream() {
        boolean success;
        try {
            success = player.hasAudioStream();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
            MediaUtils.logWarning(PlayerWrapper.class.getName(), "containsAudioStream failed " + e.getLocalizedMessage());
        }

        return success;
    }


    /**
     * 获取下一个Audio帧
     * @param data 帧数据
     */

    public boolean getNextAudioFrame(FrameData data) {
        // The caller supplies the FrameData for the decoder to fill. False means either the
        // decoder returned false or the read threw.
        boolean success;
        try {
            success = player.readAudioFrame(data);
        } catch (Exception e) {
            success = false;
            MediaUtils.logWarning(PlayerWrapper.class.getName(), "getNextAudioFrame failed " + e.getLocalizedMessage());
        }

        return success;
    }

    /**
     * Same contract as the audio read: a thrown exception becomes false after the warning is
     * logged.
     */
    public boolean getNextVideoFrame(FrameData data) {

        boolean success;
        try {
            success = player.readVideoFrame(data);
        } catch (Exception e) {
            success = false;
            MediaUtils.logWarning(PlayerWrapper.class.getName(), "getNextVideoFrame failed " + e.getLocalizedMessage());
        }
        return success;
    }

    /**
     * Scales the decoder's duration by 100 and truncates toward zero; for example, 12.345 becomes
     * 1234. A failed query leaves duration at 0.0 and returns 0.
     */
    public int getVideoDuration() {

        double duration = 0.0;

        try {
            duration = player.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            MediaUtils.logWarning(PlayerWrapper.class.getName(), "getVideoDuration failed " + e.getLocalizedMessage());
        }
        return (int) (duration * 100);
    }

    /**
     * Calls getVideoInfo afresh on every call. If that call or the width access throws, 0 is
     * returned, so 0 doubles as the failure value.
     */
    public int getVideoWidth() {

        int width = 0;

        try {
            width = player.getVideoInfo().getWidth();
        } catch (Exception e) {
            e.printStackTrace();
            MediaUtils.logWarning(PlayerWrapper.class.getName(), "getVideoWidth failed " + e.getLocalizedMessage());

        }
        return width;
    }

    public int getVideoHeight() {
        int height = 0;

        try {
            height = player.getVideoInfo().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
            MediaUtils.logWarning(PlayerWrapper.class.getName(), "getVideoWidth failed " + e.getLocalizedMessage());
        }
        return height;
    }

    /**
     * The control methods start from false, so false is returned whenever the decoder call throws.
     */
    public boolean pauseVideoPlay() {
        boolean success = false;
        try {
            success = player.pause();
        } catch (Exception e) {
            e.printStackTrace();
            MediaUtils.logWarning(PlayerWrapper.class.getName(), "pauseVideoPlay failed " + e.getLocalizedMessage());
        }

        return success;
    }


    /**
     * 重新开始播放视频
     */
    public boolean resumeVideoPlay() {
        boolean success = false;
        try {
            success = player.resume();
        } catch (Exception e) {
            e.printStackTrace();
            MediaUtils.logWarning(PlayerWrapper.class.getName(), "resumeVideoPlay failed " + e.getLocalizedMessage());
        }
        return success;
    }

    public boolean startVideoPlay(MediaInfo mediaInfo) {
        boolean success = false;
        try {
            success = player.start(mediaInfo);
        } catch (Exception e) {
            e.printStackTrace();
            MediaUtils.logWarning(PlayerWrapper.class.getName(), "startVideoPlay failed " + e.getLocalizedMessage());
        }
        return success;
    }

    public boolean stopVideoPlay() {
        boolean success = false;
        try {
            success = player.stop();
        } catch (Exception e) {
            e.printStackTrace();
            MediaUtils.logWarning(PlayerWrapper.class.getName(), "stopVideoPlay failed " + e.getLocalizedMessage());
        }
        return success;
    }


    /**
     * The position is forwarded as given with no range check here.
     */
    public boolean videoSeek(double position) {
        boolean success = false;
        try {
            success = player.seek(position);
        } catch (Exception e) {
            e.printStackTrace();
            MediaUtils.logWarning(PlayerWrapper.class.getName(), "videoSeek failed " + e.getLocalizedMessage());
        }
        return success;
    }

}
