/*
 * Checks the sticker picker under Robolectric: each test builds the activity through its resume
 * step, drives its pager, thumbnail grid or back key, then reads the finish state and result the
 * shadow activity records.
 */
package com.selrinex.tigerlily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerPickerActivityTest {

	@Test
	public void aTappedThumbnailReturnsItsSticker() {
		StickerPickerActivity activity = Robolectric.setupActivity(StickerPickerActivity.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// The pager's first child is taken to be the first page's grid of thumbnails.
		GridView first = (GridView) pager.getChildAt(0);
		// Clicks position 1, the second thumbnail, which the test expects to return sticker_10.
		first.performItemClick(null, 1, 1);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(R.drawable.sticker_10, shadowOf(activity).getResultIntent().getIntExtra("stickerResource", 0));
	}

	@Test
	public void theIndicatorFollowsThePage() {
		StickerPickerActivity activity = Robolectric.setupActivity(StickerPickerActivity.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		pager.beginFakeDrag();
		// Dragging left by the pager's whole width moves it one page forward, so the indicator
		// must already show page 1 while the drag is held.
		pager.fakeDragBy(-pager.getWidth());
		assertEquals(1, ((ViewPagerIndicator) activity.findViewById(R.id.viewpager_indicator)).selectedPage);
		pager.endFakeDrag();
	}

	@Test
	public void backReturnsNoSticker() {
		StickerPickerActivity activity = Robolectric.setupActivity(StickerPickerActivity.class);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
