package com.miridor.nua.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.LauncherHost.class)
public class WidgetTest {
	/** The launcher's part in a partial update: it applies the views to the placed widget. */
	@Implements(AppWidgetManager.class)
	public static class LauncherHost extends ShadowAppWidgetManager {
		@Implementation
		protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private final SharedPreferences radio = app.getSharedPreferences("radio", 0);

	private ScheduledAlarm alarm(long interval) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getIntervalMs() == interval) {
				return alarm;
			}
		}
		return null;
	}

	private void tap(int id) {
		widgets.getViewFor(id).findViewById(R.id.imageView3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void placingTheWidgetStoresItAndArmsBothAlarms() {
		int id = widgets.createWidget(Widget_RadioProvider1.class, R.layout.widget_radio);

		assertTrue(radio.getBoolean("widgeton", false));
		assertEquals(id, radio.getInt("widgetid", -1));
		Intent update = shadowOf(alarm(32000).operation).getSavedIntent();
		assertEquals(WidgetRadiodownService1.class.getName(), update.getComponent().getClassName());
		assertEquals("update", update.getAction());
		assertEquals(id, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(AdsBannerServices.class.getName(), shadowOf(alarm(43200000).operation)
				.getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void tappingTheWidgetSwitchesTheRadioOnThenOff() {
		int id = widgets.createWidget(Widget_RadioProvider1.class, R.layout.widget_radio);

		tap(id);
		assertTrue(radio.getBoolean("radion", false));
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.progressBar1).getVisibility());
		assertEquals(RadioService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		tap(id);
		assertFalse(radio.getBoolean("radion", true));
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.progressBar1).getVisibility());
		assertEquals(RadioService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void removingTheWidgetCancelsItsAlarmsAndClearsTheFlags() {
		int id = widgets.createWidget(Widget_RadioProvider1.class, R.layout.widget_radio);
		Widget_RadioProvider1 provider = (Widget_RadioProvider1) widgets.getAppWidgetProviderFor(id);

		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

		assertNull(alarm(32000));
		assertNull(alarm(43200000));
		assertFalse(radio.getBoolean("widgeton", true));
		assertEquals(RadioService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(WidgetRadiodownService1.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theUpdateAlarmShowsTheNextDownloadedBanner() throws Exception {
		int id = widgets.createWidget(Widget_RadioProvider1.class, R.layout.widget_radio);
		app.getSharedPreferences("radioadds", 0).edit().putString("smalljson",
				"{\"images\":[{\"name\":\"a.png\"},{\"name\":\"missing.png\"},{\"name\":\"b.png\"}]}").commit();
		File folder = new File(app.getFilesDir(), "banner/smallbanner");
		folder.mkdirs();
		for (String name : new String[] { "a.png", "b.png" }) {
			new FileOutputStream(new File(folder, name)).close();
		}
		Intent update = shadowOf(alarm(32000).operation).getSavedIntent();
		ImageView banner = widgets.getViewFor(id).findViewById(R.id.img_banner);

		for (String expected : new String[] { "a.png", "b.png", "a.png" }) {
			Robolectric.buildService(WidgetRadiodownService1.class, update).create().startCommand(0, 1);
			String shown = shadowOf(((BitmapDrawable) banner.getDrawable()).getBitmap()).getCreatedFromPath();
			assertTrue(shown, shown.endsWith("/" + expected));
		}
		assertTrue(widgets.getViewFor(id).findViewById(R.id.imageView3).hasOnClickListeners());
	}
}
