/*
 * Writes the first bitmap passed to execute as a file off the UI thread, with an indeterminate
 * progress dialog shown from onPreExecute until onPostExecute. doInBackground returns the written
 * file or null, and onPostExecute either shows an error toast or starts a share chooser for that
 * file.
 */
package com.selrinex.tigerlily;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

// Saves the picture as a PNG in the public Pictures folder, then offers it for sharing
public class SaveAndShareTask extends AsyncTask<Bitmap, Void, File> {
	private final Activity activity;
	private ProgressDialog progress;

	public SaveAndShareTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// The final true makes the dialog indeterminate; onPostExecute dismisses it on both
		// outcomes.
		progress = ProgressDialog.show(activity, null, activity.getString(R.string.saving), true);
	}

	@Override
	protected File doInBackground(Bitmap... bitmaps) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		try {
			// createTempFile puts a unique part between the prefix and the suffix, so one save
			// never overwrites another, and the file is left in place.
			File file = File.createTempFile("tigerlily", ".png", dir);
			FileOutputStream out = new FileOutputStream(file);
			boolean saved = bitmaps[0].compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// A false from compress, or any exception in the block, gives null, which
			// onPostExecute turns into the error toast.
			return saved ? file : null;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		progress.dismiss();
		if (file == null) {
			Toast.makeText(activity, "Error saving photo", Toast.LENGTH_LONG).show();
			return;
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/png");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.shareCopy));
		activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
	}
}
