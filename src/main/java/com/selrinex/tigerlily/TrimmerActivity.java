/*
 * Builds the starting image for the trimming screen and passes the trimmed square on to the next
 * screen. The image URI from the launching intent is decoded smaller when large, then turned and
 * mirrored using EXIF data or intent extras. An optional overlay effect is then applied, and the
 * result goes to the TrimmerView. When Next is tapped, the view's square crop is stored in
 * BitmapCache and the next activity is started, chosen by the from_camera extra.
 */
package com.selrinex.tigerlily;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.selrinex.tigerlily.sfx.EffectRenderer;
import com.selrinex.tigerlily.trimmer.TrimmerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class TrimmerActivity extends Activity {

	/**
	 * Longest side above which decoding is downsampled; the divisor is an integer quotient, so a
	 * 2000 px side gives ratio 1 and no reduction.
	 */
	private static int MAX_IMAGE_DIMENSION = 1024;
	/**
	 * Key under which the trimmed bitmap is stored in BitmapCache.
	 */
	public static String TEMP_FILENAME = "trimmertemp.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trimmer);
		
		final TrimmerView trimmerView = (TrimmerView)findViewById(R.id.trimmerView);
		
		// Without a data URI, or if decoding fails, the view stays empty and Next does nothing
		// because getTrimmedBitmap returns null.
		if(getIntent().getData()!=null){
			Bitmap bitmap = getScaledBitmap(getIntent().getData());
			if(bitmap!=null){
				trimmerView.setImage(bitmap);
			}
		}
		
		View nextButton = findViewById(R.id.nextButton);
		
		nextButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The crop is taken from whatever position and zoom the user last left.
				Bitmap trimmed = trimmerView.getTrimmedBitmap();
				if(trimmed==null) return;
				
				BitmapCache.getSingleton().setBitmap(TEMP_FILENAME, trimmed);
				Intent intent = null;
				if(getIntent()!=null&&getIntent().hasExtra("from_camera")&&getIntent().getBooleanExtra("from_camera", false))
					intent = new Intent(TrimmerActivity.this, StickerActivity.class);
				else 
					intent = new Intent(TrimmerActivity.this, EffectsActivity.class);
				startActivity(intent);
			}
			
		});
	}

	// decodes the image downsampled, rotated/mirrored as needed and with the chosen effect applied; null on any failure
	private Bitmap getScaledBitmap(Uri uri){
		Bitmap ret = null;
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(uri);
			ExifInterface exif = new ExifInterface(new File(uri.getPath()).getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the dimensions; it consumes the stream, which is why it is
			// reopened before the real decode.
			options.inJustDecodeBounds = true;
			options.inDither = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			BitmapFactory.decodeStream(in,null,options);
			in.close();

			// An unparsable header leaves the sizes at -1, so null is returned before any pixels
			// are decoded.
			if((options.outWidth == -1) || (options.outHeight == -1)){
				return ret;
			}

			int originalSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;

			// Example: 4000x3000 gives 4000/1024 = 3, so ratio 3.0, sample size 2 and a 2000x1500
			// bitmap.
			double ratio = (originalSize > MAX_IMAGE_DIMENSION) ? (originalSize / MAX_IMAGE_DIMENSION) : 1.0;

			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

			bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
			bitmapOptions.inDither = true;
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
			int rotation = exifToDegrees(orientation);
			// With no EXIF rotation, a photo_rotation extra is used instead.
			if(rotation<=0&&getIntent()!=null&&getIntent().hasExtra("photo_rotation")){
				rotation = getIntent().getIntExtra("photo_rotation", -1);
			}
			if(rotation>0||(getIntent()!=null&&getIntent().hasExtra("front_facing")&&getIntent().getBooleanExtra("front_facing", false))){
				Matrix matrix = new Matrix();
				// The mirror is concatenated before postRotate, so the image is flipped
				// horizontally first and then rotated.
				if(getIntent().getBooleanExtra("front_facing", false)){
					Matrix mirrorYmtx = new Matrix();
					mirrorYmtx.setValues(new float[]{-1,0,0, 0,1,0, 0,0,1});
		            matrix.postConcat(mirrorYmtx);
				}
			    matrix.postRotate(rotation);
			    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			if(getIntent()!=null&&getIntent().hasExtra("effect_name")){
				// An unknown effect name makes valueOf throw, and the catch below then returns
				// null for the whole image.
				Effect effect = Effect.valueOf(getIntent().getStringExtra("effect_name"));
				if(effect==Effect.GALAXY){
					bitmap = EffectRenderer.render(this, bitmap, R.drawable.galaxy_overlay);
				}else if(effect==Effect.GLITTER){
					bitmap = EffectRenderer.render(this, bitmap, R.drawable.glitter_loop_102);
				}
			}
			

			ret = bitmap;
			in.close();

		} catch (Exception e) {
			return null;
		} finally {
			try { if(in!=null) in.close(); } catch (IOException e) {}
		}

		return ret;

	}

	private static int getPowerOfTwoForSampleRatio(double ratio){
		// Floor then highestOneBit yields the largest power of two not above the ratio; ratios
		// below 1 give 0, mapped to 1.
		int k = Integer.highestOneBit((int)Math.floor(ratio));
		if(k==0) return 1;
		else return k;
	}


	/**
	 * Only the three plain rotation codes map to degrees; every other code, mirrored ones
	 * included, gives 0.
	 */
	private static int exifToDegrees(int exifOrientation)
	{        
		if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
		else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) { return 270; }            
		return 0;
	} 

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start here is matched by activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
