/*
 * Places bitmap stickers over a square background with one- and two-finger gestures and can
 * flatten the result into a bitmap. Placed stickers sit in a list whose order is the draw order,
 * so later entries appear on top, and each keeps its own translation, rotation, scale and mirror
 * sign. A gesture on the selected sticker is held in the shared deltas dx, dy, angle and scale,
 * which drawSticker applies live and ACTION_UP folds into the sticker. Selection is set from
 * outside by setSelectedSticker, while taps, adds, deletes and clears only report candidates to
 * the StickerTouchListener.
 */
package com.selrinex.tigerlily;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StickerPlacementView extends View {
    private static final String BUNDLE_KEY_RESOURCE_IDS = "RESOURCE_IDS";
    private static final String BUNDLE_KEY_FLIPS = "FLIPS";
    private static final String BUNDLE_KEY_SCALES = "SCALES";
    private static final String BUNDLE_KEY_ROTATIONS = "ROTATIONS";
    private static final String BUNDLE_KEY_TRANSLATION_X = "TRANSLATION_X";
    private static final String BUNDLE_KEY_TRANSLATION_Y = "TRANSLATION_Y";

    private Bitmap background;
    private Paint bitmapPaint = new Paint();
    private Paint selectedPaint = new Paint();
    private Rect bgBounds;
    /**
     * Decoded drawables by resource id; every sticker with the same id, clones included, shares
     * one Drawable.
     */
    private Map<Integer, Drawable> stickerMap = new HashMap<Integer, Drawable>();
    private List<PlacedSticker> placedStickers = new LinkedList<PlacedSticker>();
    private PlacedSticker selectedSticker = null;
    /**
     * Finger spacing and angle at the start of a pinch; -1 and null mean not yet captured.
     */
    float startDist = -1f;
    Float startRot = null;
    private PointF startCoord1 = new PointF(), startCoord2 = new PointF();
    private PointF pCoord1 = new PointF(), pCoord2 = new PointF();
    /**
     * Live gesture deltas: pinch factor, rotation in degrees and first-finger offset in pixels,
     * reset to identity on down and up.
     */
    private float scale = 1;
    private float angle = 0;
    private float dx;
    private float dy;
    float[] srcPoints = new float[16], dstPoints = new float[16];
    
    boolean hadMove;
    
    StickerTouchListener stickerTouchListener = null;
    
    public interface StickerTouchListener {
        void onStickerSelected(PlacedSticker ps);
    }
    
    /**
     * Width of the last drawn clip area, used by render as the bitmap size; it stays 0 until the
     * view has been drawn once.
     */
    int canvasWidth = 0;
    private boolean isOverlay = false;
    
    public StickerPlacementView(Context context, AttributeSet attrs) {
        super(context, attrs);

        selectedPaint.setStrokeWidth(3*getResources().getDisplayMetrics().scaledDensity);
        selectedPaint.setStyle(Style.STROKE);
        selectedPaint.setColor(Color.WHITE);

        srcPoints[0] = 0;
        srcPoints[1] = 0;
        srcPoints[3] = 0;
        srcPoints[5] = 0;
        srcPoints[6] = 0;
        srcPoints[10] = 0;
        srcPoints[12] = 0;
        srcPoints[14] = 0;
        srcPoints[15] = 0;

        setFocusableInTouchMode(true);
    }

    public void setBackground(Bitmap background) {
        this.background = background;

        if(background != null) {
            this.bgBounds = new Rect(0, 0, background.getWidth(), background.getHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // The measured size is square, the smaller of the offered width and height; sticker
        // coordinates are in these pixels.
        int s = Math.min(w, h);
        setMeasuredDimension(s, s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(!isOverlay && background != null) {
            // The whole background bitmap is scaled into the clip bounds, so a non-square photo is
            // stretched to the square.
            canvas.drawBitmap(background, bgBounds, canvas.getClipBounds(), bitmapPaint);	
        } else if(isOverlay) {
        	canvas.drawColor(Color.TRANSPARENT);
        }

        for(PlacedSticker ds : placedStickers) {
        	drawSticker(canvas, ds);
        }

        canvasWidth = canvas.getClipBounds().width();
    }

    private void drawSticker(Canvas canvas, PlacedSticker ps) {
    	canvas.save();
    	
    	// A new sticker is centred the first time it is drawn; restored stickers have set true and
    	// keep their saved position.
    	if(!ps.set) {
    		ps.transX = canvas.getWidth() / 2;
    		ps.transY = canvas.getHeight() / 2;
    		ps.set = true;
    	}
    	
    	Rect bounds = ps.sticker.getBounds();
    	
    	// For the selected sticker the pending gesture is composed onto its stored transform, so
    	// it follows the fingers before anything is committed; the outline is drawn after the
    	// transforms, so it rotates and scales with the sticker.
    	if(ps == selectedSticker) {
    		canvas.translate(ps.transX + dx, ps.transY + dy);
    		canvas.rotate(ps.rotation + angle);
    		// A flip of -1 mirrors across the vertical axis; because drawable bounds are centred
    		// on the origin, rotation, scale and mirroring all pivot on the sticker centre.
    		canvas.scale(ps.scale * scale * ps.flip, ps.scale * scale);
    		canvas.drawRect(ps.sticker.getBounds(), selectedPaint);
    	} else {
    		canvas.translate(ps.transX, ps.transY);
    		canvas.rotate(ps.rotation);
    		canvas.scale(ps.scale * ps.flip, ps.scale);
    	}
    
        ps.sticker.draw(canvas);
    	
    	canvas.restore();
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
        	startDist = -1f;
        	startRot = null;
            startCoord1.set(event.getX(0), event.getY(0));

            if(event.getPointerCount() > 1) {
                startCoord2.set(event.getX(1), event.getY(1));
                startDist = getSpacing(startCoord1, startCoord2);
                startRot = getAngle(startCoord1, startCoord2);
            }

            angle = 0;
            dx = dy = 0;
            scale = 1;
            ret = true;
            
            hadMove = false;

        } else
        if(event.getAction() == MotionEvent.ACTION_MOVE) {

        	// Offsets follow the first pointer from its down position, so a pinch also drags the
        	// sticker.
        	pCoord1.set(event.getX(0), event.getY(0));
            dx = pCoord1.x - startCoord1.x;
            dy = pCoord1.y - startCoord1.y;

            if(event.getPointerCount() > 1) {
                pCoord2.set(event.getX(1), event.getY(1));                
                float spacing = getSpacing(pCoord1, pCoord2);
                float rot = getAngle(pCoord1, pCoord2);
                
                // If the second finger arrived after down, the first two-finger move becomes the
                // baseline, with scale 1 and angle 0. Example: fingers 100 px apart at baseline
                // and 150 px now give scale 1.5.
                if(startDist < 0) startDist = spacing;
                if(startRot == null) startRot = rot;
                
                scale = spacing / startDist;
                angle = rot - startRot;
            }

            // Once the first finger has moved more than 3 dp, e.g. over 6 px at density 2, the
            // gesture counts as a drag; shorter ones count as taps.
            if(Math.sqrt(dx*dx + dy*dy) > 3 * getResources().getDisplayMetrics().density)
            	hadMove = true;

            ret = true;

        } else 
		if(event.getAction() == MotionEvent.ACTION_UP) {
			
			// A tap picks the sticker whose centre is nearest the touch, ignoring any 1000 px or
			// more away, so a tap far from every sticker yields null. The candidate is reported
			// only when nothing is selected.
			if(!hadMove) {
					
				double dist = 1000;
				PlacedSticker newSelected = null;
				for(PlacedSticker ds : placedStickers) {
					double nd = Math.sqrt( 
						Math.pow(ds.transX - event.getX(), 2) + 
						Math.pow(ds.transY - event.getY(), 2) 
					);
					
					if(nd < dist) {
						dist = nd;
						newSelected = ds;
					}
				}

				if(stickerTouchListener!=null && selectedSticker == null)
					stickerTouchListener.onStickerSelected(newSelected);
			} else {
				// A drag commits the gesture: offsets and angle add, scale multiplies. A drag with
				// nothing selected changes nothing.
				if(selectedSticker!=null) {
					selectedSticker.transX += dx;
					selectedSticker.transY += dy;
					selectedSticker.scale *= scale;
					selectedSticker.rotation += angle;
				}
			}
			
				
			// Back to identity so the committed deltas are not drawn a second time.
			angle = 0;
            dx = dy = 0;
            scale = 1;
            ret = true;			
		}
		
		invalidate();
		return ret;

    }

    private float getSpacing(PointF c1, PointF c2) {
        float dx = c2.x - c1.x;
        float dy = c2.y - c1.y;

        return (float)Math.sqrt(dx*dx + dy*dy);
    }

    private float getAngle(PointF c1, PointF c2) {
        float dx = c2.x - c1.x;
        float dy = c2.y - c1.y;
        // Direction from c1 to c2 in degrees, between -180 and 180.
        return (float)Math.toDegrees( Math.atan2(dy, dx));
    }

    /**
     * Decodes a resource once and caches it with bounds centred on the origin; for an odd width
     * such as 101, integer division gives -50 to 50.
     */
    private Drawable getDrawable(int resourceId) {		
		Drawable drawable;
		if(stickerMap.containsKey(resourceId)) {
			drawable = stickerMap.get(resourceId);
		} else {
			Bitmap b = BitmapFactory.decodeResource(getResources(), resourceId);
			drawable = new BitmapDrawable(getResources(), b);
			drawable.setBounds(- b.getWidth() / 2, - b.getHeight() / 2, b.getWidth() / 2, b.getHeight() / 2);
			stickerMap.put(resourceId, drawable);
		}
		
		return drawable;
	}
    
	/**
	 * A new sticker is appended, so it is drawn on top and centred on the next draw; the listener
	 * is told so the caller can select it.
	 */
	public void addSticker(int resourceId) {
		Drawable drawable = getDrawable(resourceId);
		if(drawable!=null) {
            PlacedSticker ps = new PlacedSticker(drawable, resourceId);
            placedStickers.add(ps);
            if(stickerTouchListener != null) stickerTouchListener.onStickerSelected(ps);
            invalidate();
        }
	}
	
	/**
	 * Swaps the selected sticker with the entry before it, moving it one step down in draw order,
	 * e.g. [A, B, C] with C selected becomes [A, C, B]; the bottom sticker stays put.
	 */
	public void pushSelectedBack() {
	    if(selectedSticker != null && placedStickers.size() > 1) {
    		int ix = placedStickers.indexOf(selectedSticker);
    		int newIndex = Math.max(0, ix-1);
        	if(ix > 0) {
        	    Collections.swap(placedStickers, ix, newIndex);
        	}
    		invalidate();
    	}
	}
	
	public void deleteSelected() {
		if(selectedSticker != null) {
			placedStickers.remove(selectedSticker);
			selectedSticker = null;
			if(stickerTouchListener != null) stickerTouchListener.onStickerSelected(null);
			invalidate();
		}
	}
	
	/**
	 * The copy shares the drawable, sits exactly over the original at the top of the list and is
	 * reported to the listener.
	 */
	public void copySelected() {
		if(selectedSticker != null) {
			PlacedSticker clone = selectedSticker.clone();
			placedStickers.add(clone);
        	if(stickerTouchListener != null) stickerTouchListener.onStickerSelected(clone);
		}
	}
	
	public void flipSelected() {
		if(selectedSticker != null) {
			// flip alternates between 1 and -1.
			selectedSticker.flip = - selectedSticker.flip;
			invalidate();
		}
	}
	
	/**
	 * Stickers are written as six parallel arrays in draw order; selection and live gesture state
	 * are not saved.
	 */
	public void saveInstanceState(Bundle savedInstanceState) {
		int[] resourceIds = new int[placedStickers.size()];
		int[] flips = new int[placedStickers.size()];
		float[] scales = new float[placedStickers.size()];
		float[] rotations = new float[placedStickers.size()];
		float[] transX = new float[placedStickers.size()];
		float[] transY = new float[placedStickers.size()];
		
		for(int i = 0; i < placedStickers.size(); ++i) {
			PlacedSticker ps = placedStickers.get(i);
			resourceIds[i] = ps.resourceId;
			flips[i] = ps.flip;
			scales[i] = ps.scale;
			rotations[i] = ps.rotation;
			transX[i] = ps.transX;
			transY[i] = ps.transY;
		}
		
		savedInstanceState.putIntArray(BUNDLE_KEY_RESOURCE_IDS, resourceIds);
		savedInstanceState.putIntArray(BUNDLE_KEY_FLIPS, flips);
		savedInstanceState.putFloatArray(BUNDLE_KEY_SCALES, scales);
		savedInstanceState.putFloatArray(BUNDLE_KEY_ROTATIONS, rotations);
		savedInstanceState.putFloatArray(BUNDLE_KEY_TRANSLATION_X, transX);
		savedInstanceState.putFloatArray(BUNDLE_KEY_TRANSLATION_Y, transY);
	}
	
	/**
	 * Reads the arrays as parallel, each as long as the resource ids; a bundle without ids leaves
	 * the view empty.
	 */
	public void restoreInstanceState(Bundle savedInstanceState ) {
		placedStickers.clear();
		
		int[] resourceIds = savedInstanceState.getIntArray(BUNDLE_KEY_RESOURCE_IDS);
		int[] flips = savedInstanceState.getIntArray(BUNDLE_KEY_FLIPS);
		float[] scales = savedInstanceState.getFloatArray(BUNDLE_KEY_SCALES);
		float[] rotations = savedInstanceState.getFloatArray(BUNDLE_KEY_ROTATIONS);
		float[] transX = savedInstanceState.getFloatArray(BUNDLE_KEY_TRANSLATION_X);
		float[] transY = savedInstanceState.getFloatArray(BUNDLE_KEY_TRANSLATION_Y);
		
		if(resourceIds != null) {
    		for(int i = 0; i < resourceIds.length; ++i) {
    			PlacedSticker ps = new PlacedSticker(getDrawable(resourceIds[i]), resourceIds[i]);
    			ps.flip = flips[i];
    			ps.scale = scales[i];
    			ps.rotation = rotations[i];
    			ps.transX = transX[i];
    			ps.transY = transY[i];
    			// Marked set so drawSticker does not recentre the restored sticker.
    			ps.set = true;
    			placedStickers.add(ps);
    		}
		}
		
		postInvalidate();
	}
	
	/**
	 * Placement of one sticker: transX and transY are its centre in view pixels, rotation is in
	 * degrees, scale multiplies the drawable size and flip is the horizontal mirror sign.
	 */
	public class PlacedSticker {
		Drawable sticker;
		int resourceId;
		float scale;
		float rotation;
		float transX;
		float transY;
		public int flip = 1;
		boolean set = false;
		
		public PlacedSticker(Drawable sticker, int resourceId) {
			this.sticker = sticker;
			this.resourceId = resourceId;
			this.scale = 1;
			this.rotation = 0;
		}
		
		@Override
		public PlacedSticker clone() {
			PlacedSticker clone = new PlacedSticker(sticker, resourceId);
			clone.scale = scale;
			clone.rotation = rotation;
			clone.transX = transX;
			clone.transY = transY;
			clone.flip = flip;
			clone.set = set;
			return clone;
		}
	}

	void setStickerTouchListener(StickerTouchListener stickerTouchListener) {
        this.stickerTouchListener = stickerTouchListener;
    }

    /**
     * Does not notify the listener; it only decides which sticker receives gesture deltas and the
     * outline.
     */
    void setSelectedSticker(PlacedSticker ps) {
        this.selectedSticker = ps;
        invalidate();
    }

    /**
     * Removes every sticker and reports an empty selection.
     */
    void clear() {
        selectedSticker = null;
        placedStickers.clear();
        if(stickerTouchListener != null) stickerTouchListener.onStickerSelected(null);
        invalidate();
    }

    /**
     * Draws into a new square ARGB bitmap as wide as the last on-screen draw, so sticker positions
     * keep their pixel meaning. With alpha true the background is left out and the bitmap stays
     * transparent under the stickers; the flag is reset afterwards. A selected sticker is drawn
     * with its outline.
     */
    public Bitmap render(boolean alpha) {
    	isOverlay = alpha;
    	
		Bitmap ret = Bitmap.createBitmap(canvasWidth, canvasWidth, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(ret);
		onDraw(canvas);
		
		isOverlay = false;
		
    	return ret;
    }

}
