/*
 * Shows the image left in BitmapCache under StickerActivity's key inside a RainbowView, where the
 * user drags a finger to lay a rainbow strip along a path. A toggle shows or hides the strip and
 * logs an analytics event. Done renders the view into a bitmap and hands it to SaveAndShareTask.
 * The drawn path survives activity recreation as size-relative points, saved in
 * onSaveInstanceState and handed back in onRestoreInstanceState.
 */
package com.selrinex.tigerlily;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

public class RainbowActivity extends Activity {
	private RainbowView rainbowView;
	/**
	 * Starts true to match RainbowView's initial rainbow visibility, so the first tap hides the
	 * strip.
	 */
	boolean rainbowOn = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rainbow);

		rainbowView = (RainbowView)findViewById(R.id.rainbowView);
		
		rainbowView.setImage(BitmapCache.getSingleton().getBitmap(StickerActivity.TEMP_FILENAME));
		
		final ImageButton rainbowToggle = (ImageButton)findViewById(R.id.rainbowToggle);
		rainbowToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipped before logging so the event label reports the new state; turning the
				// rainbow off sends "rainbow off".
				rainbowOn = !rainbowOn;
				EasyTracker easyTracker = EasyTracker.getInstance(RainbowActivity.this);
				easyTracker.send(MapBuilder
				    .createEvent("Rainbow",     // Event category (required)
				                 "rainbow on/off",  // Event action (required)
				                 "rainbow "+(rainbowOn ? "on" : "off"),   // Event label
				                 null)            // Event value
				    .build()
				);

				rainbowView.setRainbowVisibility(rainbowOn);
				rainbowToggle.setImageResource(rainbowOn ? R.drawable.rainbow_switch_on : R.drawable.rainbow_switch_off);
			}
		});
		
		View rainbowDoneButton = findViewById(R.id.rainbowDoneButton);
		rainbowDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bitmap matches the view's last drawn size and includes the rainbow only if
				// it is currently visible.
				Bitmap bmp = rainbowView.render();
                new SaveAndShareTask(RainbowActivity.this).execute(bmp);
			}
		});
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Points are saved as fractions of the canvas size, so they still fit if the recreated
		// view has a different size.
		outState.putParcelableArrayList("rainbow_points", rainbowView.getPoints());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		ArrayList<PointF> points = savedInstanceState.getParcelableArrayList("rainbow_points");
		// Only queues the points; RainbowView scales and applies them on its next draw.
		rainbowView.setPoints(points);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
