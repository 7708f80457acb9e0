/*
 * Tests the photo trimmer under Robolectric with a red-and-blue JPEG. The helpers open the trimmer
 * on it through an intent, draw the trimmer view, tap Next and read the square result from the
 * shared BitmapCache. Pixel colours then show whether EXIF orientation, the photo_rotation and
 * front_facing extras and the effect_name overlays turned, mirrored or covered the picture, and
 * which activity from_camera starts. The last test checks that without a picture nothing starts
 * and that an opened stream is closed.
 */
package com.selrinex.tigerlily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TrimmerActivityTest {

	// writes a 200x100 JPEG, red on its left half and blue on its right, with an EXIF orientation unless 0
	static File writePhoto(String name, int exifOrientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(100, 0, 200, 100);
		canvas.drawColor(Color.BLUE);
		// The file goes in the app's files directory, so trimmerIntent can point at it with a file
		// URI.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// With 0 the JPEG carries no orientation tag, which the tests use as the untagged case.
		if (exifOrientation != 0) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation));
			exif.saveAttributes();
		}
		return file;
	}

	// draws the view on a canvas of its own size, as a device does: the views set up their geometry when drawn
	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static Bitmap solid(int colour) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return bitmap;
	}

	static int colour(int drawable) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(0, 0);
	}

	/**
	 * The loose thresholds leave room for JPEG compression, which shifts pure red and blue a
	 * little.
	 */
	static boolean isRed(int pixel) {
		return Color.red(pixel) > 180 && Color.blue(pixel) < 80;
	}

	static boolean isBlue(int pixel) {
		return Color.blue(pixel) > 180 && Color.red(pixel) < 80;
	}

	// opens the trimmer as the intent asks, taps Next and gives the trimmed picture
	static Bitmap trim(Intent intent) {
		// setup() runs the activity through create, start and resume with this intent.
		TrimmerActivity activity = Robolectric.buildActivity(TrimmerActivity.class, intent).setup().get();
		// The draw must come before the Next click, since the trimmer's geometry exists only after
		// a draw.
		draw(activity.findViewById(R.id.trimmerView));
		activity.findViewById(R.id.nextButton).performClick();
		// The result is read from the shared BitmapCache under TrimmerActivity.TEMP_FILENAME
		// rather than from the activity, and every trim through this helper must come out square.
		Bitmap trimmed = BitmapCache.getSingleton().getBitmap(TrimmerActivity.TEMP_FILENAME);
		assertEquals(trimmed.getWidth(), trimmed.getHeight());
		return trimmed;
	}

	static Intent trimmerIntent(File photo) {
		return new Intent(RuntimeEnvironment.getApplication(), TrimmerActivity.class).setData(Uri.fromFile(photo));
	}

	@Test
	public void nextCachesTheUprightSquareAndOpensEffectsOrStickers() throws Exception {
		// Tagged ROTATE_90, the 200x100 photo turns clockwise to stand upright, bringing the red
		// left half to the top and the blue right half to the bottom.
		File photo = writePhoto("photo.jpg", ExifInterface.ORIENTATION_ROTATE_90);
		Intent intent = trimmerIntent(photo);
		Bitmap trimmed = trim(intent);
		int size = trimmed.getWidth();
		// Sampling at an eighth and seven eighths of the side keeps away from the seam where JPEG
		// blurs the two colours.
		assertTrue(isRed(trimmed.getPixel(size / 2, size / 8)));
		assertTrue(isBlue(trimmed.getPixel(size / 2, size * 7 / 8)));
		// getNextStartedActivity hands back the started intent and removes it from the queue, so
		// the later call sees only the second trim's launch.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EffectsActivity.class.getName(), next.getComponent().getClassName());

		// putExtra changes the same intent, so this trim reuses the rotated photo and differs only
		// in from_camera.
		trim(intent.putExtra("from_camera", true));
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StickerActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void photoRotationTurnsOnlyAPictureWithoutExifRotation() throws Exception {
		// An untagged photo turned by photo_rotation 90 ends with red on top, as in the EXIF case
		// above.
		Bitmap trimmed = trim(trimmerIntent(writePhoto("plain.jpg", 0)).putExtra("photo_rotation", 90));
		assertTrue(isRed(trimmed.getPixel(trimmed.getWidth() / 2, trimmed.getHeight() / 8)));

		// Here the EXIF 180 tag decides and the extra is ignored: half a turn puts blue on the
		// left and red on the right, where a further 90 would have moved them to top and bottom.
		trimmed = trim(trimmerIntent(writePhoto("upside.jpg", ExifInterface.ORIENTATION_ROTATE_180)).putExtra("photo_rotation", 90));
		assertTrue(isBlue(trimmed.getPixel(trimmed.getWidth() / 8, trimmed.getHeight() / 2)));
		assertTrue(isRed(trimmed.getPixel(trimmed.getWidth() * 7 / 8, trimmed.getHeight() / 2)));
	}

	@Test
	public void frontFacingPhotoIsMirrored() throws Exception {
		// Mirroring swaps the halves of the untagged photo, so blue lands on the left and red on
		// the right.
		Bitmap trimmed = trim(trimmerIntent(writePhoto("front.jpg", 0)).putExtra("front_facing", true));
		assertTrue(isBlue(trimmed.getPixel(trimmed.getWidth() / 8, trimmed.getHeight() / 2)));
		assertTrue(isRed(trimmed.getPixel(trimmed.getWidth() * 7 / 8, trimmed.getHeight() / 2)));
	}

	@Test
	public void galaxyAndGlitterEffectsAreDrawnOn() throws Exception {
		File photo = writePhoto("effect.jpg", 0);
		Bitmap trimmed = trim(trimmerIntent(photo).putExtra("effect_name", Effect.GALAXY.toString()));
		// The centre pixel must equal the overlay drawable's top-left pixel exactly, so the
		// overlay, not the photo, decides that pixel.
		assertEquals(colour(R.drawable.galaxy_overlay), trimmed.getPixel(trimmed.getWidth() / 2, trimmed.getHeight() / 2));
		trimmed = trim(trimmerIntent(photo).putExtra("effect_name", Effect.GLITTER.toString()));
		assertEquals(colour(R.drawable.glitter_loop_102), trimmed.getPixel(trimmed.getWidth() / 2, trimmed.getHeight() / 2));
	}

	@Test
	public void withoutAPictureDragsAndNextDoNothing() throws Exception {
		// Started with no intent data, the activity has no picture to trim.
		TrimmerActivity activity = Robolectric.setupActivity(TrimmerActivity.class);
		View trimmerView = activity.findViewById(R.id.trimmerView);
		draw(trimmerView);
		// Down, move and up make a drag, and the last move comes after the up with no down before
		// it; none of them may fail without a picture.
		trimmerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		trimmerView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 50, 0));
		trimmerView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 50, 0));
		trimmerView.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 60, 60, 0));
		activity.findViewById(R.id.nextButton).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// a picture whose orientation can't be read is closed all the same
		FileInputStream in = new FileInputStream(writePhoto("shared.jpg", 0));
		Uri shared = Uri.parse("content://media/shared.jpg");
		// The shadow resolver hands this stream to the trimmer when it opens the content URI.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared, in);
		Robolectric.buildActivity(TrimmerActivity.class, new Intent().setData(shared)).setup();
		// A closed channel shows that the trimmer closed the stream it was handed during setup.
		assertFalse(in.getChannel().isOpen());
	}
}
