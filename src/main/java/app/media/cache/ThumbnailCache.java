/*
 * Keeps decoded bitmaps in three places: an LRU memory cache of full images keyed by path, a
 * separate LRU cache of thumbnails keyed by file name, and JPEG copies on disk under cache
 * subfolders "video" and "image". The constructor only creates those folders, and init must run
 * before put, putThumb, get, getThumb or recycleAll, because it builds the caches and the map they
 * use. get with checkDisk falls back to the disk copy and puts the decoded result back into
 * memory.
 */
package app.media.cache;

import androidx.collection.LruCache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.talrenor.wificamera.AppBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ThumbnailCache {
	
	private static ThumbnailCache instance;
	/**
	 * Uses the external cache directory when external storage is mounted or not removable, and the
	 * internal cache directory otherwise; it is chosen once, when the singleton is built.
	 */
	private String cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
			|| !Environment.isExternalStorageRemovable() ? AppBase.getInstance().getExternalCacheDir()
			.getPath() : AppBase.getInstance().getCacheDir().getPath();
	private LruCache<String, Bitmap> memoryCache;
	private LruCache<String, Bitmap> thumbCache;
	private Map<String,Bitmap> recycleMap;
	
	/**
	 * mkdir creates only the last level, so cacheDir itself must already exist.
	 */
	private ThumbnailCache(){
		File imageDir = new File(cacheDir + "/video/");
		if (!imageDir.exists()) {
			imageDir.mkdir();
		}
		imageDir = new File(cacheDir + "/image/");
		if (!imageDir.exists()) {
			imageDir.mkdir();
		}
	};
	
	/**
	 * The disk name comes from the source file name: "/sd/A.MP4" becomes cacheDir/video/A.jpg and
	 * "/sd/x.jpg" becomes cacheDir/image/x.jpg. With neither suffix the target is cacheDir itself,
	 * and opening it for writing fails into the catch.
	 */
	private void saveToDisk(String path, Bitmap bitmap) {
		StringBuffer sb = new StringBuffer();
		sb.append(cacheDir);
		if (MediaUtils.isVideoFile(path.toLowerCase())) {
			sb.append("/video");
			sb.append(path.substring(path.lastIndexOf("/"),path.lastIndexOf(".")));
			sb.append(".jpg");
		}else if (MediaUtils.isImageFile(path.toLowerCase())) {
			sb.append("/image");
			sb.append(path.substring(path.lastIndexOf("/")));
		}
		File cacheFile = new File(sb.toString());
		if (!cacheFile.exists()){
			try {
				cacheFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		// Writes a full-quality JPEG, replacing any earlier copy of the same name.
		try (FileOutputStream out = new FileOutputStream(cacheFile)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Builds the same name as saveToDisk, so both must change together. Out of memory empties both
	 * memory caches and returns null.
	 */
	private Bitmap loadFromDisk(String path){
		Bitmap bm = null;
		StringBuffer sb = new StringBuffer();
		sb.append(cacheDir);
		if (MediaUtils.isVideoFile(path.toLowerCase())) {
			sb.append("/video");
			sb.append(path.substring(path.lastIndexOf("/"),path.lastIndexOf(".")));
			sb.append(".jpg");
		}else if (MediaUtils.isImageFile(path.toLowerCase())) {
			sb.append("/image");
			sb.append(path.substring(path.lastIndexOf("/")));
		}
		File cacheFile = new File(sb.toString());
		if (cacheFile.exists()){
			try{
				bm = BitmapFactory.decodeFile(sb.toString());
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				ThumbnailCache.getInstance().clearThumbs();
				ThumbnailCache.getInstance().clearMemory();
			}
			// toDisk is false because the file already exists on disk.
			if (bm != null)
				put(path, bm, false);
		}
		return bm;
	}
	
	public static ThumbnailCache getInstance(){
		if (instance == null){
			instance = new ThumbnailCache();
		}
		return instance;
	}
	
	/**
	 * Null bitmaps are ignored; an existing entry for the path is dropped first, then replaced.
	 */
	public void put(String path, Bitmap bitmap, boolean toDisk){
		if (bitmap != null){
			memoryCache.remove(path);
			memoryCache.put(path, bitmap);
			if (toDisk)
				saveToDisk(path,bitmap);
		}
	}
	
	public void putThumb(String path, Bitmap bitmap){
		if (bitmap != null){
			thumbCache.remove(path);
			thumbCache.put(path, bitmap);
		}
	}
	
	/**
	 * Recycles every live bitmap in the map, then empties it.
	 */
	public void recycleAll() {
		if(!recycleMap.isEmpty()) {
			Set<Map.Entry<String, Bitmap>> set = recycleMap.entrySet();
			Iterator<Map.Entry<String, Bitmap>> it = set.iterator();
			while(it.hasNext()){
				Map.Entry<String, Bitmap> me = it.next();
				Bitmap bmp = me.getValue();
				if(bmp != null && !bmp.isRecycled()){
					bmp.recycle();
				}
			}
			recycleMap.clear();
		}
	}
	
	/**
	 * Deletes only the files directly inside each subfolder; the subfolders and any files at the
	 * top level stay.
	 */
	public synchronized void clearDiskCache(){
		File file = new File(cacheDir);
		if (!file.exists()){
			return;
		}else if(file.isDirectory()){
			for (File item : file.listFiles()){
				if (item.isDirectory()){
					for (File subitem : item.listFiles()){
						subitem.delete();
					}
				}
			}
		}
	}
	
	public synchronized void clearMemory(){
		if (memoryCache!=null){
			memoryCache.evictAll();
		}
	}

	public synchronized void clearThumbs(){
			if (thumbCache!=null){
				thumbCache.evictAll();
			}
	}
	
	public Bitmap get(String path, boolean checkDisk){
		Bitmap bm = memoryCache.get(path);
		if (bm==null && checkDisk)
			bm = loadFromDisk(path);
		return bm;
	}
	
	public Bitmap getThumb(String path){
		if (path == null)
			return null;
		return thumbCache.get(path);
	}
	

	
	/**
	 * Each cache gets a fifth of the app's memory class: at 256 MB that is 1024*1024*256/5 =
	 * 53687091 bytes per cache. Calling init again replaces both caches, dropping their entries.
	 */
	public void init(Context context){
		int memoryClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		int cacheSize = 1024 * 1024 * memoryClass / 5;
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {	
				// Size in bytes, so a 320x160 ARGB_8888 bitmap counts 1280*160 = 204800.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		thumbCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {	
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		
		recycleMap = new HashMap<String,Bitmap>();
	}
}
