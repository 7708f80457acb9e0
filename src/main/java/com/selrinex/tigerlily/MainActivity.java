/*
 * Home screen that wires its four buttons to the camera screen, the system image picker and two
 * link-opening views, and turns a picked gallery image into a launch of the trimmer screen. The
 * pick goes out through startActivityForResult with CHOOSE_PHOTO as its request code and comes
 * back in onActivityResult, which looks up the image's file path and orientation before starting
 * the trimmer. onStart and onStop bracket the visible lifetime for EasyTracker analytics.
 */
package com.selrinex.tigerlily;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

public class MainActivity extends Activity {

	/**
	 * Request code that ties the ACTION_PICK result back to onActivityResult; a result with any
	 * other code, or one that is not RESULT_OK, is ignored there.
	 */
	private static int CHOOSE_PHOTO = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.homeTakePhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, CameraActivity.class));
			}
		});

		findViewById(R.id.homeChoose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pick, CHOOSE_PHOTO);
			}
		});

		findViewById(R.id.homeSoundcloud).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(R.string.soundcloudUrl);
			}
		});

		findViewById(R.id.homeInstagram).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(R.string.instagramUrl);
			}
		});
	}

	/**
	 * Takes a string resource id, not a URL, resolves it with getString and hands the parsed URI
	 * to whatever app handles ACTION_VIEW for it.
	 */
	private void openUrl(int url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(url))));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == CHOOSE_PHOTO) {
			// the trimmer reads the picture's EXIF from a file path, so hand on the file and its orientation
			String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
			// The query goes to whichever provider owns the picked URI, and that provider may
			// return null instead of a cursor.
			Cursor cursor = getContentResolver().query(data.getData(), projection, null, null, null);
			// Nothing is started when there is no cursor, no first row, or a null path in column 0
			// (DATA); column 1 (ORIENTATION) is read as an int, for example 90 for a picture
			// turned a quarter turn.
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				Intent trimmer = new Intent(this, TrimmerActivity.class);
				trimmer.setData(Uri.fromFile(new File(cursor.getString(0))));
				trimmer.putExtra("photo_rotation", cursor.getInt(1));
				startActivity(trimmer);
			}
			// Closed whenever a cursor came back, including when no trimmer was started.
			if (cursor != null)
				cursor.close();
		}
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
