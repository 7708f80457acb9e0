/*
 * Lets the user pick a sticker from a swipeable grid of thumbnails and hands the chosen sticker's
 * drawable id back to the calling activity. onCreate first pairs each thumbnail drawable with its
 * full sticker drawable. Then the pager adapter calls createPage for each of the three pages, and
 * createPage shows that page's share of the pairs in a five-column grid. Tapping a thumbnail sets
 * the "stickerResource" result extra and finishes the activity.
 */
package com.selrinex.tigerlily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class StickerPickerActivity extends Activity {

	private static final int PAGES = 3;
	private static final int COLUMNS = 5;

	// each sticker as { thumbnail, sticker }
	private List<int[]> stickers = new ArrayList<int[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stickerpicker_paged);

		// the thumbnails' ids run in name order from sticker_thumb_1 to sticker_thumb_zombie_zombie
		for (int thumb = R.drawable.sticker_thumb_1; thumb <= R.drawable.sticker_thumb_zombie_zombie; thumb++) {
			// Drops the "sticker_thumb_" prefix so the sticker is looked up by the same suffix;
			// getIdentifier yields 0 when no drawable named "sticker_" plus that suffix exists.
			String name = getResources().getResourceEntryName(thumb).substring("sticker_thumb_".length());
			stickers.add(new int[] { thumb, getResources().getIdentifier("sticker_" + name, "drawable", getPackageName()) });
		}

		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key, so identity comparison
				// is enough to match them.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = createPage(position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener((ViewPagerIndicator) findViewById(R.id.viewpager_indicator));
	}

	private View createPage(int position) {
		// Ceiling division so every sticker lands on one of the PAGES pages; e.g. 31 stickers give
		// (31+2)/3 = 11 per page, covering indexes 0–10, 11–21 and 22–30.
		int perPage = (stickers.size() + PAGES - 1) / PAGES;
		// Math.min cuts the last page short instead of running past the end of the list.
		final List<int[]> page = stickers.subList(position * perPage, Math.min(stickers.size(), (position + 1) * perPage));

		GridView grid = new GridView(this);
		grid.setNumColumns(COLUMNS);
		grid.setBackgroundResource(R.drawable.bg_sticker_selection_page);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return page.size();
			}

			public Object getItem(int position) {
				return page.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled ImageView when the grid offers one.
				ImageView thumb = convertView == null ? new ImageView(StickerPickerActivity.this) : (ImageView) convertView;
				thumb.setImageResource(page.get(position)[0]);
				return thumb;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Index 1 of the pair is the full sticker, not the thumbnail.
				setResult(RESULT_OK, new Intent().putExtra("stickerResource", page.get(position)[1]));
				finish();
			}
		});
		return grid;
	}
}
