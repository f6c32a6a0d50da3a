/*
 * Plays a live audio stream in a bound service and mirrors its state on a home-screen widget, a
 * notification and a static play button on the player screen. Each connectivity broadcast with a
 * connected network calls startplayer(), which builds one MediaPlayer and prepares it
 * asynchronously; the prepared listener starts it, and the first buffering report of 100 posts the
 * notification and turns the widget on. Lost connectivity, an off-hook call, the binder's stop()
 * or an off update of an enabled widget ask the system to stop the service, and onDestroy releases
 * the player, receiver, call listener and notification.
 */
package com.miridor.nua.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;

public class RadioService extends Service {
	/**
	 * Null until startplayer() runs and again after dropPlayer() or onDestroy(); startplayer()
	 * builds a player only when this is null.
	 */
	public MediaPlayer mMediaPlayer;
	/**
	 * Set by the first full buffering report; while non-null it blocks a second notification, and
	 * only onDestroy clears it.
	 */
	private UpDateThread updateTh;
	private PhoneStateListener phonestate;
	/**
	 * Set when a ringing or off-hook call pauses a playing stream; the idle state reads it but
	 * takes no action.
	 */
	private Boolean pausedForCall = false;
	private NotificationManager nm;
	private TelephonyManager teleManag;
	private SharedPreferences internetPrefs;
	/**
	 * Registered once in onStart and unregistered in onDestroy.
	 */
	private NetworkReceiver receiver = null;
	/**
	 * Returned by both isplaying() and isstart(); it becomes true at the first full buffering
	 * report and false only when a call rings.
	 */
	private boolean playing = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Clients call stop, play and the state queries through this AudioInterface stub.
		return mBinder;
	}

	private final AudioInterface.Stub mBinder = new AudioInterface.Stub() {
		@Override
		public void stop() throws RemoteException {
			// Turns the widget off first; when a widget is enabled that call already requests
			// stopSelf, and the next line requests it again regardless.
			updateWidgetUI("", false);
			stopplayer(false);

		}

		@Override
		public void play() throws RemoteException {
			startplayer();
		}

		@Override
		public boolean isplaying() throws RemoteException {

			return playing;

		}

		@Override
		public void progressflag(boolean bar) throws RemoteException {

		}

		@Override
		public boolean isstart() throws RemoteException {
			return playing;
		}
	};

	/**
	 * With true, only a playing stream is stopped and the player object stays; with false, the
	 * service requests its own stop and onDestroy releases the player.
	 */
	public void stopplayer(boolean flag) {
		if (flag) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
		} else {
			stopSelf();
		}

	}

	/**
	 * Does nothing while a player exists, so repeated connectivity broadcasts never create a
	 * second player. prepareAsync() returns at once; the prepared listener starts the stream.
	 */
	public void startplayer() {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			// The SoundManager sound begun here is stopped by mediastop() once buffering reaches
			// 100 or the player fails.
			SoundManager.mediainti(getApplicationContext());
			SoundManager.mediaload();
			SoundManager.mediaplay();
			try {
				mMediaPlayer
						.setDataSource("rtsp://stream.sin1.swiftserve.com/live/pt/audio");
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.prepareAsync();
				mMediaPlayer
						.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

							@Override
							public void onBufferingUpdate(MediaPlayer mp,
									int percent) {
								Log.e("string", "biffer:" + percent);
								// Only the first report of 100 acts, because updateTh is then set;
								// for example, reports of 40, 100 and 100 start one thread and
								// post one notification.
								if (percent == 100) {
									if (updateTh == null) {
										updateTh = new UpDateThread();
										updateTh.start();
										playing = true;
										SoundManager.mediastop();
										updateWidgetUI("", true);
									}
								}

							}
						});
				mMediaPlayer.setOnErrorListener(new OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.e("error", "i:" + what + "II:" + extra);
						dropPlayer();
						// Returning false tells MediaPlayer the error was not handled, so it then
						// calls its completion listener; none is set here.
						return false;
					}
				});
				mMediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								Log.e("is prapre", "satart");
								mMediaPlayer.start();
								// The static button may be null, so it is checked before its tag
								// is set to true.
								if (WidgetActivity.imgbtn_play != null) {
									WidgetActivity.imgbtn_play
											.setTag(true);
								}
							}
						});

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// The stream can't be opened: as on a player error.
				dropPlayer();
			}
		}

	}

	/**
	 * Releases a player that failed and drops it, so that the next connectivity broadcast or
	 * start builds a new one; the tuning sound stops and the widget shows the radio off.
	 */
	private void dropPlayer() {
		// Needs a non-null player; both callers reach this right after creating it or from that
		// player's own error listener.
		mMediaPlayer.release();
		mMediaPlayer = null;
		SoundManager.mediastop();
		updateWidgetUI("", false);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("satart", "radioservices");
		internetPrefs = this.getApplicationContext().getSharedPreferences(
				"radiointernet", MODE_PRIVATE);
		nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		teleManag = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Idle does nothing, off-hook ends the service, and ringing stops the stream while keeping
		// the service.
		phonestate = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					if (pausedForCall) {

					}
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					// type 2

					stopplayer(false);
					updateWidgetUI("", false);
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						Log.e("playing", "music ALL_STATE_OFFHOOK");
						pausedForCall = true;

					}
					Log.e("playing", "ALL_STATE_OFFHOOK");
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// type 1
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						pausedForCall = true;
					}
					// Clears playing so that isplaying() and isstart() report false while the
					// service stays up.
					stopplayer(true);
					playing = false;
					break;

				default:
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		// This listener is removed with LISTEN_NONE in onDestroy.
		teleManag.listen(phonestate, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.e("services", "remove");
		// When a widget is enabled, this call also stops the service.
		updateWidgetUI("", false);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// onStart runs for every start request, so this guard keeps the service to one registered
		// receiver.
		if (receiver == null) {
			IntentFilter filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			receiver = new NetworkReceiver();
			registerReceiver(receiver, filter);
		}
	}

	public void updateWidgetUI(String message, boolean on) {
		SharedPreferences prefs2 = getApplicationContext()
				.getSharedPreferences("radio", MODE_PRIVATE);
		// Nothing happens, not even the stop below, unless the radio preferences say a widget is
		// placed.
		if (prefs2.getBoolean("widgeton", false)) {
			RemoteViews remoteView = new RemoteViews(getApplicationContext()
					.getPackageName(), R.layout.widget_radio);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this.getApplicationContext());
			// A stored widget id is used first; otherwise the provider's last id is used.
			int widgetid = prefs2.getInt("widgetid",
					Widget_RadioProvider1.lastAppWidgetId);
			Editor edit2 = prefs2.edit();
			Log.e("satar", String.valueOf(on));
			if (on) {
				edit2.putBoolean("radion", true);
				// commit() writes synchronously, so the radion flag is saved before the widget
				// redraws.
				edit2.commit();
				remoteView.setViewVisibility(R.id.imageView3, View.VISIBLE);
				remoteView.setViewVisibility(R.id.progressBar1, View.GONE);
				remoteView.setImageViewResource(R.id.imageView3, R.drawable.on);
				appWidgetManager.updateAppWidget(widgetid, remoteView);
			} else {
				edit2.putBoolean("radion", false);
				edit2.commit();
				remoteView.setViewVisibility(R.id.imageView3, View.VISIBLE);
				remoteView.setViewVisibility(R.id.progressBar1, View.GONE);
				remoteView.setImageViewResource(R.id.imageView3, R.drawable.off);
				appWidgetManager.updateAppWidget(widgetid, remoteView);
				// Turning the widget off also ends the service, so every caller that turns it off
				// stops playback when a widget exists.
				stopplayer(false);
			}
		}
	}

	public class NetworkReceiver extends BroadcastReceiver {
		/**
		 * Returns true when any network from getAllNetworkInfo is CONNECTED; for example, Wi-Fi
		 * disconnected with mobile connected gives true, and a null manager or null list gives
		 * false.
		 */
		public boolean isConnectingToInternet(Context context) {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null)
					for (int i = 0; i < info.length; i++)
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
			}
			return false;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isConnectingToInternet(context)) {
				// Further broadcasts while online do nothing, because startplayer() returns at
				// once when a player exists.
				startplayer();
			} else {
				// Both branches request stopSelf and turn the widget off; the first also stops a
				// playing stream at once instead of waiting for onDestroy.
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					stopplayer(false);
					mMediaPlayer.stop();
					updateWidgetUI("", false);
				} else {
					updateWidgetUI("", false);
					stopplayer(false);
				}
				SoundManager.mediastop();
				if (WidgetActivity.imgbtn_play != null) {
					WidgetActivity.imgbtn_play.setTag(false);
					WidgetActivity.frameAnimation.stop();
					WidgetActivity.frameAnimation.selectDrawable(0);
					WidgetActivity.imgbtn_play
							.setBackgroundResource(R.drawable.off);
				}
				((SystemClass) getApplicationContext())
						.toastSetText("  No Internet Connection...    ");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the shared play button to off, since playback ends here.
		if (WidgetActivity.imgbtn_play != null) {
			WidgetActivity.imgbtn_play.setTag(false);
			WidgetActivity.imgbtn_play.setBackgroundResource(R.drawable.off);
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// Stops the player only if it is playing, then always releases it and drops the reference.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (teleManag != null) {
			teleManag.listen(phonestate, PhoneStateListener.LISTEN_NONE);
			teleManag = null;
			phonestate = null;
		}
		if (updateTh != null) {
			// The overridden interrupt() cancels the notification posted under this thread's id.
			updateTh.interrupt();
			updateTh = null;
		}
		SoundManager.mediastop();
		// mark cached files for removal when the VM exits
		File oldfile = getCacheDir();
		if (oldfile != null && oldfile.isDirectory()) {
			String[] list = oldfile.list();
			File oldfile1;
			for (int i = 0; i < list.length; i++) {
				Log.e("name", list[i]);
				oldfile1 = new File(getCacheDir(), list[i].trim());
				oldfile1.deleteOnExit();
			}
		}

	}

	/**
	 * Posts the playing notification once and then ends. The notification id is the thread's own
	 * id, and interrupt() cancels that same id, so cancelling works even after run() has returned.
	 */
	public class UpDateThread extends Thread {
		@Override
		public void run() {
			super.run();
			Notification note = new Notification(R.drawable.ic_launcher, "play",
					System.currentTimeMillis());
			// Tapping the notification opens the player screen and dismisses it.
			note.flags |= Notification.FLAG_AUTO_CANCEL;
			PendingIntent intent = PendingIntent.getActivity(getApplicationContext(),
					0, new Intent(RadioService.this, WidgetActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.row);
			contentView.setTextViewText(R.id.text1,
					"Puthiya Thalaimurai Live Radio");
			note.contentView = contentView;
			note.contentIntent = intent;
			note.tickerText = "Puthiya Thalaimurai Live Radio";
			// notify and cancel cast the same long id to int, so the two ids match.
			nm.notify((int) getId(), note);
		}

		@Override
		public void interrupt() {
			super.interrupt();

			nm.cancel((int) getId());
		}

	}
}
