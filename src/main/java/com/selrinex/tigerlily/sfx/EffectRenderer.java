/*
 * Composites a drawable resource stretched over a bitmap, returning a new ARGB_8888 bitmap the
 * base's size.
 */
package com.selrinex.tigerlily.sfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class EffectRenderer {
	
	public static Bitmap render(Context context, Bitmap base, int overlayBitmapId){
		Bitmap ret = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(ret);
		Rect srcRect = new Rect(0,0,base.getWidth(),base.getHeight());
		// Output matches the base size, so the same rect copies the base 1:1.
		Rect destRect = srcRect;
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		canvas.drawBitmap(base, srcRect, destRect, paint);
		Bitmap overlayBitmap = BitmapFactory.decodeResource(context.getResources(), overlayBitmapId);
		// If the resource cannot be decoded, the result is just the copy of the base.
		if(overlayBitmap!=null){
			Rect overlayRect = new Rect(0,0,overlayBitmap.getWidth(),overlayBitmap.getHeight());
			// Overlay is scaled with filtering to the base's bounds, e.g. 100x100 over a 400x300
			// base.
			canvas.drawBitmap(overlayBitmap, overlayRect, destRect, paint);
		}
		
		return ret;
	}
}
