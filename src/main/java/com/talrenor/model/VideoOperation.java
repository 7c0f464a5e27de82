package com.talrenor.model;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Cuts [start, start + length) out of a video into an mp4: the video track is decoded and encoded
 * again as H.264 at the bit rate of the quality, the audio track is copied. The rotation is written
 * as the muxer's orientation hint. Runs on its own thread and reports onFinished once, also when
 * stopped; a stopped run leaves its partial output for the caller to remove.
 */
public class VideoOperation {
	/**
	 * Each dequeue waits at most 10 ms, so the loop comes back to check stopped even when a codec
	 * has nothing ready.
	 */
	private static final long TIMEOUT_US = 10000;

	private ProgressListener listener;
	private MediaExtractor videoExtractor;
	private MediaExtractor audioExtractor;
	private MediaCodec decoder;
	private MediaCodec encoder;
	private MediaMuxer muxer;
	private MediaFormat audioFormat;
	private ByteBuffer audioBuffer;
	private int videoTrack;
	private int audioTrack;
	private boolean audioDone;
	private long startUs;
	private long endUs;
	private long lengthUs;
	private Thread worker;
	/**
	 * stop writes this on the caller's thread and the worker loop reads it.
	 */
	private volatile boolean stopped;
	/**
	 * Set once under finish's lock, so onFinished runs at most once.
	 */
	private boolean finished;

	public VideoOperation(ProgressListener listener){
		this.listener = listener;
	}

	/**
	 * Returns 0 when ready, 1 when the input can't be read, 2 when it has no video track and 3 when
	 * the codecs or the output can't be set up.
	 */
	public int prepare(String inputPath, String outputPath, int startMs, int lengthMs, int rotation, int quality){
		// Multiplying by a long avoids int overflow: 90,000 ms becomes 90,000,000 µs.
		startUs = startMs * 1000L;
		lengthUs = lengthMs * 1000L;
		endUs = startUs + lengthUs;
		// rc follows progress. It is 1 until the video track is found and audio is chosen, and 3
		// once the codecs are being set up.
		int rc = 1;
		try {
			videoExtractor = new MediaExtractor();
			MediaFormat input = selectTrack(videoExtractor, inputPath, "video/");
			if(input == null){
				release();
				return 2;
			}
			audioExtractor = new MediaExtractor();
			audioFormat = selectTrack(audioExtractor, inputPath, "audio/");
			// With no audio track the output holds video only, and audioDone keeps copyAudio from
			// reading.
			audioDone = audioFormat == null;
			if(!audioDone)
				audioBuffer = ByteBuffer.allocate(audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024);
			rc = 3;
			int width = input.getInteger(MediaFormat.KEY_WIDTH);
			int height = input.getInteger(MediaFormat.KEY_HEIGHT);
			// Without a stated frame rate, 30 is assumed for both the encoder and the bit rate.
			int frameRate = input.containsKey(MediaFormat.KEY_FRAME_RATE) ? input.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
			// Decoded frames are handed over as bytes, so both sides take flexible YUV 4:2:0.
			input.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
			decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
			decoder.configure(input, null, null, 0);
			// The output keeps the input's size. For the bit rate below, 1920x960 at 30 fps gives
			// 5,529,600 bit/s at quality 0, and three times that at quality 2.
			MediaFormat output = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			output.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
			// Quality 0 gives 0.1 bit per pixel, each step up adds as much again.
			output.setInteger(MediaFormat.KEY_BIT_RATE, width * height * frameRate / 10 * (quality + 1));
			output.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			// One key frame per second of output.
			output.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			encoder.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// Rotation is only written into the container and the frames are not turned. A value
			// other than 0, 90, 180 or 270 throws and returns 3.
			muxer.setOrientationHint(rotation);
			// Nothing runs yet. The codecs start in transcode.
			return 0;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Releases whatever was created before the failure.
			release();
			return rc;
		}
	}

	/**
	 * Call this only after prepare returned 0. process and finish both run on the new thread.
	 */
	public void start(){
		worker = new Thread(){
			@Override
			public void run() {
				finish(process());
			}
		};
		worker.start();
	}

