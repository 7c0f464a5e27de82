/*
 * Starts either the native ImageStitch call on a new thread or a video conversion through
 * VideoOperation, and passes progress and completion on to one replaceable listener. The running
 * flag is set when a job starts and cleared on finish or cancel, which is what isConverting
 * returns. Video progress comes back through the ProgressListener callbacks this class implements
 * for its VideoOperation.
 */
package com.talrenor.model;

import android.content.Context;

import app.media.cache.MediaUtils;

import com.talrenor.camarama.R;

import mt.libpanoview.common.NativeObject;

public class MediaConverter implements VideoOperation.ProgressListener {
	
	private Context context;
	private ConvertListener callback;
	private VideoOperation converter;
	private boolean running;
	
	public MediaConverter(Context context, ConvertListener callback){
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onProgress(float progress) {
		// Caps progress at 100, and the int cast then truncates, so 42.9 is reported as 42.
		if(progress>100.f)
			progress = 100;
		if(this.callback!= null)
			this.callback.onProgress((int)progress);
	}

	@Override
	public void onFinished(boolean success) {
		this.running = false;
		if(callback != null)
			this.callback.onFinished(success);
	}
	
	public boolean isConverting(){
		return running;
	}
	
	public void setListener(ConvertListener callback){
		this.callback = callback;
	}
	
	public void startImageStitch(final String inputPath, final String outputPath, final int rotation, final int quality){
		this.running = true;
		new Thread(){
			@Override
			public void run() {
				super.run();
				// The last argument is 1 + quality capped at 2, so quality 0 gives 1 and quality 1
				// or more gives 2.
				int rc = NativeObject.getInstance().ImageStitch(inputPath, outputPath, rotation, 0, Math.min(1 + quality, 2));
				running = false;
				// Runs on the worker thread, not the UI thread, and a return code of 0 counts as
				// success.
				if(callback != null)
					callback.onFinished(rc == 0);
			}
		}.start();
	}
	
	public void startConvert(String inputPath, String outputPath, int startMs, int lengthMs, int rotation, int quality){
		this.running = true;
		converter = new VideoOperation(this);
		int rc = converter.prepare(inputPath, outputPath, startMs, lengthMs, rotation, quality);
		// A nonzero prepare code is shown in a toast with the code, and the converter is stopped
		// before returning.
		if(rc != 0){
			MediaUtils.showToast(context, context.getString(R.string.convert_failed)+"(ErrCode:"+rc+")");
			if(converter != null){
				converter.stop();
			}
			return;
		}
		converter.start();
	}
	
	public void cancel(){
		this.running = false;
		if(converter != null){
			converter.stop();
		}
	}
	
	public interface ConvertListener{
		void onProgress(int progress);
		void onFinished(boolean success);
	}

}
