package com.miridor.nua.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
	private static final String STREAM = "rtsp://stream.sin1.swiftserve.com/live/pt/audio";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences radio = app.getSharedPreferences("radio", 0);
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final ShadowNotificationManager notifications = shadowOf(
			app.getSystemService(NotificationManager.class));
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ServiceController<RadioService> controller;
	private RadioService service;
	private int widgetId;

	/** The home screen with the widget, the service as the widget starts it, the player screen open. */
	@Before
	public void startRadio() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(3600000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.tuning), new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		widgetId = widgets.createWidget(Widget_RadioProvider1.class, R.layout.widget_radio);
		controller = Robolectric.buildService(RadioService.class).create();
		service = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class),
				service.onBind(null));
		Robolectric.buildActivity(WidgetActivity.class).setup();
		controller.startCommand(0, 1);
	}

	private void connectivityChanged() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowMediaPlayer tuningSound() {
		for (ShadowMediaPlayer player : players) {
			if (player.getSourceResId() == R.raw.tuning) {
				return player;
			}
		}
		return null;
	}

	private void buffered(int percent) {
		MediaPlayer player = service.mMediaPlayer;
		((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(player, "mOnBufferingUpdateListener"))
				.onBufferingUpdate(player, percent);
	}

	private int widgetImage() {
		ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.imageView3);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private Notification awaitNotification() throws InterruptedException {
		for (int i = 0; i < 100 && notifications.size() == 0; i++) {
			Thread.sleep(50);
		}
		return notifications.getAllNotifications().get(0);
	}

	@Test
	public void playsTheStreamWithTheTuningSoundUntilBuffered() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(3600000, 2000));
		connectivityChanged();
		// the broadcast returns while the stream prepares
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(service.mMediaPlayer).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(tuningSound().isReallyPlaying());
		assertTrue(service.mMediaPlayer.isPlaying());
		assertEquals(Boolean.TRUE, WidgetActivity.imgbtn_play.getTag());

		buffered(100);
		Notification note = awaitNotification();
		TextView text = note.contentView.apply(app, null).findViewById(R.id.text1);
		assertEquals(note.tickerText.toString(), text.getText().toString());
		assertTrue(radio.getBoolean("radion", false));
		assertEquals(R.drawable.on, widgetImage());
		assertEquals(ShadowMediaPlayer.State.END, tuningSound().getState());

		shadowOf(service.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertNull(service.mMediaPlayer);
		assertEquals(R.drawable.off, widgetImage());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void anUnreachableStreamStopsTheTuningSoundAndDropsThePlayer() {
		radio.edit().putBoolean("radion", true).commit();
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
		connectivityChanged();

		assertNull(service.mMediaPlayer);
		assertEquals(ShadowMediaPlayer.State.END, tuningSound().getState());
		assertFalse(radio.getBoolean("radion", true));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void goingOfflineStopsTheRadioAndSaysSo() {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		connectivityChanged();

		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(R.drawable.off, widgetImage());
		assertEquals(Boolean.FALSE, WidgetActivity.imgbtn_play.getTag());
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textView1);
		assertTrue(toast.getText().toString().contains("No Internet Connection"));
	}

	@Test
	public void ringingPausesAndAnsweringEndsTheService() {
		connectivityChanged();
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(service.mMediaPlayer.isPlaying());
		assertFalse(shadowOf(service).isStoppedBySelf());

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void endingTheServiceReleasesEverything() throws Exception {
		connectivityChanged();
		ShadowMediaPlayer player = shadowOf(service.mMediaPlayer);
		buffered(100);
		awaitNotification();

		controller.destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertEquals(0, notifications.size());
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(receiver.broadcastReceiver instanceof RadioService.NetworkReceiver);
		}
		assertEquals(Boolean.FALSE, WidgetActivity.imgbtn_play.getTag());
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertEquals(R.drawable.on, widgetImage());

		Robolectric.buildService(RadioService.class).create().get().onTaskRemoved(null);
		assertEquals(R.drawable.off, widgetImage());
	}

	@Test
	public void theBinderControlsPlaybackAcrossParcels() throws RemoteException {
		IBinder stub = service.onBind(null);
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		};
		AudioInterface audio = AudioInterface.Stub.asInterface(remote);

		audio.play();
		assertNotNull(service.mMediaPlayer);
		assertFalse(audio.isplaying());
		buffered(100);
		assertTrue(audio.isplaying());
		assertTrue(audio.isstart());

		audio.stop();
		assertEquals(R.drawable.off, widgetImage());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
