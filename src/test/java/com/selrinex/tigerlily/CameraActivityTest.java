/*
 * Robolectric tests of the camera screen, run with a Camera shadow whose static fields let a test
 * supply the captured JPEG and make open fail. The tests drive the screen with button clicks and
 * with the preview's fake surface callbacks. They then read back the shadow's last opened camera,
 * its released and previewing flags, the intents started and the toasts shown. Tests that set
 * unavailable restore it in a finally block, so a failed assertion does not leave the camera
 * unplugged for later tests.
 */
package com.selrinex.tigerlily;

import static com.selrinex.tigerlily.EffectsActivityTest.assertTabs;
import static com.selrinex.tigerlily.EffectsActivityTest.shown;
import static com.selrinex.tigerlily.TrimmerActivityTest.colour;
import static com.selrinex.tigerlily.TrimmerActivityTest.isBlue;
import static com.selrinex.tigerlily.TrimmerActivityTest.isRed;
import static com.selrinex.tigerlily.TrimmerActivityTest.trim;
import static com.selrinex.tigerlily.TrimmerActivityTest.writePhoto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selrinex.tigerlily.photo.CameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShadowPhotoCamera.class)
public class CameraActivityTest {

	// Robolectric's camera, but one that hands the JPEG callback a real photo, and that can be unplugged
	@Implements(Camera.class)
	public static class ShadowPhotoCamera extends ShadowCamera {
		/**
		 * Bytes handed to every JPEG callback; null unless a test sets them.
		 */
		static byte[] jpeg;
		/**
		 * While true, open throws, as it does on a device when the camera service can't be
		 * reached.
		 */
		static boolean unavailable;
		/**
		 * The camera from the most recent successful open, so tests can inspect the newest
		 * instance after the screen reopens the camera.
		 */
		static Camera last;

		@RealObject
		Camera camera;

		@Implementation
		protected static Camera open(int id) {
			if (unavailable) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			// Delegates to Robolectric's open, which records the id that getLastOpenedCameraId
			// reports.
			return last = ShadowCamera.open(id);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
			// Calls the JPEG callback at once on the calling thread, so a shutter click has
			// finished its work before performClick returns; the shutter and raw callbacks are
			// never called.
			jpegCallback.onPictureTaken(jpeg, camera);
		}

		// as on a device, a released camera can't be used again
		@Implementation
		protected void stopPreview() {
			if (isReleased()) {
				throw new RuntimeException("Camera is being used after Camera.release() was called");
			}
			super.stopPreview();
		}
	}

