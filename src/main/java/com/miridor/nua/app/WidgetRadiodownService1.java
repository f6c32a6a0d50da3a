package com.miridor.nua.app;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by the widget's 32 s alarm with action "update": shows the next downloaded small banner
 * on that widget, then stops itself.
 */
public class WidgetRadiodownService1 extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "update".equals(intent.getAction())) {
			showNextBanner(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Takes the names in the order of the "smalljson" descriptor, wrapping round, and skips those
	 * not downloaded. Only the banner is redrawn, so the on/off image and its tap stay.
	 */
	private void showNextBanner(int appWidgetId) {
		SharedPreferences ads = getSharedPreferences("radioadds", MODE_PRIVATE);
		SharedPreferences prefs = getSharedPreferences("radio", MODE_PRIVATE);
		File folder = new File(new File(getFilesDir(), "banner"), "smallbanner");
		try {
			JSONArray images = new JSONObject(ads.getString("smalljson", "{\"images\":[]}"))
					.getJSONArray("images");
			for (int i = 1; i <= images.length(); i++) {
				int index = (prefs.getInt("banner", -1) + i) % images.length();
				File file = new File(folder, images.getJSONObject(index).getString("name"));
				if (file.isFile()) {
					RemoteViews widget = new RemoteViews(getPackageName(), R.layout.widget_radio);
					widget.setImageViewBitmap(R.id.img_banner,
							BitmapFactory.decodeFile(file.getAbsolutePath()));
					AppWidgetManager.getInstance(this).partiallyUpdateAppWidget(appWidgetId, widget);
					prefs.edit().putInt("banner", index).commit();
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
