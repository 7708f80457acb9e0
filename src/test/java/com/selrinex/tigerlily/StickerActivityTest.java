/*
 * Robolectric tests of the sticker screen over a cached green picture. Stickers are added by
 * answering the picker intent with a resource id, moved and scaled with synthetic touches, and
 * changed with the menu buttons. State is checked by saving the placement view into a Bundle and
 * reading its parallel arrays, one entry per sticker in the view's own order. Next is checked
 * through the bitmap cached under the sticker screen's key and through the rainbow intent.
 */
package com.selrinex.tigerlily;

import static com.selrinex.tigerlily.TrimmerActivityTest.colour;
import static com.selrinex.tigerlily.TrimmerActivityTest.solid;
import static com.selrinex.tigerlily.TrimmerActivityTest.draw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StickerActivityTest {
	ActivityController<StickerActivity> controller;
	StickerActivity activity;
	StickerPlacementView view;
	View menu;

	@Before
	public void openOverACachedPicture() {
		BitmapCache.getSingleton().setBitmap(TrimmerActivity.TEMP_FILENAME, solid(Color.GREEN));
		controller = Robolectric.buildActivity(StickerActivity.class).setup();
		activity = controller.get();
		view = (StickerPlacementView) activity.findViewById(R.id.stickerPlacementView);
		menu = activity.findViewById(R.id.stickerMenu);
		draw(view);
	}

	// a touch on the view, one pointer for each pair of coordinates
	static void touch(View view, int action, float... xy) {
		// x, y pairs go to pointers 0, 1 and so on; an odd trailing value is dropped by the
		// integer division.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The action is passed unchanged, so a two-pointer move uses plain ACTION_MOVE, and the
		// event goes through the view's normal touch dispatch.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	// picks a sticker as the picker returns it
	void pick(int sticker) {
		// Goes through the stickers button so the intent answered is the one the screen started;
		// the view is redrawn once the result is in.
		activity.findViewById(R.id.stickersButton).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(StickerPickerActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("stickerResource", sticker));
		draw(view);
	}

	Bundle state() {
		// Each call takes a fresh snapshot of the view's saved state.
		Bundle bundle = new Bundle();
		view.saveInstanceState(bundle);
		return bundle;
	}

	void clickDialog(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
	}

	@Test
	public void stickersArePlacedAndNextRendersThePictureForTheRainbow() {
		pick(R.drawable.sticker_1);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Integer half of the width; a new sticker must sit at this value for both x and y, and
		// the rendered picture's height equals the width.
		float middle = view.getWidth() / 2;
		assertArrayEquals(new float[] { middle }, state().getFloatArray("TRANSLATION_X"), 0);
		assertArrayEquals(new float[] { middle }, state().getFloatArray("TRANSLATION_Y"), 0);

		touch(view, MotionEvent.ACTION_DOWN, middle, middle);
		// Dragging from the sticker's centre by (50, 30) moves it there; copySelected then adds a
		// copy at the same x, giving two entries of middle + 50.
		touch(view, MotionEvent.ACTION_MOVE, middle + 50, middle + 30);
		touch(view, MotionEvent.ACTION_UP, middle + 50, middle + 30);
		view.copySelected();
		draw(view);
		assertArrayEquals(new float[] { middle + 50, middle + 50 }, state().getFloatArray("TRANSLATION_X"), 0);
		activity.findViewById(R.id.stickerDoneButton).performClick();
		assertEquals(View.INVISIBLE, menu.getVisibility());

		activity.findViewById(R.id.stickerNextButton).performClick();
		Bitmap rendered = BitmapCache.getSingleton().getBitmap(StickerActivity.TEMP_FILENAME);
		assertEquals(view.getWidth(), rendered.getWidth());
		assertEquals(view.getWidth(), rendered.getHeight());
		// The rendered picture keeps the green base where the sticker was and shows the sticker at
		// its new centre.
		assertEquals(Color.GREEN, rendered.getPixel((int) middle, (int) middle));
		assertEquals(colour(R.drawable.sticker_1), rendered.getPixel((int) middle + 50, (int) middle + 30));
		assertEquals(RainbowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// render(true) must give the stickers alone, with transparency where no sticker is.
		Bitmap overlay = view.render(true);
		assertEquals(Color.TRANSPARENT, overlay.getPixel((int) middle, (int) middle));
		assertEquals(colour(R.drawable.sticker_1), overlay.getPixel((int) middle + 50, (int) middle + 30));
	}

	@Test
	public void aPictureFromEffectsIsTheEffectsOne() {
		BitmapCache.getSingleton().setBitmap(EffectsActivity.TEMP_FILENAME, solid(Color.RED));
		// The from_effects extra makes the screen show the picture cached under the effects key,
		// red here, instead of the trimmer's green.
		Intent fromEffects = new Intent(activity, StickerActivity.class).putExtra("from_effects", true);
		view = (StickerPlacementView) Robolectric.buildActivity(StickerActivity.class, fromEffects).setup().get().findViewById(R.id.stickerPlacementView);
		assertEquals(Color.RED, draw(view).getPixel(10, 10));
	}

	@Test
	public void twoFingersScaleAndTurnTheSelectedSticker() {
		pick(R.drawable.sticker_1);
		float middle = view.getWidth() / 2;
		touch(view, MotionEvent.ACTION_DOWN, middle - 20, middle);
		// The fingers start 40 apart horizontally and end 80 apart vertically, so scale 80 / 40 =
		// 2 and rotation 90; the sticker follows the first finger's shift of (+20, -40).
		touch(view, MotionEvent.ACTION_MOVE, middle - 20, middle, middle + 20, middle);
		touch(view, MotionEvent.ACTION_MOVE, middle, middle - 40, middle, middle + 40);
		touch(view, MotionEvent.ACTION_UP, middle, middle - 40);
		Bundle state = state();
		assertEquals(2, state.getFloatArray("SCALES")[0], 0.001);
		assertEquals(90, state.getFloatArray("ROTATIONS")[0], 0.001);
		assertEquals(middle + 20, state.getFloatArray("TRANSLATION_X")[0], 0.001);
		assertEquals(middle - 40, state.getFloatArray("TRANSLATION_Y")[0], 0.001);
	}

	@Test
	public void menuFlipsMovesDownAndDeletesTheSelectedSticker() {
		pick(R.drawable.sticker_1);
		pick(R.drawable.sticker_2);
		// The flip acts on the last picked sticker, the second one, and turns its entry from 1 to
		// -1.
		activity.findViewById(R.id.stickerFlipButton).performClick();
		assertArrayEquals(new int[] { 1, -1 }, state().getIntArray("FLIPS"));
		// Moving down swaps the selected sticker with the one before it; at index 0 a second move
		// changes nothing, and delete then removes sticker_2 and hides the menu.
		activity.findViewById(R.id.stickerMoveDownButton).performClick();
		assertArrayEquals(new int[] { R.drawable.sticker_2, R.drawable.sticker_1 }, state().getIntArray("RESOURCE_IDS"));
		activity.findViewById(R.id.stickerMoveDownButton).performClick();
		assertArrayEquals(new int[] { R.drawable.sticker_2, R.drawable.sticker_1 }, state().getIntArray("RESOURCE_IDS"));
		activity.findViewById(R.id.stickerDeleteButton).performClick();
		assertArrayEquals(new int[] { R.drawable.sticker_1 }, state().getIntArray("RESOURCE_IDS"));
		assertEquals(View.INVISIBLE, menu.getVisibility());
	}

	@Test
	public void aTapSelectsTheNearestStickerOnlyWhenNoneIsSelected() {
		pick(R.drawable.sticker_1);
		float middle = view.getWidth() / 2;
		touch(view, MotionEvent.ACTION_DOWN, middle, middle);
		touch(view, MotionEvent.ACTION_MOVE, middle + 100, middle);
		touch(view, MotionEvent.ACTION_UP, middle + 100, middle);
		pick(R.drawable.sticker_2);
		activity.findViewById(R.id.stickerDoneButton).performClick();

		// With the first sticker dragged to middle + 100 and Done having cleared the selection, a
		// tap at middle + 90 is 10 from it and 90 from the second, so the first is selected.
		touch(view, MotionEvent.ACTION_DOWN, middle + 90, middle);
		touch(view, MotionEvent.ACTION_UP, middle + 90, middle);
		assertEquals(View.VISIBLE, menu.getVisibility());
		activity.findViewById(R.id.stickerFlipButton).performClick();
		assertArrayEquals(new int[] { -1, 1 }, state().getIntArray("FLIPS"));

		// A tap while a sticker is selected leaves the selection alone, so this flip hits index 0
		// again and turns it back to 1.
		touch(view, MotionEvent.ACTION_DOWN, middle, middle);
		touch(view, MotionEvent.ACTION_UP, middle, middle);
		activity.findViewById(R.id.stickerFlipButton).performClick();
		assertArrayEquals(new int[] { 1, 1 }, state().getIntArray("FLIPS"));
	}

	@Test
	public void oopsieClearsOnYesAndCancelStartsAgainOnYes() {
		pick(R.drawable.sticker_1);
		activity.findViewById(R.id.stickerOopsieButton).performClick();
		// No must dismiss the dialog and keep the stickers; Yes must clear them all and hide the
		// menu.
		clickDialog(R.id.dialogNoButton);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, state().getIntArray("RESOURCE_IDS").length);
		activity.findViewById(R.id.stickerOopsieButton).performClick();
		clickDialog(R.id.dialogYesButton);
		assertEquals(0, state().getIntArray("RESOURCE_IDS").length);
		assertEquals(View.INVISIBLE, menu.getVisibility());

		// Yes on cancel must start the home screen and dismiss the dialog.
		activity.findViewById(R.id.stickerCancelButton).performClick();
		clickDialog(R.id.dialogYesButton);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void turningTheScreenKeepsTheStickers() {
		pick(R.drawable.sticker_1);
		pick(R.drawable.sticker_2);
		activity.findViewById(R.id.stickerFlipButton).performClick();
		Bundle before = state();
		// recreate rebuilds the activity from saved state, and every array must equal the one
		// saved before.
		activity = controller.recreate().get();
		view = (StickerPlacementView) activity.findViewById(R.id.stickerPlacementView);
		for (String key : new String[] { "RESOURCE_IDS", "FLIPS" }) {
			assertArrayEquals(before.getIntArray(key), state().getIntArray(key));
		}
		for (String key : new String[] { "SCALES", "ROTATIONS", "TRANSLATION_X", "TRANSLATION_Y" }) {
			assertArrayEquals(before.getFloatArray(key), state().getFloatArray(key), 0);
		}
	}
}
