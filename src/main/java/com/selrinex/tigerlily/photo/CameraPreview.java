/*
 * A SurfaceView that attaches an already-opened camera to its surface through the holder
 * callbacks. surfaceCreated starts the preview, and surfaceChanged stops it and restarts it on the
 * same holder. The camera comes in through the constructor and is never opened or released here.
 */
package com.selrinex.tigerlily.photo;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// Shows the camera's live picture: once the surface exists it becomes the camera's preview display
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";
	private final Camera camera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "Error starting camera preview", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Without a surface there is nothing to draw on, so no restart is attempted.
		if (holder.getSurface() == null) {
			return;
		}
		try {
			// Stops the preview first so it can be rebound after a size or format change; errors
			// are only logged.
			camera.stopPreview();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "Error restarting camera preview", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// the activity stops and releases the camera
	}
}
