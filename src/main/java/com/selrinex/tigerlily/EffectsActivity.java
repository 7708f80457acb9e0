/*
 * Lets the user lay one of two overlays over the trimmed photo that TrimmerActivity stored in
 * BitmapCache, then passes the result on: a galaxy view from the layout, or an animated glitter
 * frame sequence. All three overlay buttons follow one pattern: set both overlay visibilities,
 * record the choice in effect, repaint the button row through setSelectedButton, and send an
 * analytics event. Only the Next button acts on effect. It renders the matching overlay into the
 * photo with EffectRenderer, stores the result in BitmapCache under TEMP_FILENAME and starts
 * StickerActivity. The glitter frames are loaded in onResume and freed in onPause.
 */
package com.selrinex.tigerlily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.selrinex.tigerlily.sfx.EffectRenderer;

public class EffectsActivity extends Activity {
    /**
     * Cache key under which the Next handler stores this screen's output bitmap, whichever effect
     * was chosen.
     */
    public static String TEMP_FILENAME = "effects.png";
	private View galaxyOverlay;
	private BitmapSequenceView glitterOverlay;
	private ImageButton overlayOffButton, overlayGalaxyButton, overlayGlitterButton;
	/**
	 * Current overlay choice, read only by the Next handler; starting at NONE means tapping Next
	 * without choosing passes the base photo through unrendered.
	 */
	private Effect effect = Effect.NONE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_effects);
		ImageView iv = (ImageView)findViewById(R.id.effectsBaseImage);
		// The base photo comes from the cache entry written under TrimmerActivity's key, so that
		// entry must exist before this screen is created.
		iv.setImageBitmap(BitmapCache.getSingleton().getBitmap(TrimmerActivity.TEMP_FILENAME));
		
		galaxyOverlay = findViewById(R.id.galaxyOverlay);
		
		// The glitter view is built in code from the frame list, kept hidden until Glitter is
		// picked, and placed inside the layout's RelativeLayout container.
		glitterOverlay = new BitmapSequenceView(this, glitterResources);
		glitterOverlay.setVisibility(View.INVISIBLE);
		RelativeLayout glitterOverlayContainer = (RelativeLayout)findViewById(R.id.glitterOverlay);
		glitterOverlayContainer.addView(glitterOverlay);
		
		overlayOffButton = (ImageButton)findViewById(R.id.overlayOffButton);
		overlayOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Off hides both overlays, so the preview shows only the base photo, matching what
				// Next stores for NONE.
				galaxyOverlay.setVisibility(View.INVISIBLE);
				glitterOverlay.setVisibility(View.INVISIBLE);
				effect = Effect.NONE;
				setSelectedButton(effect);
				EasyTracker easyTracker = EasyTracker.getInstance(EffectsActivity.this);
				easyTracker.send(MapBuilder
				    .createEvent("Camera Effect",     // Event category (required)
				                 "Camera Effect",  // Event action (required)
				                 "Off",   // Event label
				                 null)            // Event value
				    .build()
				);
			}
		});
		
	    overlayGalaxyButton = (ImageButton)findViewById(R.id.overlayGalaxyButton);
		overlayGalaxyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two overlays are exclusive: choosing one always hides the other, so the
				// preview shows at most one.
				galaxyOverlay.setVisibility(View.VISIBLE);
				glitterOverlay.setVisibility(View.INVISIBLE);
				effect = Effect.GALAXY;
				setSelectedButton(effect);
				EasyTracker easyTracker = EasyTracker.getInstance(EffectsActivity.this);
				easyTracker.send(MapBuilder
				    .createEvent("Camera Effect",     // Event category (required)
				                 "Camera Effect",  // Event action (required)
				                 "Galaxy",   // Event label
				                 null)            // Event value
				    .build()
				);
			}
		});

	    overlayGlitterButton = (ImageButton)findViewById(R.id.overlayGlitterButton);
		overlayGlitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				galaxyOverlay.setVisibility(View.INVISIBLE);
				glitterOverlay.setVisibility(View.VISIBLE);
				effect = Effect.GLITTER;
				setSelectedButton(effect);
				EasyTracker easyTracker = EasyTracker.getInstance(EffectsActivity.this);
				easyTracker.send(MapBuilder
				    .createEvent("Camera Effect",     // Event category (required)
				                 "Camera Effect",  // Event action (required)
				                 "Glitter",   // Event label
				                 null)            // Event value
				    .build()
				);
			}
		});
		
		View nextButton = findViewById(R.id.effectsNextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three branches writes TEMP_FILENAME, so the cache entry for this
                // screen is set on every Next tap, replacing any earlier result.
                if (effect == Effect.GALAXY) {
                    BitmapCache.getSingleton().setBitmap(TEMP_FILENAME,
                                                         EffectRenderer.render(EffectsActivity.this,
                                                                               BitmapCache.getSingleton().getBitmap(TrimmerActivity.TEMP_FILENAME),
                                                                               R.drawable.galaxy_overlay));
                }
                else if (effect == Effect.GLITTER) {
                    // The still render uses one fixed frame of the glitter loop, glitter_loop_102,
                    // whatever frame the animation shows when Next is tapped.
                    BitmapCache.getSingleton()
                               .setBitmap(TEMP_FILENAME,
                                          EffectRenderer.render(EffectsActivity.this,
                                                                BitmapCache.getSingleton().getBitmap(TrimmerActivity.TEMP_FILENAME),
                                                                R.drawable.glitter_loop_102));
                }
                else {
                    // With no effect, the base photo is stored under this screen's key without
                    // rendering.
                    BitmapCache.getSingleton().setBitmap(TEMP_FILENAME, 
                                                         BitmapCache.getSingleton().getBitmap(TrimmerActivity.TEMP_FILENAME));
                }
            	Intent intent = new Intent(EffectsActivity.this, StickerActivity.class);
            	// Marks the intent as coming from this screen; StickerActivity decides what the
            	// flag means.
            	intent.putExtra("from_effects", true);
            	startActivity(intent);
            }
        });
	}
	
	/**
	 * Exactly one button shows its bright image, because each comparison tests a different
	 * constant; for example, GALAXY gives off dark, galaxy bright, glitter dark.
	 */
	private void setSelectedButton(Effect effect) {
		overlayOffButton.setImageResource(effect == Effect.NONE ? R.drawable.tab_off_bright : R.drawable.tab_off_dark);
		overlayGalaxyButton.setImageResource(effect == Effect.GALAXY ? R.drawable.tab_galaxy_bright : R.drawable.tab_galaxy_dark);
		overlayGlitterButton.setImageResource(effect == Effect.GLITTER ? R.drawable.tab_glitter_bright : R.drawable.tab_glitter_dark);
	}
	
	/**
	 * Frame ids of the glitter animation in play order, 120 entries indexed 0 to 119;
	 * BitmapSequenceView receives them in onCreate, and a static initializer has filled them
	 * before then.
	 */
	private static int glitterResources[] = {
		R.drawable.glitter_loop_0,
		R.drawable.glitter_loop_1,
		R.drawable.glitter_loop_2,
		R.drawable.glitter_loop_3,
		R.drawable.glitter_loop_4,
		R.drawable.glitter_loop_5,
		R.drawable.glitter_loop_6,
		R.drawable.glitter_loop_7,
		R.drawable.glitter_loop_8,
		R.drawable.glitter_loop_9,
		R.drawable.glitter_loop_10,
		R.drawable.glitter_loop_11,
		R.drawable.glitter_loop_12,
		R.drawable.glitter_loop_13,
		R.drawable.glitter_loop_14,
		R.drawable.glitter_loop_15,
		R.drawable.glitter_loop_16,
		R.drawable.glitter_loop_17,
		R.drawable.glitter_loop_18,
		R.drawable.glitter_loop_19,
		R.drawable.glitter_loop_20,
		R.drawable.glitter_loop_21,
		R.drawable.glitter_loop_22,
		R.drawable.glitter_loop_23,
		R.drawable.glitter_loop_24,
		R.drawable.glitter_loop_25,
		R.drawable.glitter_loop_26,
		R.drawable.glitter_loop_27,
		R.drawable.glitter_loop_28,
		R.drawable.glitter_loop_29,
		R.drawable.glitter_loop_30,
		R.drawable.glitter_loop_31,
		R.drawable.glitter_loop_32,
		R.drawable.glitter_loop_33,
		R.drawable.glitter_loop_34,
		R.drawable.glitter_loop_35,
		R.drawable.glitter_loop_36,
		R.drawable.glitter_loop_37,
		R.drawable.glitter_loop_38,
		R.drawable.glitter_loop_39,
		R.drawable.glitter_loop_40,
		R.drawable.glitter_loop_41,
		R.drawable.glitter_loop_42,
		R.drawable.glitter_loop_43,
		R.drawable.glitter_loop_44,
		R.drawable.glitter_loop_45,
		R.drawable.glitter_loop_46,
		R.drawable.glitter_loop_47,
		R.drawable.glitter_loop_48,
		R.drawable.glitter_loop_49,
		R.drawable.glitter_loop_50,
		R.drawable.glitter_loop_51,
		R.drawable.glitter_loop_52,
		R.drawable.glitter_loop_53,
		R.drawable.glitter_loop_54,
		R.drawable.glitter_loop_55,
		R.drawable.glitter_loop_56,
		R.drawable.glitter_loop_57,
		R.drawable.glitter_loop_58,
		R.drawable.glitter_loop_59,
		R.drawable.glitter_loop_60,
		R.drawable.glitter_loop_61,
		R.drawable.glitter_loop_62,
		R.drawable.glitter_loop_63,
		R.drawable.glitter_loop_64,
		R.drawable.glitter_loop_65,
		R.drawable.glitter_loop_66,
		R.drawable.glitter_loop_67,
		R.drawable.glitter_loop_68,
		R.drawable.glitter_loop_69,
		R.drawable.glitter_loop_70,
		R.drawable.glitter_loop_71,
		R.drawable.glitter_loop_72,
		R.drawable.glitter_loop_73,
		R.drawable.glitter_loop_74,
		R.drawable.glitter_loop_75,
		R.drawable.glitter_loop_76,
		R.drawable.glitter_loop_77,
		R.drawable.glitter_loop_78,
		R.drawable.glitter_loop_79,
		R.drawable.glitter_loop_80,
		R.drawable.glitter_loop_81,
		R.drawable.glitter_loop_82,
		R.drawable.glitter_loop_83,
		R.drawable.glitter_loop_84,
		R.drawable.glitter_loop_85,
		R.drawable.glitter_loop_86,
		R.drawable.glitter_loop_87,
		R.drawable.glitter_loop_88,
		R.drawable.glitter_loop_89,
		R.drawable.glitter_loop_90,
		R.drawable.glitter_loop_91,
		R.drawable.glitter_loop_92,
		R.drawable.glitter_loop_93,
		R.drawable.glitter_loop_94,
		R.drawable.glitter_loop_95,
		R.drawable.glitter_loop_96,
		R.drawable.glitter_loop_97,
		R.drawable.glitter_loop_98,
		R.drawable.glitter_loop_99,
		R.drawable.glitter_loop_100,
		R.drawable.glitter_loop_101,
		R.drawable.glitter_loop_102,
		R.drawable.glitter_loop_103,
		R.drawable.glitter_loop_104,
		R.drawable.glitter_loop_105,
		R.drawable.glitter_loop_106,
		R.drawable.glitter_loop_107,
		R.drawable.glitter_loop_108,
		R.drawable.glitter_loop_109,
		R.drawable.glitter_loop_110,
		R.drawable.glitter_loop_111,
		R.drawable.glitter_loop_112,
		R.drawable.glitter_loop_113,
		R.drawable.glitter_loop_114,
		R.drawable.glitter_loop_115,
		R.drawable.glitter_loop_116,
		R.drawable.glitter_loop_117,
		R.drawable.glitter_loop_118,
		R.drawable.glitter_loop_119,
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Frames are loaded on every resume and released on every pause; onCreate always runs
		// first, so glitterOverlay is non-null here.
		glitterOverlay.load();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		glitterOverlay.free();
	}
	
    @Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the analytics library records this screen's
		// visible period.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