	/**
	 * Finds the glitter overlay by type rather than by id: the first BitmapSequenceView among the
	 * direct children of cameraLayout, or null when there is none.
	 */
	static BitmapSequenceView glitter(CameraActivity activity) {
		ViewGroup cameraLayout = (ViewGroup) activity.findViewById(R.id.cameraLayout);
		for (int i = 0; i < cameraLayout.getChildCount(); i++) {
			if (cameraLayout.getChildAt(i) instanceof BitmapSequenceView) {
				return (BitmapSequenceView) cameraLayout.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void previewStartsOnceTheSurfaceIsCreated() {
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// The preview is the first child of the cameraPreview frame.
		CameraPreview preview = (CameraPreview) ((FrameLayout) activity.findViewById(R.id.cameraPreview)).getChildAt(0);
		assertFalse(shadowOf(ShadowPhotoCamera.last).isPreviewing());
		// Simulates surface creation by calling every callback registered on the fake holder;
		// preview must be off before this and on afterwards, with the preview's holder as its
		// display.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		assertTrue(shadowOf(ShadowPhotoCamera.last).isPreviewing());
		assertEquals(preview.getHolder(), shadowOf(ShadowPhotoCamera.last).getPreviewDisplay());
	}

	@Test
	public void overlayButtonsShowTheOverlayAndGlitterFramesLiveWhileResumed() {
		// setup runs create, start and resume, so the glitter frames are expected to be loaded;
		// the pause at the end must unload them and release the camera.
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraActivity activity = controller.get();
		View galaxy = activity.findViewById(R.id.galaxyOverlay);
		BitmapSequenceView glitter = glitter(activity);
		assertTrue(glitter.loaded);

		activity.findViewById(R.id.overlayGalaxyButton).performClick();
		assertEquals(View.VISIBLE, galaxy.getVisibility());
		assertEquals(View.INVISIBLE, glitter.getVisibility());
		assertTabs(activity, R.drawable.tab_off_dark, R.drawable.tab_glitter_dark, R.drawable.tab_galaxy_bright);

		activity.findViewById(R.id.overlayGlitterButton).performClick();
		assertEquals(View.INVISIBLE, galaxy.getVisibility());
		assertEquals(View.VISIBLE, glitter.getVisibility());
		assertTabs(activity, R.drawable.tab_off_dark, R.drawable.tab_glitter_bright, R.drawable.tab_galaxy_dark);

		activity.findViewById(R.id.overlayOffButton).performClick();
		assertEquals(View.INVISIBLE, galaxy.getVisibility());
		assertEquals(View.INVISIBLE, glitter.getVisibility());
		assertTabs(activity, R.drawable.tab_off_bright, R.drawable.tab_glitter_dark, R.drawable.tab_galaxy_dark);

		controller.pause();
		assertFalse(glitter.loaded);
		assertTrue(shadowOf(ShadowPhotoCamera.last).isReleased());
	}

	@Test
	public void flashAndReverseReopenTheCamera() {
		// With the front camera feature present, reverse must open camera id 1; the next test
		// covers its absence.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		ImageView flash = (ImageView) activity.findViewById(R.id.cameraFlashButton);
		Camera first = ShadowPhotoCamera.last;

		// The flash click must release the first camera, so the flash mode is read from last, the
		// camera opened afterwards.
		flash.performClick();
		assertTrue(shadowOf(first).isReleased());
		assertEquals(Camera.Parameters.FLASH_MODE_ON, ShadowPhotoCamera.last.getParameters().getFlashMode());
		assertEquals(colour(R.drawable.flash_btn), shown(flash));
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, ShadowPhotoCamera.last.getParameters().getFlashMode());
		assertEquals(colour(R.drawable.flash_btn_off), shown(flash));

		activity.findViewById(R.id.cameraReverseButton).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void reverseKeepsTheBackCameraWithoutAFrontOne() {
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		activity.findViewById(R.id.cameraReverseButton).performClick();
		// Without FEATURE_CAMERA_FRONT, reverse must stay on id 0 and must not release the open
		// camera.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertFalse(shadowOf(ShadowPhotoCamera.last).isReleased());
	}

	@Test
	public void shutterSavesThePhotoAndTheTrimmerShowsItMirroredWithTheEffect() throws Exception {
		// The bytes handed to the shutter callback must reach photo.jpg in the files directory
		// unchanged.
		ShadowPhotoCamera.jpeg = Files.readAllBytes(writePhoto("shot.jpg", 0).toPath());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		// Reversing first makes the trimmer intent carry front_facing, and the trimmed picture is
		// expected mirrored: blue at one eighth of the width and red at seven eighths.
		activity.findViewById(R.id.cameraReverseButton).performClick();
		activity.findViewById(R.id.cameraShutterButton).performClick();

		File saved = new File(activity.getFilesDir(), "photo.jpg");
		assertArrayEquals(ShadowPhotoCamera.jpeg, Files.readAllBytes(saved.toPath()));
		Intent trimmer = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrimmerActivity.class.getName(), trimmer.getComponent().getClassName());
		assertEquals(Uri.fromFile(saved), trimmer.getData());
		assertEquals("NONE", trimmer.getStringExtra("effect_name"));
		assertTrue(trimmer.getBooleanExtra("from_camera", false));
		assertTrue(trimmer.getBooleanExtra("front_facing", false));
		Bitmap trimmed = trim(trimmer);
		assertTrue(isBlue(trimmed.getPixel(trimmed.getWidth() / 8, trimmed.getHeight() / 2)));
		assertTrue(isRed(trimmed.getPixel(trimmed.getWidth() * 7 / 8, trimmed.getHeight() / 2)));

		// With the galaxy overlay on, effect_name becomes GALAXY and the middle pixel of the
		// trimmed picture takes the overlay's colour.
		activity.findViewById(R.id.overlayGalaxyButton).performClick();
		activity.findViewById(R.id.cameraShutterButton).performClick();
		trimmer = shadowOf(activity).getNextStartedActivity();
		assertEquals("GALAXY", trimmer.getStringExtra("effect_name"));
		trimmed = trim(trimmer);
		assertEquals(colour(R.drawable.galaxy_overlay), trimmed.getPixel(trimmed.getWidth() / 2, trimmed.getHeight() / 2));

		// a photo that can't be written opens no trimmer
		saved.delete();
		// A directory in place of photo.jpg makes the write fail. Pending intents are cleared
		// first so that earlier trimmer launches can't hide the check that nothing starts.
		saved.mkdir();
		shadowOf(activity).clearNextStartedActivities();
		activity.findViewById(R.id.cameraShutterButton).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Error taking photo", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCameraThatCannotBeOpenedClosesTheScreen() {
		// Set before setup so that the very first open throws.
		ShadowPhotoCamera.unavailable = true;
		try {
			CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
			assertEquals("Can't access camera", ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
		} finally {
			ShadowPhotoCamera.unavailable = false;
		}
	}

	@Test
	public void aCameraThatCannotBeReopenedIsNotStoppedAgain() {
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
		ShadowPhotoCamera.unavailable = true;
		try {
			// Flash reopens the camera while open fails, which must finish the screen; the later
			// reverse click and pause must then run without the shadow's stopPreview throwing for
			// a released camera.
			controller.get().findViewById(R.id.cameraFlashButton).performClick();
			assertTrue(controller.get().isFinishing());
			controller.get().findViewById(R.id.cameraReverseButton).performClick();
			controller.pause();
		} finally {
			ShadowPhotoCamera.unavailable = false;
		}
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void glitterFramesAreLoadedAtTheirOwnSizeOnADenseScreen() throws Exception {
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		// decodeStream on the raw resource, with no options, gives the image's own pixel size with
		// no density scaling, which the first glitter frame must match on this xhdpi screen.
		Bitmap frame = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.drawable.glitter_loop_0));
		assertEquals(frame.getWidth(), glitter(activity).bitmaps[0].getWidth());
	}
}
