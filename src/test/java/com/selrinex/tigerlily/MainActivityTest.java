/*
 * Robolectric tests of the home screen that capture started intents instead of opening other apps.
 * The Gallery provider is registered under the MediaStore authority, so the screen's query for a
 * picked image reaches it. Its static fields choose the file path and whether a cursor comes back,
 * and they keep the last cursor so a test can check that it was closed. Pick results are fed in
 * with receiveResult, and the resulting trimmer intent is checked and then run through trim.
 */
package com.selrinex.tigerlily;

import static com.selrinex.tigerlily.TrimmerActivityTest.isRed;
import static com.selrinex.tigerlily.TrimmerActivityTest.trim;
import static com.selrinex.tigerlily.TrimmerActivityTest.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// the gallery's media provider: one picture, the file in path, turned 90 degrees; no cursor at all when none
	public static class Gallery extends ContentProvider {
		/**
		 * Path reported in the DATA column; null means no file for the picked image.
		 */
		static String path;
		/**
		 * When true, query returns null instead of a cursor.
		 */
		static boolean none;
		/**
		 * Most recent cursor handed out, kept for the closed check.
		 */
		static MatrixCursor last;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (none) {
				return null;
			}
			// The columns follow the caller's projection, so the values are added by column name;
			// ORIENTATION is 90 on every row.
			MatrixCursor cursor = last = new MatrixCursor(projection);
			cursor.newRow().add(MediaStore.Images.Media.DATA, path).add(MediaStore.Images.Media.ORIENTATION, 90);
			return cursor;
		}

		/**
		 * The remaining overrides are required by ContentProvider; these tests rely on query
		 * alone.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// MainActivity started as Android's launcher starts the app
	static MainActivity launch() {
		// Starts the screen with the same intent the package manager gives a launcher for this
		// package.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selrinex.tigerlily");
		return (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	@Test
	public void homeButtonsOpenTheCameraAndTheLinks() {
		MainActivity activity = launch();
		activity.findViewById(R.id.homeTakePhoto).performClick();
		assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.homeSoundcloud).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(activity.getString(R.string.soundcloudUrl), view.getDataString());

		activity.findViewById(R.id.homeInstagram).performClick();
		view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(activity.getString(R.string.instagramUrl), view.getDataString());
	}

	@Test
	public void choosingAPhotoOpensTheTrimmerWithItsFileTurned() throws Exception {
		File photo = writePhoto("chosen.jpg", 0);
		Gallery.path = photo.getAbsolutePath();
		// Registered before launch, so the activity's content resolver finds this provider for
		// MediaStore URIs.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		MainActivity activity = launch();

		activity.findViewById(R.id.homeChoose).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		// A cancelled result must start nothing, even though the request code matches.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The picked URI only needs the MediaStore authority to reach Gallery, which ignores the
		// URI, so the id 1 plays no part.
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent trimmer = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrimmerActivity.class.getName(), trimmer.getComponent().getClassName());
		assertEquals(Uri.fromFile(photo), trimmer.getData());
		// The 90 comes from Gallery's ORIENTATION column, and the trimmed picture is expected
		// turned, with red near the top middle (one eighth of the height).
		assertEquals(90, trimmer.getIntExtra("photo_rotation", 0));
		Bitmap trimmed = trim(trimmer);
		assertTrue(isRed(trimmed.getPixel(trimmed.getWidth() / 2, trimmed.getHeight() / 8)));
	}

	@Test
	public void aPickWithoutAFileOrACursorOpensNothing() {
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		MainActivity activity = launch();
		activity.findViewById(R.id.homeChoose).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		Intent picked = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));

		// With a null path the row exists but column 0 is null, so no trimmer starts, yet the
		// cursor must still be closed.
		Gallery.path = null;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(Gallery.last.isClosed());

		// With none set, query returns null and the screen must start nothing.
		Gallery.none = true;
		try {
			shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			Gallery.none = false;
		}
	}
}
