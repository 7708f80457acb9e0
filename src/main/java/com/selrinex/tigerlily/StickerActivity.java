/*
 * Hosts the sticker editing step. It shows a cached photo under a StickerPlacementView and lets
 * the user add stickers chosen in StickerPickerActivity. Stickers can then be moved, flipped,
 * restacked, deleted or cleared. On Next the flattened image is stored in BitmapCache for
 * RainbowActivity. The view reports selection candidates through its StickerTouchListener, and the
 * activity answers by selecting that sticker and showing or hiding the per-sticker menu. Button
 * presses and picks are sent as analytics events, and placement survives recreation through the
 * view's save and restore methods.
 */
package com.selrinex.tigerlily;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.selrinex.tigerlily.StickerPlacementView.PlacedSticker;

public class StickerActivity extends Activity {

	/**
	 * Request code given to startActivityForResult and checked in onActivityResult to recognise
	 * the picker's answer.
	 */
	private static int CHOOSE_STICKER = 100;

	/**
	 * BitmapCache key under which the photo-plus-stickers image is stored for the next screen.
	 */
	public static final String TEMP_FILENAME = "sticker.png";

	private StickerPlacementView stickerView;
	private View stickerMenu;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stickers);

		stickerView = (StickerPlacementView) findViewById(R.id.stickerPlacementView);
		stickerMenu = findViewById(R.id.stickerMenu);

		// Only an explicit from_effects extra of true selects the effects output; a null intent, a
		// missing extra or false all fall back to the trimmer output.
		if(getIntent()!=null && getIntent().hasExtra("from_effects") && getIntent().getBooleanExtra("from_effects", false))
			stickerView.setBackground(BitmapCache.getSingleton().getBitmap(EffectsActivity.TEMP_FILENAME));
		else	
			stickerView.setBackground(BitmapCache.getSingleton().getBitmap(TrimmerActivity.TEMP_FILENAME));
		
		// The view calls this on a tap with nothing selected, and on add, delete and clear; a null
		// sticker means no selection and hides the menu.
		stickerView.setStickerTouchListener(new StickerPlacementView.StickerTouchListener() {
			@Override
			public void onStickerSelected(PlacedSticker ps) {
				stickerView.setSelectedSticker(ps);
				stickerMenu.setVisibility(ps == null ? View.INVISIBLE : View.VISIBLE);
			}
		});

		View stickersButton = findViewById(R.id.stickersButton);
		stickersButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Tracker t = EasyTracker.getInstance(StickerActivity.this);
				t.send(MapBuilder.createEvent("Stickers", "sticker button pressed", "sticker button pressed", null).build());

				Intent stickers = new Intent(StickerActivity.this, StickerPickerActivity.class);
				startActivityForResult(stickers, CHOOSE_STICKER);
			}
		});

		// Deselecting here hides the menu without going through the listener; while a sticker
		// stays selected, taps on the view never choose another one, so this is the way to switch.
		ImageButton doneButton = (ImageButton)findViewById(R.id.stickerDoneButton);
		doneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stickerView.setSelectedSticker(null);
				stickerMenu.setVisibility(View.INVISIBLE);
			}
		});

		ImageButton moveDownButton = (ImageButton)findViewById(R.id.stickerMoveDownButton);
		moveDownButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stickerView.pushSelectedBack();
			}
		});

		ImageButton deleteButton = (ImageButton)findViewById(R.id.stickerDeleteButton);
		deleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stickerView.deleteSelected();
			}
		});

		ImageButton flipButton = (ImageButton)findViewById(R.id.stickerFlipButton);
		flipButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stickerView.flipSelected();
			}
		});

		View cancelButton = findViewById(R.id.stickerCancelButton);
		cancelButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The callback dismisses the dialog itself, because showDialog's yes button does
				// not.
				showDialog(R.drawable.popupbox_startagain_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(StickerActivity.this, MainActivity.class));
						dialog.dismiss();
					}
				});
			}
		});

		View oopsieButton = findViewById(R.id.stickerOopsieButton);
		oopsieButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				showDialog(R.drawable.popupbox_clear_all_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Tracker t = EasyTracker.getInstance(StickerActivity.this);
						t.send(MapBuilder.createEvent("Stickers", "sticker reset", "sticker reset", null).build());
						stickerView.clear();

						dialog.dismiss();
					}
				});
			}
		});

		View nextButton = findViewById(R.id.stickerNextButton);
		nextButton.setOnClickListener(new OnClickListener(){

			// Selection is cleared first so the white outline around a selected sticker is not
			// baked into the rendered bitmap; render(false) keeps the photo background.
			public void onClick(View v) {
				stickerView.setSelectedSticker(null);
				Bitmap bitmap = stickerView.render(false);
				BitmapCache.getSingleton().setBitmap(TEMP_FILENAME, bitmap);
				startActivity(new Intent(StickerActivity.this, RainbowActivity.class));
			}
		});
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker result without a resource, or with 0, adds nothing and sends no event.
		if(resultCode == Activity.RESULT_OK && requestCode == CHOOSE_STICKER) {
			int stickerResource = data.getIntExtra("stickerResource", 0);
			if(stickerResource != 0) {
				stickerView.addSticker(stickerResource);

				Tracker t = EasyTracker.getInstance(StickerActivity.this);
				t.send(MapBuilder.createEvent("Stickers", "sticker selected", getResources().getResourceName(stickerResource), null).build());
			}
		}
	}

	/**
	 * Builds a borderless, uncancelable yes/no dialog whose heading is the image resource title.
	 * No only dismisses; yes passes the dialog to callback with BUTTON_POSITIVE and leaves it
	 * open.
	 */
	private void showDialog(int title, final DialogInterface.OnClickListener callback){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog);
		dialog.show();

		ImageView imageView = (ImageView)dialog.findViewById(R.id.dialogTitleImage);
		imageView.setImageResource(title);

		View no = dialog.findViewById(R.id.dialogNoButton);
		no.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		View yes = dialog.findViewById(R.id.dialogYesButton);
		yes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				callback.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}

	/**
	 * Sticker layout goes into the same bundle the framework saves; restore reads it after super,
	 * once onCreate has created the view.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState ) {
		stickerView.saveInstanceState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState ) {
		super.onRestoreInstanceState(savedInstanceState);
		stickerView.restoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}	  
}
