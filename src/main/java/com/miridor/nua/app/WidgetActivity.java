/*
 * Runs the player screen, whose play button either starts RadioService and its frame animation or
 * stops playback through the bound AudioInterface. Which one happens depends on the button's
 * Boolean tag. The tag is set false in onCreate and set true when the connected service reports it
 * is playing. The button and animation live in static fields that onCreate sets and onDestroy
 * clears. The screen also shows the first downloaded big banner.
 */
package com.miridor.nua.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player screen: the play button starts and stops RadioService, and shows its state.
 * RadioService touches imgbtn_play and frameAnimation while this screen is open.
 */
public class WidgetActivity extends Activity implements OnClickListener {
	public static ImageButton imgbtn_play;
	public static AnimationDrawable frameAnimation;
	private AudioInterface audio;

	/**
	 * Bound without BIND_AUTO_CREATE, so it connects whenever the service runs and never keeps it
	 * alive.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audio = AudioInterface.Stub.asInterface(service);
			try {
				// imgbtn_play is null once onDestroy has run, so a late callback touches nothing.
				if (imgbtn_play != null && audio.isplaying()) {
					imgbtn_play.setTag(true);
					frameAnimation.start();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audio = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgetactivity);
		imgbtn_play = findViewById(R.id.imgbtn_play);
		// onClick casts and unboxes this tag, so it must never be left unset or a
		// NullPointerException follows.
		imgbtn_play.setTag(false);
		setAnimation();
		imgbtn_play.setOnClickListener(this);
		findViewById(R.id.btn_info).setOnClickListener(this);
		showBigBanner();
		bindService(new Intent(this, RadioService.class), connection, 0);
	}

	private void setAnimation() {
		imgbtn_play.setBackgroundResource(R.drawable.play_animation);
		frameAnimation = (AnimationDrawable) imgbtn_play.getBackground();
	}

	/**
	 * The first image of the "bigjson" descriptor, once AdsBannerServices has downloaded it.
	 */
	private void showBigBanner() {
		try {
			// With no stored descriptor the default "{}" has no "images" array, so getJSONArray
			// throws JSONException and no banner is shown; an empty array throws likewise at index
			// 0.
			String name = new JSONObject(getSharedPreferences("radioadds", MODE_PRIVATE).getString("bigjson",
					"{}")).getJSONArray("images").getJSONObject(0).getString("name");
			File file = new File(new File(new File(getFilesDir(), "banner"), "bigbanner"), name);
			if (file.isFile()) {
				((ImageView) findViewById(R.id.img_banner)).setImageBitmap(BitmapFactory
						.decodeFile(file.getAbsolutePath()));
			}
		} catch (JSONException e) {
			// no big banner downloaded yet
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_info) {
			startActivityForResult(new Intent(this, InfoActivity.class), 0);
		} else if ((Boolean) imgbtn_play.getTag()) {
			try {
				// audio stays null until the service is running and connected, so stop is skipped
				// before then.
				if (audio != null) {
					audio.stop();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			startService(new Intent(this, RadioService.class));
			// Reapplies the animation background and refreshes frameAnimation before starting it.
			setAnimation();
			frameAnimation.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call made in onCreate.
		unbindService(connection);
		imgbtn_play = null;
		frameAnimation = null;
	}
}
