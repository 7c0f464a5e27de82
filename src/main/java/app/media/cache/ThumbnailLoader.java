/*
 * Loads thumbnails off the UI thread with a five-thread pool and shows them through a Handler
 * bound to the thread that first calls getInstance, which therefore needs a Looper. Local items go
 * through ThumbnailCache memory and disk first; a miss is decoded in the background, reshaped by
 * the native synthesizer into a 320x160 image, stored in memory and on disk, then posted to the
 * view. Remote items use the thumbnail cache by file name and fetch frame data from
 * CameraManager's media manager. Each view's tag names its current item, so a late result for a
 * reused view does not replace that view's image. shutdown stops the pool and resume rebuilds it.
 */
package app.media.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import app.model.FrameData;
import app.camera.control.CameraManager;

import com.talrenor.camarama.R;
import com.talrenor.medialibrary.RemoteMediaItem;
import com.talrenor.model.AsyncImageView;
import com.talrenor.model.MediaItem;
import com.talrenor.model.MediaType;
import com.talrenor.wificamera.AppBase;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mt.libpanoview.common.NativeObject;

public class ThumbnailLoader{
	private static ThumbnailLoader instance;
	private ExecutorService executor = Executors.newFixedThreadPool(5);
	final Handler handler = new Handler();
	
	public static ThumbnailLoader getInstance(){
		if (instance ==null)
			instance = new ThumbnailLoader();
		return instance;
	}
	
	/**
	 * 按缩略图尺寸计算采样率，宽高都大于目标尺寸时才采样
	 * @return inSampleSize
	 */
	private int computeSampleSize(BitmapFactory.Options options) {         
	    // Example: a 4000x2000 image gives ceil(4000/320) = 13 and ceil(2000/160) = 13, so 13; a
	    // 300x2000 image has a width ratio of 1 and is not sampled.
	    int heightRatio = (int)Math.ceil(options.outHeight/ (float)SRC_HIGHT); 
	    int widthRatio = (int)Math.ceil(options.outWidth/ (float) SRC_WIDTH); 
	    heightRatio = heightRatio>1? heightRatio:1;
	    widthRatio = widthRatio>1? widthRatio:1;
	    int sampleSize = widthRatio>heightRatio?widthRatio:heightRatio;
	    return heightRatio>1 && widthRatio >1? sampleSize : 1;
	}

	
	/**
	 * Output size of the native synthesizer; makeThumbnail builds its result bitmap at this size.
	 */
	private static final int DST_WIDTH = 320;
	private static final int DST_HIGHT = 160;
	private static final int SRC_WIDTH = DST_WIDTH;
	private static final int SRC_HIGHT = DST_HIGHT;

