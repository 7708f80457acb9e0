/*
 * Shows a bitmap behind a square crop window with dimmed side bars, lets the user drag with one
 * finger and pinch to zoom, and renders the square's contents into a new bitmap. The layout is
 * computed lazily on the first draw after setImage, signalled by transX being null; until then
 * touches are ignored and no crop is returned. Live gesture values scalar, nTransX and nTransY
 * drive the matrix through applyTransform, and are committed to scale, transX and transY on
 * ACTION_UP so the next gesture starts from them.
 */
package com.selrinex.tigerlily.trimmer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TrimmerView extends View{

	private final Paint fillPaint = new Paint(), linePaint = new Paint(), bitmapPaint = new Paint();
	private Rect bounds = new Rect();
	private Bitmap image;
	private Canvas savedCanvas;

	PointF startCoords;
	PointF pCoords1 = new PointF();
	PointF pCoords2 = new PointF();
	private float startDist;

	private Matrix matrix = new Matrix();

	private float scale = 1, scalar = 1;


	float nTransX = 0, nTransY = 0;
	/**
	 * Null means the layout has not been computed since the last setImage.
	 */
	Float transX = null, transY = null;

	private Rect borderRect1 = new Rect(),//top or left 
	borderRect2 = new Rect(),//bottom or right
	picRect = new Rect();//the frame around the picture

	/**
	 * Side of the crop square and of the output bitmap.
	 */
	int finalDimens = 0;
	/**
	 * Offsets that map view coordinates into crop-square coordinates, equal to minus the leading
	 * bar's size.
	 */
	float postXTrans = 0,
			postYTrans = 0;
	float minScale = 0;

	
	public TrimmerView(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		fillPaint.setColor(Color.argb(127, 0, 0, 0));
		fillPaint.setStyle(Paint.Style.FILL);
		
		linePaint.setStrokeWidth(3);
		linePaint.setColor(Color.rgb(200, 200, 200));
		linePaint.setStyle(Paint.Style.STROKE);
		
		bitmapPaint.setAntiAlias(true);
	}

	public void setImage(Bitmap image){
		this.image = image;
		transY = null;
		transX = null;
		invalidate();
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);

		canvas.getClipBounds(bounds);


		if(image!=null){
			if(transX==null){
				nTransX = transX = new Float(bounds.centerX());
				nTransY = transY = new Float(bounds.centerY());

				finalDimens = Math.min(bounds.width(), bounds.height());

				boolean portrait = false;
				if(bounds.height()>bounds.width())
					portrait = true;

				//scale the image so that the smallest dimension will be exactly the size the small square

				float squareSize = finalDimens,
						imageWidth = image.getWidth(),
						imageHeight = image.getHeight();

				

				float scaleW = squareSize/imageWidth;
				float scaleH = squareSize/imageHeight;
				// The larger factor makes the image cover the square; a 1000x500 image in a 500
				// square gives max(0.5, 1) = 1.
				scale = Math.max(scaleW, scaleH);

				scalar = scale;
				minScale = scale; //constraining min scale to prevent space around the small square

				if(portrait){
					// Bars fill the space above and below the centred square; the frame between
					// them is widened 5 px on each side.
					borderRect1 = new Rect(bounds.left,bounds.top, bounds.right, (int)((bounds.bottom-squareSize)/2));
					borderRect2 = new Rect(bounds.left,(int)((bounds.bottom-squareSize)/2+squareSize), bounds.right, bounds.bottom);
					picRect = new Rect(borderRect1.left-5,borderRect1.bottom,borderRect2.right+5,borderRect2.top);
					postXTrans = 0;
					postYTrans = -borderRect1.bottom;
				}else{
					borderRect1 = new Rect(bounds.left,bounds.top, (int)((bounds.right-squareSize)/2), bounds.bottom);
					borderRect2 = new Rect((int)((bounds.right-squareSize)/2+squareSize),bounds.top, bounds.right ,bounds.bottom);
					picRect = new Rect(borderRect1.right, borderRect1.top-5,borderRect2.left,borderRect2.bottom+5);
					postXTrans = -borderRect1.right;
					postYTrans = 0;
				}

				// translate the image so that it is centered initially
				applyTransform();

			}
			canvas.drawBitmap(image, matrix, bitmapPaint);

		}
		canvas.drawRect(borderRect1, fillPaint);
		canvas.drawRect(borderRect2, fillPaint);
		canvas.drawRect(picRect, linePaint);

		savedCanvas = canvas;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(transX==null) return true; // no image drawn yet: nothing to move
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			// A new gesture clears the anchors so the first move event sets them.
			startDist = -1;	
			startCoords = null;
		}else if(event.getAction()==MotionEvent.ACTION_MOVE){
			if(event.getPointerCount()==1){
				if(startCoords==null){
					startCoords = new PointF(event.getX(0),event.getY(0));
				}	
				PointF pCoords = new PointF(event.getX(0),event.getY(0));
				// The offset is added to the committed position, not the previous move's.
				nTransX = transX + pCoords.x - startCoords.x;
				nTransY = transY + pCoords.y - startCoords.y;

			}else if(event.getPointerCount()>1){
				float p2Dist = getSpacing(event);
				// The first two-finger move sets the baseline, so the zoom starts at ratio 1.
				if(startDist<0) startDist = p2Dist;

				float myScalar = p2Dist/startDist;
				// Example: scale 1.2 with fingers going from 200 to 300 px apart gives 1.8, never
				// below minScale.
				scalar = Math.max(minScale,scale*myScalar);
			}

			// nTransX is the image centre; these limits keep the scaled image edges at or beyond
			// the square, which runs from -postXTrans to -postXTrans + finalDimens. With no
			// offset, a 500 square and a 1000 px wide image, the centre stays within 0 to 500.
			float maxTransX = scalar*image.getWidth()/2 - postXTrans;
			float maxTransY = scalar*image.getHeight()/2 - postYTrans;
			float minTransX = finalDimens-maxTransX - 2*postXTrans;
			float minTransY = finalDimens-maxTransY - 2*postYTrans;

			// constraints to stop image from coming inside the borders, i.e., entirely in the black area
			nTransX = Math.min(maxTransX,Math.max(nTransX, minTransX));
			nTransY = Math.min(maxTransY,Math.max(nTransY, minTransY));

			applyTransform();

			invalidate();
		}else if(event.getAction()==MotionEvent.ACTION_UP){
			// Committing here makes the next drag or pinch continue from this state.
			scale = scalar;
			transX = nTransX;
			transY = nTransY;
		}
		return true;
	}
	private float getSpacing(MotionEvent event) {
		pCoords1.set(event.getX(0), event.getY(0));
		pCoords2.set(event.getX(1), event.getY(1));
		return getSpacing(pCoords1,pCoords2);
	}
	private float getSpacing(PointF pCoords1, PointF pCoords2) {
		float x = pCoords2.x - pCoords1.x;
		float y = pCoords2.y - pCoords1.y;

		return (float) Math.sqrt(x * x + y * y);
	}

	private void applyTransform(){
		// Moves the image centre to the origin, scales about it, then places the centre at the
		// live translation.
		matrix.setTranslate(-image.getWidth()/2,-image.getHeight()/2);
		matrix.postScale(scalar,scalar);
		matrix .postTranslate(nTransX, nTransY);
	}
	
	public Bitmap getTrimmedBitmap(){
		if(transX==null) return null; // no image drawn yet: nothing to trim
		Bitmap ret = Bitmap.createBitmap(finalDimens, finalDimens, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(ret);
		Matrix saveMatrix = new Matrix(matrix);
		
		// Shifts the square's corner to the output origin; any uncovered area stays black.
		saveMatrix.postTranslate(postXTrans,postYTrans);
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(image, saveMatrix, bitmapPaint);
		return ret;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Makes the view square at the smaller of the offered sizes, whatever the measure mode.
		int minDimens = Math.min(width, height);
        setMeasuredDimension(minDimens,minDimens);
     }
}