	/**
	 * Runs the prepared job on the caller's thread and releases it; true when the output is
	 * complete.
	 */
	private boolean process(){
		boolean success = false;
		try {
			transcode();
			// A stopped run counts as failed even when transcode returned normally.
			success = !stopped;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		try {
			release();
		} catch (RuntimeException e) {
			// the muxer could not write its header, so the output is not playable
			success = false;
		}
		return success;
	}

	/**
	 * Keeps the video track of a whole video and encodes its audio track again as AAC into an mp4,
	 * on the caller's thread, which needs no listener; true when the mp4 is complete, false also
	 * when a track is missing. It runs the cut's loop with the roles of the tracks swapped: the
	 * audio goes through the codecs in place of the video, and the video is copied in place of
	 * the audio.
	 */
	public boolean transcodeAudio(String inputPath, String outputPath){
		// The whole input is used, and no end time stops reading. startUs keeps its field value,
		// which is 0 on a fresh object.
		endUs = lengthUs = Long.MAX_VALUE;
		try {
			videoExtractor = new MediaExtractor();
			// The audio track goes into videoExtractor and the video track into audioExtractor. So
			// transcode encodes the audio again and copyAudio copies the video.
			MediaFormat input = selectTrack(videoExtractor, inputPath, "audio/");
			audioExtractor = new MediaExtractor();
			audioFormat = selectTrack(audioExtractor, inputPath, "video/");
			// Both tracks are required. Without a maximum input size, the copy buffer holds one
			// raw 4:2:0 picture: 1920x960 gives 2,764,800 bytes.
			if(input == null || audioFormat == null){
				release();
				return false;
			}
			// a compressed frame is never larger than the raw YUV 4:2:0 picture
			audioBuffer = ByteBuffer.allocate(audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : audioFormat.getInteger(MediaFormat.KEY_WIDTH) * audioFormat.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2);
			decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
			decoder.configure(input, null, null, 0);
			// Sample rate and channel count are kept. Only the codec changes, to AAC-LC at 128
			// kbit/s.
			MediaFormat output = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, input.getInteger(MediaFormat.KEY_SAMPLE_RATE), input.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
			output.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			output.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
			encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			encoder.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			release();
			return false;
		}
		// Runs on this thread and never calls finish, so onFinished is not called.
		return process();
	}

	/**
	 * A running job ends on its thread; one that never started finishes here.
	 */
	public void stop(){
		// The worker loop sees the flag on its next pass. The output left behind may be partial.
		stopped = true;
		// worker stays null until start, so only a job that never started is released and reported
		// here.
		if(worker == null){
			release();
			finish(false);
		}
	}

	/**
	 * Selects the first track whose MIME type starts with type and seeks to the key frame at or
	 * before startUs. Returns null when no track matches.
	 */
	private MediaFormat selectTrack(MediaExtractor extractor, String path, String type) throws IOException {
		extractor.setDataSource(path);
		for(int i = 0; i < extractor.getTrackCount(); i++){
			MediaFormat format = extractor.getTrackFormat(i);
			if(format.getString(MediaFormat.KEY_MIME).startsWith(type)){
				extractor.selectTrack(i);
				extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				return format;
			}
		}
		return null;
	}

	private void transcode(){
		MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
		MediaCodec.BufferInfo encoded = new MediaCodec.BufferInfo();
		boolean inputDone = false;
		boolean decodeDone = false;
		boolean outputDone = false;
		// Holds a decoded output buffer index until the encoder has room for it, and is -1 when
		// none is held.
		int pending = -1;
		decoder.start();
		encoder.start();
		while(!stopped && !outputDone){
			if(!inputDone){
				int index = decoder.dequeueInputBuffer(TIMEOUT_US);
				if(index >= 0){
					int size = videoExtractor.readSampleData(decoder.getInputBuffer(index), 0);
					long time = videoExtractor.getSampleTime();
					// End of stream is queued when the file ends or the next sample reaches endUs.
					if(size < 0 || time >= endUs){
						decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
					}else{
						decoder.queueInputBuffer(index, 0, size, time, 0);
						videoExtractor.advance();
					}
				}
			}
			// Negative codes such as try-again or format-changed leave pending below 0 and are
			// skipped.
			if(pending < 0 && !decodeDone){
				pending = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US);
				decodeDone = pending >= 0 && (decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				// frames before the start were only decoded to reach it from the key frame
				if(pending >= 0 && decoded.presentationTimeUs < startUs)
					decoded.size = 0;
				// An empty frame is dropped unless it carries end of stream, which must still
				// reach the encoder.
				if(pending >= 0 && decoded.size == 0 && !decodeDone){
					decoder.releaseOutputBuffer(pending, false);
					pending = -1;
				}
			}
			if(pending >= 0){
				int index = encoder.dequeueInputBuffer(TIMEOUT_US);
				if(index >= 0){
					ByteBuffer frame = decoder.getOutputBuffer(pending);
					// The limit is set before the position, because a position past the old limit
					// would throw.
					frame.limit(decoded.offset + decoded.size);
					frame.position(decoded.offset);
					// put throws if the encoder's input buffer is smaller than the frame.
					encoder.getInputBuffer(index).put(frame);
					// Output time starts at zero, so a frame at startUs + 40 ms is stamped 40,000
					// µs. End of stream travels on the last frame.
					encoder.queueInputBuffer(index, 0, decoded.size, Math.max(decoded.presentationTimeUs - startUs, 0), decodeDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
					decoder.releaseOutputBuffer(pending, false);
					pending = -1;
				}
			}
			int index = encoder.dequeueOutputBuffer(encoded, TIMEOUT_US);
			// The muxer can start only once the encoder reports its format. So both tracks are
			// added here, before any sample is written.
			if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
				videoTrack = muxer.addTrack(encoder.getOutputFormat());
				if(audioFormat != null)
					audioTrack = muxer.addTrack(audioFormat);
				muxer.start();
			}else if(index >= 0){
				// Codec config is already in the format given to addTrack, so it is not written as
				// a sample.
				if(encoded.size > 0 && (encoded.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0){
					muxer.writeSampleData(videoTrack, encoder.getOutputBuffer(index), encoded);
					// After each frame, audio up to that frame's time is written, which keeps the
					// two tracks interleaved.
					copyAudio(encoded.presentationTimeUs);
					// Progress is a percent of the cut: 2 s into a 10 s cut gives 20.
					if(listener != null)
						listener.onProgress(encoded.presentationTimeUs * 100.f / lengthUs);
				}
				encoder.releaseOutputBuffer(index, false);
				// The loop ends only when the encoder emits end of stream.
				outputDone = (encoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
			}
		}
		// Writes the audio left after the last video frame, up to endUs.
		if(!stopped)
			copyAudio(Long.MAX_VALUE);
	}

	/**
	 * Copies the audio samples of the range up to untilUs (output time), so both tracks interleave.
	 */
	private void copyAudio(long untilUs){
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while(!audioDone){
			audioBuffer.clear();
			int size = audioExtractor.readSampleData(audioBuffer, 0);
			long time = audioExtractor.getSampleTime();
			// Reaching endUs or the end of the file stops copying for good.
			if(size < 0 || time >= endUs){
				audioDone = true;
			}else if(time - startUs <= untilUs){
				// Samples before startUs, read because the seek landed on an earlier sync point,
				// are passed over.
				if(time >= startUs){
					info.set(0, size, time - startUs, audioExtractor.getSampleFlags());
					muxer.writeSampleData(audioTrack, audioBuffer, info);
				}
				audioExtractor.advance();
			}else{
				break;
			}
		}
	}

	/**
	 * Each field is nulled after it is released, so a second call releases nothing.
	 */
	private void release(){
		if(decoder != null)
			decoder.release();
		if(encoder != null)
			encoder.release();
		if(videoExtractor != null)
			videoExtractor.release();
		if(audioExtractor != null)
			audioExtractor.release();
		// a started muxer writes the mp4 header as it is released
		if(muxer != null)
			muxer.release();
		decoder = encoder = null;
		videoExtractor = audioExtractor = null;
		muxer = null;
	}

	private synchronized void finish(boolean success){
		if(finished)
			return;
		finished = true;
		// listener must be set here. Jobs run through start, or stopped before starting, reach
		// this line.
		listener.onFinished(success);
	}

	public interface ProgressListener{
		void onProgress(float percent);
		void onFinished(boolean success);
	}
}
