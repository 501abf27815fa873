/*
 * Draws the main_icon_map_mark drawable over a same-size copy of each image Picasso loads, centred
 * horizontally with its bottom edge at the image's vertical midpoint, and recycles the source. key
 * returns the canonical class name, so every instance shares one cache key whatever Context it
 * holds.
 */
package com.velrero.ui.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.velrero.R;
import com.squareup.picasso.Transformation;

public class TakePhotoTransform implements Transformation {
	
	private int mWidth, mHeight;
    private Context mContext;
	
	public TakePhotoTransform(final Context context) {
        mContext = context;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		mWidth = source.getWidth();
		mHeight = source.getHeight();
		
        Bitmap resultBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
                
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(source, new Matrix(), null);
        
        Bitmap mapMarkBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.main_icon_map_mark);      
        // For a 300x300 source and a 30x40 marker the marker is drawn at (135, 110), ending at row
        // 150.
        canvas.drawBitmap(mapMarkBitmap, source.getWidth() / 2 - mapMarkBitmap.getWidth() / 2,
                source.getHeight() / 2 - mapMarkBitmap.getHeight(), null);
        
        source.recycle();
        mapMarkBitmap.recycle();
        
        return resultBitmap;
	}
	
	@Override
	public String key() {
		
		return TakePhotoTransform.class.getCanonicalName();
	}
}
