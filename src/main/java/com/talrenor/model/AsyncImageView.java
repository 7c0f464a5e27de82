/*
 * An ImageView that shows a given bitmap, or the noimage drawable when the bitmap is null, and
 * records each shown bitmap in the shared thumbnail cache; exceptions thrown while drawing are
 * printed instead.
 */
package com.talrenor.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.media.cache.ThumbnailCache;

import com.talrenor.camarama.R;

public class AsyncImageView extends ImageView {

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap,String key) {
		if (bitmap == null) {
			setImageResource(R.drawable.noimage);
		} else {
			setImageBitmap(bitmap);
			// Only non-null bitmaps are cached, so a failed load adds no entry under key.
			ThumbnailCache.getInstance().putThumb(key, bitmap);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
