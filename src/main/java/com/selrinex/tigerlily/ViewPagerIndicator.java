/*
 * Draws three evenly spaced dots and fills the one matching the pager's current page in opaque
 * white, the others in half-transparent white. As a page-change listener it takes the page index
 * from each scroll callback and redraws; size and spacing both derive from one density-scaled
 * radius.
 */
package com.selrinex.tigerlily;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
	Paint dotPaint = new Paint();
	Paint selectedPaint = new Paint();
	Rect canvasBounds = new Rect();
	final int dotRadius;
	int selectedPage;
	
	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		selectedPaint.setColor(Color.WHITE);
		selectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setAntiAlias(true);
		
		
		
		dotPaint.setColor(Color.argb(127, 255, 255, 255));
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setAntiAlias(true);
		
		// Radius is 4.5 dp truncated to whole pixels, e.g. density 2.0 gives 9 px.
		dotRadius = (int)(getResources().getDisplayMetrics().density*4.5);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
        // Dots sit 5 radii apart, so the last centre is at 11r and its right edge at 12r; height
        // is one diameter.
        setMeasuredDimension(dotRadius*12,dotRadius*2);
     }
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.getClipBounds(canvasBounds);
		for(int i=0;i<3;i++){
			// Centre x = r + 5r·i, e.g. r=9 gives 9, 54, 99; a page index above 2 highlights no
			// dot.
			canvas.drawCircle(dotRadius+dotRadius*5*i, dotRadius, dotRadius, selectedPage==i?selectedPaint:dotPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Updating on every scroll frame moves the highlight without waiting for onPageSelected.
		selectedPage = position;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

}
