/*
 * Copies each image Picasso loads onto a new bitmap of the same size and config. It then draws the
 * main_icon_map_mark drawable over the copy, centred horizontally, with its bottom edge on the
 * image's vertical centre. key lets Picasso tell this result apart in its cache.
 */
package com.velrero.ui.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.velrero.R;
import com.squareup.picasso.Transformation;

/**
 * Extension of Picasso Transformation class
 * 
 */
public class MapTransform implements Transformation {
	
	private int mWidth, mHeight;
    private Context mContext;
	
	public MapTransform(final Context context) {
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
        // With a 200x100 source and a 40x50 marker, left is 100 - 20 = 80 and top is 50 - 50 = 0,
        // so the marker's tip lands on the centre point.
        canvas.drawBitmap(mapMarkBitmap, source.getWidth() / 2 - mapMarkBitmap.getWidth() / 2,
                source.getHeight() / 2 - mapMarkBitmap.getHeight(), null);
        
        // Picasso expects a transformation that returns a new bitmap to recycle the source it was
        // given.
        source.recycle();
        mapMarkBitmap.recycle();
        
        return resultBitmap;
	}
	
	@Override
	public String key() {
		
		return MapTransform.class.getCanonicalName();
	}
}
