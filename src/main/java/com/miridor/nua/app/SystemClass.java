/*
 * Holds the app-wide ConnectivityManager, taken in onCreate, and offers an online check and a
 * centered custom toast. RadioService calls the toast when the network drops.
 */
package com.miridor.nua.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class SystemClass extends Application {
	/**
	 * Set in onCreate; isOnLine() needs onCreate to have run first, or cman is null.
	 */
	private ConnectivityManager cman;

	@Override
	public void onCreate() {
		super.onCreate();
		cman = (ConnectivityManager) this.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Only Wi-Fi and mobile networks are checked. A network that is still CONNECTING counts as
	 * offline. A device without a mobile radio has no mobile network info.
	 */
	public boolean isOnLine() {
		NetworkInfo mobile = cman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// For example, Wi-Fi DISCONNECTED with mobile CONNECTED returns true, while both
		// CONNECTING returns false.
		if (cman.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
				|| (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)) {
			return true;
		} else {
			if ((cman.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING)
					|| (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTING)) {

			}
			return false;
		}
	}

	/**
	 * Inflates toastlayout with no parent, shows the message in white as a long toast centered
	 * vertically. Toast needs a thread with a Looper, such as the main thread that onReceive runs
	 * on.
	 */
	public void toastSetText(String message) {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutview = factory.inflate(R.layout.toastlayout, null);
		TextView tv = layoutview.findViewById(R.id.textView1);
		tv.setText(message);
		tv.setTextColor(Color.WHITE);
		Toast toast = new Toast(this.getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutview);
		toast.show();
	}

}
