/*
 * A square view that draws a background image and bends a rainbow bitmap along a path the user
 * drags. Touch events collect points at least about 38.7 px apart, plus a unit normal per point.
 * onDraw turns the points and normals into a two-row mesh for drawBitmapMesh. The path leaves as
 * fractions of the canvas size through getPoints and returns through setPoints, to be rescaled on
 * the next draw.
 */
package com.selrinex.tigerlily;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RainbowView extends View {
	// source region of the image and destination region of the canvas
	private Rect imageBounds = new Rect();
	/**
	 * Filled by onDraw from the canvas clip; render, getPoints and restored-point scaling all
	 * depend on it.
	 */
	private Rect canvasBounds = new Rect();
	
	private List<PointF> points = new LinkedList<PointF>();
	/**
	 * Kept the same length as points, one unit normal per point, so the mesh's offset row lines up
	 * with its base row.
	 */
	private List<PointF> normals = new LinkedList<PointF>();
	private Paint paint = new Paint();
	private Bitmap image; // may be null
	private final Bitmap rainbow;
	private boolean rainbowVisibility = true;
	private PointF lastPoint;
	/**
	 * Size-relative points waiting for onDraw, which knows the canvas size; null when none are
	 * pending.
	 */
	private List<PointF> restoredPoints;

	public RainbowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(4);
		lastPoint = null;
		rainbow = BitmapFactory.decodeResource(getResources(), R.drawable.rainbow);
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		// always make a square view
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Takes the smaller offered size for both sides, so 1080 by 1500 gives a 1080 by 1080
		// view.
		int minDimens = Math.min(width, height);
		setMeasuredDimension(minDimens, minDimens);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Each new touch starts a fresh path, discarding the previous rainbow.
			points = new LinkedList<PointF>();
			normals = new LinkedList<PointF>();
			lastPoint = null;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			float dx = 0, dy = 0;
			if (lastPoint != null) {
				dx = event.getX() - lastPoint.x;
				dy = event.getY() - lastPoint.y;
			}
			// A point is kept only if it lies more than sqrt(1500), about 38.7 px, from the last
			// kept point: a move of (30,30) gives 1800 and is kept, while (20,30) gives 1300 and
			// is skipped. The gap also keeps the normal's length non-zero.
			if (lastPoint == null || dx*dx + dy*dy > 1500f /* mininum distance^2 */) {
				PointF point = new PointF(event.getX(), event.getY());
				points.add(point);
				if (lastPoint != null) {
					// Rotating the segment by 90 degrees gives its normal; for a segment (10,0)
					// this is (0,10), normalised to (0,1).
					PointF normal = new PointF(-(point.y - lastPoint.y), point.x - lastPoint.x);
					float length = normal.length();
					normal.x /= length;
					normal.y /= length;
					if (normals.size() == 0)
						normals.add(normal);
					normals.add(normal);
				}
				lastPoint = point;
				invalidate();
				return true;
			}
		}
		return false;
	}
	
	public void setImage(Bitmap image) {
		this.image = image;
		if (this.image != null) {
			imageBounds = new Rect(0, 0, image.getWidth(), image.getHeight());
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.getClipBounds(canvasBounds);

		// restored points are relative to the canvas size
		if (restoredPoints != null) {
			points = new ArrayList<PointF>(restoredPoints.size());
			lastPoint = null;
			for (PointF point : restoredPoints) {
				// Fractions are scaled to the current canvas, so (0.5, 0.25) on an 800 by 800
				// canvas becomes (400, 200); normals are then built as in onTouchEvent.
				point = new PointF(point.x*canvasBounds.width(), point.y*canvasBounds.height());
				points.add(point);
				if (lastPoint != null) {
					PointF normal = new PointF(-(point.y - lastPoint.y), point.x - lastPoint.x);
					float length = normal.length();
					normal.x /= length;
					normal.y /= length;
					if (normals.size() == 0)
						normals.add(normal);
					normals.add(normal);
				}
				lastPoint = point;
			}
			restoredPoints = null;
		}
		
		// Strip width is 50 dp converted to pixels; at density 2 this is 100 px.
		int rainbowWidth = (int)(50 * getResources().getDisplayMetrics().density);
		
		if (image != null) {
			canvas.drawBitmap(image, imageBounds, canvasBounds, null);
		} else {
			canvas.drawColor(Color.GRAY);
		}
		if (rainbowVisibility && points.size() > 1) {
			// The mesh is points.size()-1 cells wide and 1 cell high, needing (n)(2)(2) floats:
			// the first pass writes the path itself, the second writes it shifted by rainbowWidth
			// along each normal.
			float[] vertices = new float[points.size() * 4];
			int i = 0;
			for (int j = 0; j < 2; ++j) {
				Iterator<PointF> pointIter = points.iterator();
				Iterator<PointF> normalIter = normals.iterator();
				while (pointIter.hasNext() && normalIter.hasNext()) {
					PointF point = pointIter.next();
					PointF normal = normalIter.next();
					vertices[i*2] = point.x + rainbowWidth * normal.x * j;
					vertices[i*2+1] = point.y + rainbowWidth * normal.y * j;
					++i;
				}
			}
			canvas.drawBitmapMesh(rainbow, points.size() - 1, 1, vertices, 0, null, 0, paint);
		}
	}
	
	public Bitmap render() {
		// Relies on canvasBounds having a size from an earlier on-screen draw; onDraw then reads
		// the new canvas's clip, which equals the bitmap's bounds.
		Bitmap ret = Bitmap.createBitmap(canvasBounds.width(), canvasBounds.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(ret);
		onDraw(canvas);
		return ret;
	}
	
	public void setRainbowVisibility(boolean visible) {
		rainbowVisibility = visible;
		invalidate();
	}

	public ArrayList<PointF> getPoints()
	{
		ArrayList<PointF> ret = new ArrayList<PointF>(points.size());
		for (PointF point : points) {
			// Dividing by the canvas size makes the points size-independent; x=400 on an 800 px
			// canvas is saved as 0.5.
			ret.add(new PointF(point.x / canvasBounds.width(), point.y / canvasBounds.height()));
		}
		return ret;
	}
	
	public void setPoints(ArrayList<PointF> newPoints)
	{
		restoredPoints = newPoints;
	}
}
