/*
 * Robolectric tests of the rainbow screen, each starting from the same setup: a green picture
 * cached under the sticker screen's key and a horizontal stroke drawn across the rainbow view at y
 * 100. The AsyncTask executor is replaced with one that runs tasks at once, so pressing Done and
 * idling the main looper carries the save through to the share chooser within the test. The checks
 * read the pixels just below and just above the stroke, both on the drawn view and on the saved
 * PNG.
 */
package com.selrinex.tigerlily;

import static com.selrinex.tigerlily.EffectsActivityTest.shown;
import static com.selrinex.tigerlily.StickerActivityTest.touch;
import static com.selrinex.tigerlily.TrimmerActivityTest.colour;
import static com.selrinex.tigerlily.TrimmerActivityTest.solid;
import static com.selrinex.tigerlily.TrimmerActivityTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class RainbowActivityTest {
	ActivityController<RainbowActivity> controller;
	RainbowActivity activity;
	View view;

	@Before
	public void drawARainbowOverTheStickerPicture() {
		BitmapCache.getSingleton().setBitmap(StickerActivity.TEMP_FILENAME, solid(Color.GREEN));
		// Runs each task's background work on the calling thread, so done() only has to idle the
		// main looper for the post-execute step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildActivity(RainbowActivity.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.rainbowView);
		draw(view);
		// Down at x 40, moves at x 100, 160, 220 and 280, up at 280, all at y 100: a stroke from
		// left to right.
		touch(view, MotionEvent.ACTION_DOWN, 40, 100);
		for (int x = 100; x <= 280; x += 60) {
			touch(view, MotionEvent.ACTION_MOVE, x, 100);
		}
		touch(view, MotionEvent.ACTION_UP, 280, 100);
	}

	// the rainbow runs along the stroke, on the side of its normal
	static void assertRainbow(boolean shown, Bitmap picture) {
		// Pixel (160, 110), ten below the stroke, shows the rainbow's colour, or the green base
		// when the rainbow is hidden; pixel (160, 90), ten above, must stay green in both cases.
		assertEquals(shown ? colour(R.drawable.rainbow) : Color.GREEN, picture.getPixel(160, 110));
		assertEquals(Color.GREEN, picture.getPixel(160, 90));
	}

	void done() {
		activity.findViewById(R.id.rainbowDoneButton).performClick();
		// Runs work posted to the main thread, such as the task's post-execute step, before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void doneSavesThePictureWithItsRainbowAndSharesIt() throws Exception {
		assertRainbow(true, draw(view));
		done();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.saving), shadowOf(progress).getMessage());
		// The dialog must have shown the saving message and been dismissed by the time the chooser
		// starts.
		assertFalse(progress.isShowing());

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertEquals(activity.getString(R.string.shareCopy), share.getStringExtra(Intent.EXTRA_TEXT));
		File saved = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared file must lie directly in the public Pictures folder, and the decoded PNG
		// must match the view's size and still show the rainbow.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
		FileInputStream in = new FileInputStream(saved);
		Bitmap png = BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(view.getWidth(), png.getWidth());
		assertEquals(view.getHeight(), png.getHeight());
		assertRainbow(true, png);
	}

	@Test
	public void theToggleHidesAndShowsTheRainbow() {
		ImageView toggle = (ImageView) activity.findViewById(R.id.rainbowToggle);
		toggle.performClick();
		assertRainbow(false, draw(view));
		assertEquals(colour(R.drawable.rainbow_switch_off), shown(toggle));
		toggle.performClick();
		assertRainbow(true, draw(view));
		assertEquals(colour(R.drawable.rainbow_switch_on), shown(toggle));
	}

	@Test
	public void turningTheScreenKeepsTheStroke() {
		// recreate destroys the activity and rebuilds it from its saved state, so the stroke must
		// come back from that state.
		activity = controller.recreate().get();
		view = activity.findViewById(R.id.rainbowView);
		assertRainbow(true, draw(view));
	}

	@Test
	public void aPictureThatCannotBeWrittenIsNotShared() throws Exception {
		// the Pictures folder leads to one that takes no new files, not even from root
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.delete();
		Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
		// The save must then fail, so the error toast appears and no chooser is started.
		done();
		assertEquals("Error saving photo", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
