/*
 * Robolectric test of the effects screen, with two helpers the other screen tests share for
 * checking image buttons. A bitmap is cached under the trimmer's key before the screen starts.
 * Each overlay tab is then clicked in turn and Next is pressed. After that the test checks the
 * picture cached under the effects key and the intent for the sticker screen.
 */
package com.selrinex.tigerlily;

import static com.selrinex.tigerlily.TrimmerActivityTest.colour;
import static com.selrinex.tigerlily.TrimmerActivityTest.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectsActivityTest {

	static int shown(ImageView view) {
		// The top-left pixel serves as a fingerprint of which image is shown; a drawable that is
		// not a BitmapDrawable fails the cast.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
	}

	// the tab images: the chosen effect's bright, the others dark
	static void assertTabs(android.app.Activity activity, int off, int glitter, int galaxy) {
		// Each expected drawable is turned into a colour by the colour helper and compared with
		// the shown pixel, in the order off, glitter, galaxy.
		assertEquals(colour(off), shown((ImageView) activity.findViewById(R.id.overlayOffButton)));
		assertEquals(colour(glitter), shown((ImageView) activity.findViewById(R.id.overlayGlitterButton)));
		assertEquals(colour(galaxy), shown((ImageView) activity.findViewById(R.id.overlayGalaxyButton)));
	}

	@Test
	public void effectButtonsSwitchOverlaysAndNextStoresTheRenderedPicture() {
		Bitmap trimmed = solid(Color.GREEN);
		// Cached before setup, since the screen's base image must be this very instance
		// (assertSame).
		BitmapCache.getSingleton().setBitmap(TrimmerActivity.TEMP_FILENAME, trimmed);
		EffectsActivity activity = Robolectric.setupActivity(EffectsActivity.class);
		assertSame(trimmed, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.effectsBaseImage)).getDrawable()).getBitmap());
		View galaxy = activity.findViewById(R.id.galaxyOverlay);
		// For glitter, the visibility checked is that of the overlay's first child, not of its
		// container.
		View glitter = ((ViewGroup) activity.findViewById(R.id.glitterOverlay)).getChildAt(0);
		View next = activity.findViewById(R.id.effectsNextButton);

		activity.findViewById(R.id.overlayGalaxyButton).performClick();
		assertEquals(View.VISIBLE, galaxy.getVisibility());
		assertEquals(View.INVISIBLE, glitter.getVisibility());
		assertTabs(activity, R.drawable.tab_off_dark, R.drawable.tab_glitter_dark, R.drawable.tab_galaxy_bright);
		next.performClick();
		// Pixel (50, 50) of the rendered picture must take the galaxy overlay's colour, so the
		// overlay covers the picture there.
		assertEquals(colour(R.drawable.galaxy_overlay), BitmapCache.getSingleton().getBitmap(EffectsActivity.TEMP_FILENAME).getPixel(50, 50));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(StickerActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("from_effects", false));

		activity.findViewById(R.id.overlayGlitterButton).performClick();
		assertEquals(View.INVISIBLE, galaxy.getVisibility());
		assertEquals(View.VISIBLE, glitter.getVisibility());
		assertTabs(activity, R.drawable.tab_off_dark, R.drawable.tab_glitter_bright, R.drawable.tab_galaxy_dark);
		next.performClick();
		// The glitter render must show the colour of frame glitter_loop_102 at (50, 50).
		assertEquals(colour(R.drawable.glitter_loop_102), BitmapCache.getSingleton().getBitmap(EffectsActivity.TEMP_FILENAME).getPixel(50, 50));

		activity.findViewById(R.id.overlayOffButton).performClick();
		assertEquals(View.INVISIBLE, galaxy.getVisibility());
		assertEquals(View.INVISIBLE, glitter.getVisibility());
		assertTabs(activity, R.drawable.tab_off_bright, R.drawable.tab_glitter_dark, R.drawable.tab_galaxy_dark);
		next.performClick();
		// With no overlay, the effects key must hold the trimmed bitmap itself, the same instance.
		assertSame(trimmed, BitmapCache.getSingleton().getBitmap(EffectsActivity.TEMP_FILENAME));
	}
}
