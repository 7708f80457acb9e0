/*
 * A view that plays a list of drawable resources as a looping animation. load() decodes every
 * frame, and free() recycles them and sets each slot to null. Frames must be loaded before drawing
 * shows anything. onDraw advances a fractional frame counter by the elapsed time at 25 frames per
 * second. It stretches the current frame over the clip bounds, then calls invalidate() so that
 * drawing continues every frame.
 */
package com.selrinex.tigerlily;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class BitmapSequenceView extends View {
	private static final float FPS = 25; // frames per second
	private final int[] resources;
	Bitmap[] bitmaps;
	boolean loaded = false;
	private Rect canvasBounds = new Rect();
	private Rect bitmapBounds = new Rect();
	private float frame;
	private long lastDrawTime;

	// Loads the bitmaps from resources into memory (calls getResources)
	public void load() {
		if (!loaded) {

			for (int i = 0; i < resources.length; ++i) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = true;
				// Setting both the source and the target density to 1 keeps each decoded bitmap at
				// its own pixel size instead of scaling it to the screen density.
				opts.inTargetDensity = 1;
				opts.inDensity = 1;

				bitmaps[i] = BitmapFactory.decodeResource(getResources(), resources[i], opts);
			}

			if (bitmaps.length > 0) {
				bitmapBounds.set(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
			}

			loaded = true;
		}
	}

	// Frees the loaded bitmaps from memory
	public void free() {
		if (loaded) {
			for (int i = 0; i < bitmaps.length; ++i) {
				bitmaps[i].recycle();
				bitmaps[i] = null;
			}

			loaded = false;
		}
	}

	public BitmapSequenceView(Context context, int[] resources) {
		super(context);
		this.resources = resources.clone(); // Better copy the resource list in case the underlying one changes
		bitmaps = new Bitmap[resources.length];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.getClipBounds(canvasBounds);

		long now = System.nanoTime();
		// On the first draw, the elapsed time is zero, so the animation starts on frame 0.
		if (lastDrawTime == 0) { // No previous frame yet (first draw)
			lastDrawTime = now;
		}

		// Converts nanoseconds to seconds. A 40 ms gap gives 0.04 s, and multiplying by 25 frames
		// per second moves the counter forward by exactly one frame.
		float secs = 0.000000001f * (now - lastDrawTime);
		lastDrawTime = now;

		frame += FPS * secs;

		if (bitmaps.length > 0) {
			// The cast applies before the modulo, so a frame value of 130.6 with 120 bitmaps gives
			// 130 % 120 = 10. Slots emptied by free() are skipped by the null check below.
			Bitmap bitmap = bitmaps[(int) frame % bitmaps.length];

			if (bitmap != null) {
				canvas.drawBitmap(bitmap, bitmapBounds, canvasBounds, null);
			}
		}

		invalidate();
	}
}
