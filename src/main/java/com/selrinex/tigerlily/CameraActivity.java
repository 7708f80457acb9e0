/*
 * Runs a camera screen with a live preview, three overlay tabs (none, a galaxy view from the
 * layout, and an animated glitter view) and a shutter button. onCreate wires up the buttons.
 * onResume opens the camera and decodes the glitter frames, and onPause releases both. The flash
 * and camera-switch toggles flip a flag, then stop and restart the camera so the new setting takes
 * effect. When a photo is taken, the JPEG is saved to a private file and TrimmerActivity is
 * started with the file's URI. The effect current at save time is passed along, along with whether
 * the front camera was used.
 */
package com.selrinex.tigerlily;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.selrinex.tigerlily.photo.CameraPreview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends Activity {

	private FrameLayout previewFrame;
	private Camera camera;
	private static final int PHOTO_DIMENSION = 640;
	/**
	 * Passed to setJpegQuality in setOptimalParameters. The scale runs from 1 to 100.
	 */
	private static final int PHOTO_JPEG_QUALITY = 85;
	private ImageButton overlayOffButton;
	private ImageButton overlayGalaxyButton;
	private ImageButton overlayGlitterButton;

	private BitmapSequenceView glitterOverlay;
	private View galaxyOverlay;

	/**
	 * Set by the overlay tabs. The picture callback reads it when the photo is saved, so the saved
	 * effect is the one selected at that moment.
	 */
	private Effect effect = Effect.NONE;

	/**
	 * These 120 frames are played by BitmapSequenceView at 25 frames per second, so the glitter
	 * loop repeats every 4.8 seconds.
	 */
	private static int[] glitterResources = { R.drawable.glitter_loop_0, R.drawable.glitter_loop_1,
			R.drawable.glitter_loop_2, R.drawable.glitter_loop_3, R.drawable.glitter_loop_4, R.drawable.glitter_loop_5,
			R.drawable.glitter_loop_6, R.drawable.glitter_loop_7, R.drawable.glitter_loop_8, R.drawable.glitter_loop_9,
			R.drawable.glitter_loop_10, R.drawable.glitter_loop_11, R.drawable.glitter_loop_12,
			R.drawable.glitter_loop_13, R.drawable.glitter_loop_14, R.drawable.glitter_loop_15,
			R.drawable.glitter_loop_16, R.drawable.glitter_loop_17, R.drawable.glitter_loop_18,
			R.drawable.glitter_loop_19, R.drawable.glitter_loop_20, R.drawable.glitter_loop_21,
			R.drawable.glitter_loop_22, R.drawable.glitter_loop_23, R.drawable.glitter_loop_24,
			R.drawable.glitter_loop_25, R.drawable.glitter_loop_26, R.drawable.glitter_loop_27,
			R.drawable.glitter_loop_28, R.drawable.glitter_loop_29, R.drawable.glitter_loop_30,
			R.drawable.glitter_loop_31, R.drawable.glitter_loop_32, R.drawable.glitter_loop_33,
			R.drawable.glitter_loop_34, R.drawable.glitter_loop_35, R.drawable.glitter_loop_36,
			R.drawable.glitter_loop_37, R.drawable.glitter_loop_38, R.drawable.glitter_loop_39,
			R.drawable.glitter_loop_40, R.drawable.glitter_loop_41, R.drawable.glitter_loop_42,
			R.drawable.glitter_loop_43, R.drawable.glitter_loop_44, R.drawable.glitter_loop_45,
			R.drawable.glitter_loop_46, R.drawable.glitter_loop_47, R.drawable.glitter_loop_48,
			R.drawable.glitter_loop_49, R.drawable.glitter_loop_50, R.drawable.glitter_loop_51,
			R.drawable.glitter_loop_52, R.drawable.glitter_loop_53, R.drawable.glitter_loop_54,
			R.drawable.glitter_loop_55, R.drawable.glitter_loop_56, R.drawable.glitter_loop_57,
			R.drawable.glitter_loop_58, R.drawable.glitter_loop_59, R.drawable.glitter_loop_60,
			R.drawable.glitter_loop_61, R.drawable.glitter_loop_62, R.drawable.glitter_loop_63,
			R.drawable.glitter_loop_64, R.drawable.glitter_loop_65, R.drawable.glitter_loop_66,
			R.drawable.glitter_loop_67, R.drawable.glitter_loop_68, R.drawable.glitter_loop_69,
			R.drawable.glitter_loop_70, R.drawable.glitter_loop_71, R.drawable.glitter_loop_72,
			R.drawable.glitter_loop_73, R.drawable.glitter_loop_74, R.drawable.glitter_loop_75,
			R.drawable.glitter_loop_76, R.drawable.glitter_loop_77, R.drawable.glitter_loop_78,
			R.drawable.glitter_loop_79, R.drawable.glitter_loop_80, R.drawable.glitter_loop_81,
			R.drawable.glitter_loop_82, R.drawable.glitter_loop_83, R.drawable.glitter_loop_84,
			R.drawable.glitter_loop_85, R.drawable.glitter_loop_86, R.drawable.glitter_loop_87,
			R.drawable.glitter_loop_88, R.drawable.glitter_loop_89, R.drawable.glitter_loop_90,
			R.drawable.glitter_loop_91, R.drawable.glitter_loop_92, R.drawable.glitter_loop_93,
			R.drawable.glitter_loop_94, R.drawable.glitter_loop_95, R.drawable.glitter_loop_96,
			R.drawable.glitter_loop_97, R.drawable.glitter_loop_98, R.drawable.glitter_loop_99,
			R.drawable.glitter_loop_100, R.drawable.glitter_loop_101, R.drawable.glitter_loop_102,
			R.drawable.glitter_loop_103, R.drawable.glitter_loop_104, R.drawable.glitter_loop_105,
			R.drawable.glitter_loop_106, R.drawable.glitter_loop_107, R.drawable.glitter_loop_108,
			R.drawable.glitter_loop_109, R.drawable.glitter_loop_110, R.drawable.glitter_loop_111,
			R.drawable.glitter_loop_112, R.drawable.glitter_loop_113, R.drawable.glitter_loop_114,
			R.drawable.glitter_loop_115, R.drawable.glitter_loop_116, R.drawable.glitter_loop_117,
			R.drawable.glitter_loop_118, R.drawable.glitter_loop_119 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		galaxyOverlay = findViewById(R.id.galaxyOverlay);
		RelativeLayout cameraLayout = (RelativeLayout) this.findViewById(R.id.cameraLayout);
		// The glitter view is built in code and added to the layout in an invisible state. Its
		// frames are not decoded until onResume calls load().
		glitterOverlay = new BitmapSequenceView(this, glitterResources);
		glitterOverlay.setVisibility(View.INVISIBLE);
		cameraLayout.addView(glitterOverlay);

		previewFrame = (FrameLayout) findViewById(R.id.cameraPreview);
		overlayOffButton = (ImageButton) findViewById(R.id.overlayOffButton);

		overlayOffButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				galaxyOverlay.setVisibility(View.INVISIBLE);
				glitterOverlay.setVisibility(View.INVISIBLE);

				effect = Effect.NONE;
				setSelectedButton(effect);

				EasyTracker tracker = EasyTracker.getInstance(CameraActivity.this);
				tracker.send(MapBuilder.createEvent("Camera Effect", "Camera Effect", "Off", null).build());
			}
		});

		overlayGalaxyButton = (ImageButton) findViewById(R.id.overlayGalaxyButton);

		overlayGalaxyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				galaxyOverlay.setVisibility(View.VISIBLE);
				glitterOverlay.setVisibility(View.INVISIBLE);
				// Moves the chosen overlay above its sibling views so it draws over the other
				// content in its parent.
				galaxyOverlay.bringToFront();

				effect = Effect.GALAXY;
				setSelectedButton(effect);

				EasyTracker tracker = EasyTracker.getInstance(CameraActivity.this);
				tracker.send(MapBuilder.createEvent("Camera Effect", "Camera Effect", "Galaxy", null).build());
			}
		});

		overlayGlitterButton = (ImageButton) findViewById(R.id.overlayGlitterButton);

		overlayGlitterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				galaxyOverlay.setVisibility(View.INVISIBLE);
				glitterOverlay.setVisibility(View.VISIBLE);
				glitterOverlay.bringToFront();

				effect = Effect.GLITTER;
				setSelectedButton(effect);

				EasyTracker tracker = EasyTracker.getInstance(CameraActivity.this);
				tracker.send(MapBuilder.createEvent("Camera Effect", "Camera Effect", "Glitter", null).build());
			}
		});

		View capture = findViewById(R.id.cameraShutterButton);
		capture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No camera is open after a failed start or after stopCamera, so a tap does
				// nothing then.
				if (camera != null) {
					Camera.PictureCallback callback = new PictureCallback();
					try {
						// Only the JPEG callback is supplied. The shutter and raw callbacks are
						// null. Any exception thrown here is reported with a toast.
						camera.takePicture(null, null, callback);
					} catch (Exception e) {
						Toast.makeText(CameraActivity.this, "Error taking photo", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		final ImageView cameraFlashButton = (ImageView) findViewById(R.id.cameraFlashButton);
		cameraFlashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flash = !flash;
				cameraFlashButton.setImageResource(flash ? R.drawable.flash_btn : R.drawable.flash_btn_off);
				// The flash mode is applied only in startCamera, so the camera is reopened to pick
				// up the new setting.
				stopCamera();
				startCamera();
			}
		});

		final ImageView cameraReverseButton = (ImageView) findViewById(R.id.cameraReverseButton);
		cameraReverseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getCameraInstance reads this flag to choose between frontCamera and backCamera
				// on the next start.
				useFrontFacing = !useFrontFacing;
				stopCamera();
				startCamera();
			}
		});

		// Camera ids: back is 0, front is 1 when the device has a front camera
		backCamera = 0;

		PackageManager pm = getPackageManager();
		try {
			// Without a front camera, frontCamera stays 0. In that case the reverse button just
			// reopens the back camera.
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
				frontCamera = 1;
			else
				frontCamera = 0;
		} catch (Exception e) {
			frontCamera = 0;
		}
	}

	/**
	 * Shows the bright icon on the selected effect's tab only, and the dark icon on the other two.
	 */
	private void setSelectedButton(Effect effect) {
		overlayOffButton.setImageResource((effect == Effect.NONE) ? R.drawable.tab_off_bright : R.drawable.tab_off_dark);
		overlayGalaxyButton.setImageResource((effect == Effect.GALAXY) ? R.drawable.tab_galaxy_bright
				: R.drawable.tab_galaxy_dark);
		overlayGlitterButton.setImageResource((effect == Effect.GLITTER) ? R.drawable.tab_glitter_bright
				: R.drawable.tab_glitter_dark);
	}

	private boolean flash = false;
	private int backCamera = 0;
	private int frontCamera = 0;
	private boolean useFrontFacing = false;

	@Override
	protected void onResume() {
		super.onResume();

		// The camera is opened on every resume and released on every pause, and the glitter frames
		// are decoded and recycled the same way. Both load() and free() check their loaded flag,
		// so repeated calls do nothing.
		startCamera();
		glitterOverlay.load();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopCamera();
		glitterOverlay.free();
	}

	/**
	 * Opens the camera with the chosen id. If Camera.open(int) is not available on the platform,
	 * it falls back to the no-argument open, which opens the default back-facing camera.
	 */
	private Camera getCameraInstance() throws Exception {
		Camera c = null;
		try {
			c = Camera.open(useFrontFacing ? frontCamera : backCamera);
		} catch (NoSuchMethodError e) {
			c = Camera.open();
		}
		return c;

	}

	/**
	 * Opens the camera, applies orientation, sizes, quality, focus and flash, then replaces the
	 * preview. Any exception along the way shows a toast and finishes the activity.
	 */
	private void startCamera() {
		try {
			camera = getCameraInstance();

			// Rotates only the on-screen preview to portrait. The saved JPEG's rotation is set
			// separately by setRotation(90) in setOptimalParameters.
			camera.setDisplayOrientation(90);

			Camera.Parameters camParams = camera.getParameters();
			setOptimalParameters(camParams);
			camParams.setFlashMode((flash ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF));

			camera.setParameters(camParams);

			// Drops any preview view tied to a camera that was already released, so restarts do
			// not stack previews.
			previewFrame.removeAllViews();

			CameraPreview preview = new CameraPreview(this, camera);
			previewFrame.addView(preview);

		} catch (Exception e) {
			Toast.makeText(this, "Can't access camera", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Stops the preview and clears the callback before release. Setting the field to null makes
	 * repeated calls, and taps on the shutter, skip cleanly.
	 */
	private void stopCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	/**
	 * Picks the size with the smallest width strictly between 500 and 1000. For example, widths
	 * 1280, 960, 640 and 480 yield 640. It returns null when no width is in that range, and then
	 * the camera keeps its default size.
	 */
	private Camera.Size getOptimalSize(List<Camera.Size> sizes) {
		int bestWidth = 1000;
		Camera.Size bestSize = null;
		for (Camera.Size s : sizes) {
			if (s.width < bestWidth && s.width > 500) {
				bestWidth = s.width;
				bestSize = s;
			}
		}
		return bestSize;
	}

	private void setOptimalParameters(Camera.Parameters params) {
		Camera.Size previewSize = getOptimalSize(params.getSupportedPreviewSizes());
		Camera.Size pictureSize = getOptimalSize(params.getSupportedPictureSizes());

		if (previewSize != null)
			params.setPreviewSize(previewSize.width, previewSize.height);
		if (pictureSize != null)
			params.setPictureSize(pictureSize.width, pictureSize.height);

		params.setJpegQuality(PHOTO_JPEG_QUALITY);
		params.setRotation(90);
		// Auto focus is requested only when the camera lists it among its supported focus modes.
		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
	}

	private class PictureCallback implements Camera.PictureCallback {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (data != null) {
				try {
					FileOutputStream fs = CameraActivity.this.openFileOutput("photo.jpg", MODE_PRIVATE);
					try {
						fs.write(data);
					} finally {
						fs.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(CameraActivity.this, "Error taking photo", Toast.LENGTH_LONG).show();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(CameraActivity.this, "Error taking photo", Toast.LENGTH_LONG).show();
					return;
				}

				Intent startTrimmer = new Intent(CameraActivity.this, TrimmerActivity.class);
				// This path points to the same file that openFileOutput wrote, because both use
				// the app's private files directory.
				File f = new File(CameraActivity.this.getFilesDir(), "photo.jpg");
				startTrimmer.setData(Uri.fromFile(f));
				// The effect is sent as the result of its toString, along with flags saying the
				// photo came from the camera and which camera took it.
				startTrimmer.putExtra("effect_name", effect.toString());
				startTrimmer.putExtra("from_camera", true);
				startTrimmer.putExtra("front_facing", useFrontFacing);
				startActivity(startTrimmer);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Pairs with activityStop in onStop so the analytics library can track how long this
		// screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}
}