	private Bitmap loadThumbnail(MediaItem item) {
		Bitmap bm = null;
		if (item.type == MediaType.LOCAL_VIDEO){
			// Retries video frame extraction up to five times and stops at the first non-null
			// frame.
			for (int i=0;i<5;i++){
				bm = ThumbnailUtils.createVideoThumbnail(item.getPath(),Thumbnails.MINI_KIND);
				if (bm != null)
					break;
			}
			if (bm != null)
				bm = makeThumbnail(bm,item.getPath(),item.type);
			return bm;
		}else
		{
			BitmapFactory.Options options= new BitmapFactory.Options();  
	        // The bounds-only pass returns no bitmap and just fills outWidth and outHeight for
	        // computeSampleSize.
	        options.inJustDecodeBounds = true;
			bm = BitmapFactory.decodeFile(item.getPath(),options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = computeSampleSize(options);
			try {
				bm = BitmapFactory.decodeFile(item.getPath(), options);
				if (bm != null)
					bm = makeThumbnail(bm, item.getPath(), item.type);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				bm = null;
				ThumbnailCache.getInstance().clearMemory();
			}
		}
		return bm;
	}
	/**
	 * Copies the pixels into a byte array and passes it to the native call for the media type;
	 * remote types send the path they are given. The error code starts at 1000, so other media
	 * types and failed video copies return the input bitmap unchanged.
	 */
	final Bitmap makeThumbnail(Bitmap bitmap, String filepath, MediaType mediaType){
		int error = 1000;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// 204800 equals 320*160*4, one ARGB_8888 frame at the target size, which
		// copyPixelsFromBuffer reads back on success.
		final byte[] dest = new byte[204800];
		if (mediaType == MediaType.LOCAL_PHOTO){
			ByteBuffer jpgBb = ByteBuffer.allocate(w*h*4);
			bitmap.copyPixelsToBuffer(jpgBb);
			error = NativeObject.getInstance().synthjpgthumb(filepath,w,h,jpgBb.array(), dest, DST_WIDTH, DST_HIGHT);
	
		}else
		if (mediaType == MediaType.LOCAL_VIDEO){
			ByteBuffer mp4Bb = null;
			boolean argb8888 = false;
			// ARGB_8888 uses 4 bytes per pixel, any other config 2, and the flag tells the native
			// side which layout it gets.
			if (bitmap.getConfig()==Bitmap.Config.ARGB_8888){
				mp4Bb = ByteBuffer.allocate(w*h*4);
				argb8888 = true;
			}
			else{
				mp4Bb = ByteBuffer.allocate(w*h*2);
			}
			try{
				bitmap.copyPixelsToBuffer(mp4Bb);
				error = NativeObject.getInstance().synthmp4thumb(filepath, w, h, mp4Bb.array(), dest, DST_WIDTH, DST_HIGHT,argb8888?1:0);
			}catch(Exception e){
				e.printStackTrace();
				error = 1000;
			}
		}else
		if (mediaType == MediaType.REMOTE_VIDEO || mediaType == MediaType.REMOTE_PHOTO){
			ByteBuffer mp4Bb = ByteBuffer.allocate(w*h*4);
			bitmap.copyPixelsToBuffer(mp4Bb);
			error = NativeObject.getInstance().synthcamerathumb(filepath, w, h,mp4Bb.array(), dest, DST_WIDTH, DST_HIGHT);
		}
		
		// A result below 1000 counts as success: the source bitmap is recycled and the new 320x160
		// one returned.
		if (error < 1000){
			Bitmap thumb = Bitmap.createBitmap(DST_WIDTH, DST_HIGHT, Bitmap.Config.ARGB_8888);
			thumb.copyPixelsFromBuffer(ByteBuffer.wrap(dest));
			if (!bitmap.isRecycled())
				bitmap.recycle();
			bitmap = thumb;
		}
		return bitmap;
	}
	

	public void displayThumbnail(final ImageView view, final MediaItem item, final boolean cacheOnly){
		// Shows the placeholder first so a recycled view never keeps a previous item's image while
		// loading; the tag names the item the view shows now.
		view.setImageResource(R.drawable.noimage);
		view.setTag(item);
		// checkDisk is true, so a disk hit is decoded on the calling thread.
		Bitmap bm = ThumbnailCache.getInstance().get(item.getPath(),true);
		if (bm != null){
			view.setImageBitmap(bm);
		}else{
			// With cacheOnly, or with the pool shut down, a miss keeps the placeholder and starts
			// no load.
			if (!cacheOnly){
				if (executor.isShutdown())return;
				executor.submit(new Runnable(){

					@Override
					public void run() {
						Bitmap bitmap = loadThumbnail(item);
						if (bitmap!= null){
							// Stores in memory and on disk from the worker thread before posting
							// to the UI.
							ThumbnailCache.getInstance().put(item.getPath(), bitmap, true);
							handler.post(new Runnable(){
								@Override
								public void run() {
									// A view reused for another item meanwhile keeps that item's image.
									if (view.getTag() != item) return;
									view.setImageBitmap(bitmap);
							        view.invalidate();
							        if (item.type == MediaType.LOCAL_VIDEO){
										android.view.animation.Animation animation = AnimationUtils.loadAnimation(AppBase.getInstance().getBaseContext(),
										android.R.anim.fade_in);
										view.setAnimation(animation);
										animation.start();
							        }
								}
							});
						}					
					}
				});
			}
		}
	}
	
	public void displayRemoteThumbnail(final AsyncImageView view, final RemoteMediaItem item, final boolean cacheOnly){
		view.setImageResource(R.drawable.noimage);
		view.setTag(item);
		// Items with no remote info keep the placeholder.
		if (item.remoteInfo == null)return;
		Bitmap bm = ThumbnailCache.getInstance().getThumb(item.getFileName());
		if (bm != null){
			view.setImageBitmap(bm);
		}else{
			view.setImageResource(R.drawable.noimage);
			if (cacheOnly)
				return;
			if(executor.isShutdown())return;
			executor.submit(new RemoteThumbTask(this,item,view));
		}
	}

	/**
	 * Runs on the pool: fetches the remote thumbnail frame, decodes it and posts a ThumbShowTask
	 * to the UI thread. Media types other than remote photo or video fetch nothing, and no post
	 * happens then.
	 */
	class RemoteThumbTask implements Runnable{
		final ThumbnailLoader loader;
		final RemoteMediaItem item;
		final AsyncImageView view;
		
		RemoteThumbTask(ThumbnailLoader outter,final RemoteMediaItem item, final AsyncImageView view){
			this.loader = outter;
			this.item = item;
			this.view = view;
		}
		
		@Override
		public void run() {
			FrameData data = null;
			Bitmap bitmap = null;
			if (item.type == MediaType.REMOTE_PHOTO){
				data = CameraManager.getInstance().getMediaManager().getThumbnail(item.remoteInfo);
			}else if (item.type == MediaType.REMOTE_VIDEO){
				data = CameraManager.getInstance().getMediaManager().getThumbnail(item.remoteInfo);
			}
			if (data != null){
				try{
					bitmap = BitmapFactory.decodeByteArray(data.getBytes(), 0, data.getCount());
					if (bitmap!=null){
						// 宽高比为2:1时合成全景缩略图
						if (bitmap.getWidth() == bitmap.getHeight()*2){
							bitmap = loader.makeThumbnail(bitmap,AppBase.getInstance().getConfigPath(),item.type);
						}				
						loader.handler.post(new ThumbShowTask(this,bitmap));
					}
				}catch(OutOfMemoryError e){
					e.printStackTrace();
					ThumbnailCache.getInstance().clearMemory();
					ThumbnailCache.getInstance().clearThumbs();
				}
			}
		}
		
		class ThumbShowTask implements Runnable{
			final RemoteThumbTask task;
			final Bitmap bitmap;
			ThumbShowTask(RemoteThumbTask outter, final Bitmap bitmap){
				this.task = outter;
				this.bitmap = bitmap;
			}

			@Override
			public void run() {
				// Uses the item captured by the enclosing task, which equals task.item. A view reused
				// for another item meanwhile keeps that item's image; the thumbnail is cached all the same.
				if (task.view.getTag() != item) {
					ThumbnailCache.getInstance().putThumb(item.getFileName(), bitmap);
					return;
				}
				task.view.setImage(bitmap,item.getFileName());
	        
				android.view.animation.Animation animation = AnimationUtils.loadAnimation(AppBase.getInstance().getBaseContext(),
				android.R.anim.fade_in);
				task.view.setAnimation(animation);
				animation.start();
			}		
		}
	}
	
	/**
	 * Required after shutdown, since the display methods do nothing while the pool is shut down.
	 */
	public void resume(){
		 if(executor.isShutdown()) executor = Executors.newFixedThreadPool(5);
	}
	
	/**
	 * Queued tasks may finish for up to 5 seconds; after that shutdownNow drops them and
	 * interrupts running ones, and a second 5-second wait follows. If this thread is interrupted
	 * it forces shutdown and restores its interrupt flag.
	 */
	public void shutdown(){
		if(executor.isShutdown())
			return;
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
            	executor.shutdownNow();
                if (!executor.awaitTermination(5, TimeUnit.SECONDS))
                	executor.shutdownNow();
            }
        } catch (InterruptedException ie) {
        	executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
	}


}
