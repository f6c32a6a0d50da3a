/*
 * Runs a home-screen radio widget and its background alarms. onUpdate arms two repeating alarms
 * for each widget id: a half-day banner alarm aimed at AdsBannerServices and a 32-second "update"
 * alarm aimed at WidgetRadiodownService1. It also records the widget id and an on flag in the
 * "radio" preferences and wires the widget button to a "radio" broadcast sent back to this
 * provider. onReceive handles that broadcast by flipping "radion", redrawing the button and
 * starting or stopping RadioService. onDeleted cancels both alarms and clears the flags, while
 * onEnabled and onDisabled stop both services.
 */
package com.miridor.nua.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Widget_RadioProvider1 extends AppWidgetProvider {
    /**
     * Holds the last id handled by the onUpdate loop. onReceive reads it only as the fallback when
     * the "widgetid" preference is absent, and it is 0 in a fresh process.
     */
    public static int lastAppWidgetId;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.e("Widget_RadioProvider1", "onDeleted");
        for (int appWidgetId : appWidgetIds) {
            // A negative time makes each helper cancel instead of arm. Both helpers rebuild the
            // same PendingIntent used when arming, so the cancel matches that widget's alarm.
            setAlarm(context, appWidgetId, -1);
            setbannerAlarm(context, appWidgetId, -1);

        }
        // Leaving "radion" false means the next button tap is treated as turning the radio on.
        SharedPreferences prefs = context.getSharedPreferences("radio", Context.MODE_PRIVATE);
        SharedPreferences.Editor pedit = prefs.edit();
        pedit.putBoolean("widgeton", false);
        pedit.putBoolean("radion", false);
        pedit.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.e("Widget_RadioProvider1", "onDisabled");
        // onDisabled runs after the last widget instance is gone, so nothing remains to drive
        // either service.
        context.stopService(new Intent(context, RadioService.class));
        context.stopService(new Intent(context, WidgetRadiodownService1.class));
        SharedPreferences prefs = context.getSharedPreferences("radio", Context.MODE_PRIVATE);
        SharedPreferences.Editor pedit = prefs.edit();
        pedit.putBoolean("widgeton", false);
        pedit.putBoolean("radion", false);
        pedit.commit();


    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.e("Widget_RadioProvider1", "onEnabled");
        context.stopService(new Intent(context, RadioService.class));
        context.stopService(new Intent(context, WidgetRadiodownService1.class));

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String command = intent.getAction();
        Log.e("Widget_RadioProvider1", "onReceive" + command);
        SharedPreferences prefs = context.getSharedPreferences("radio", Context.MODE_PRIVATE);
        // Every button tap targets the one stored id, whichever widget was tapped.
        int widgetid = prefs.getInt("widgetid", lastAppWidgetId);
        // Only the custom "radio" action is handled here; the standard widget broadcasts were
        // already routed to the other callbacks by super.onReceive.
        if (command.equals("radio")) {
            boolean flag = prefs.getBoolean("radion", false);
            // A true "radion" means the radio is currently on, so this branch switches it off: it
            // saves the flag, shows the off image, hides progressBar1 and stops RadioService.
            if (flag) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("radion", false);
                edit.commit();
                RemoteViews widget = new RemoteViews(context.getPackageName(),
                        R.layout.widget_radio);
                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(context);
                widget.setViewVisibility(R.id.imageView3, View.VISIBLE);
                widget.setViewVisibility(R.id.progressBar1, View.GONE);
                widget.setImageViewResource(R.id.imageView3, R.drawable.off);

                appWidgetManager.updateAppWidget(widgetid, widget);
                Log.e("sssssss", "off");
                context.stopService(new Intent(context, RadioService.class));
            } else {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("radion", true);
                edit.commit();
                RemoteViews widget = new RemoteViews(context.getPackageName(),
                        R.layout.widget_radio);
                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(context);
                widget.setViewVisibility(R.id.imageView3, View.VISIBLE);
                // The on state shows progressBar1 next to the on image, while the off branch hides
                // it again.
                widget.setViewVisibility(R.id.progressBar1, View.VISIBLE);
                widget.setImageViewResource(R.id.imageView3, R.drawable.on);

                appWidgetManager.updateAppWidget(widgetid, widget);
                Log.e("sssssss", "onn");
                context.startService(new Intent(context, RadioService.class));
            }

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.e("Widget_RadioProvider1", "onUpdate");
        for (int i = 0; i < appWidgetIds.length; i++) {

            SharedPreferences ads = context.getSharedPreferences("radioadds", Context.MODE_PRIVATE);
            // Dates are kept as "dd/MM/yyyy" strings, and the default is today's string. With no
            // "update" key, fromdate equals today, so the first test fails and the second branch
            // runs.
            SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
            String c_date = date.format(System.currentTimeMillis());
            Date fromdate = new Date(ads.getString("update", c_date));
            // The banner alarm is re-armed when the stored date is after today, when either cached
            // json is missing, or when both are cached but the stored date differs from today. It
            // is left alone only when both are cached and the dates are equal.
            if (fromdate.compareTo(new Date(c_date)) > 0) {
                Log.e("date", "second downlaod");
                setbannerAlarm(context, appWidgetIds[i], -1);
                setbannerAlarm(context, appWidgetIds[i], AlarmManager.INTERVAL_HALF_DAY);
            } else {
                if (ads.contains("smalljson") && ads.contains("bigjson")) {
                    if (fromdate.compareTo(new Date(c_date)) != 0) {

                        Log.e("check", "date");
                        setbannerAlarm(context, appWidgetIds[i], -1);
                        setbannerAlarm(context, appWidgetIds[i], AlarmManager.INTERVAL_HALF_DAY);
                    }
                } else {
                    setbannerAlarm(context, appWidgetIds[i], -1);
                    setbannerAlarm(context, appWidgetIds[i], AlarmManager.INTERVAL_HALF_DAY);
                }
            }

            // This cancel and re-arm runs on every update, whatever the date checks above decided.
            setbannerAlarm(context, appWidgetIds[i], -1);
            setbannerAlarm(context, appWidgetIds[i], AlarmManager.INTERVAL_HALF_DAY);
            // The first delivery is immediate because the trigger is the current elapsed time, and
            // it then repeats every 32000 ms.
            setAlarm(context, appWidgetIds[i], 32000);

            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_radio);
            SharedPreferences prefs = context.getSharedPreferences("radio", Context.MODE_PRIVATE);
            SharedPreferences.Editor pedit = prefs.edit();
            pedit.putBoolean("widgeton", true);
            // With several widgets only the last id in the loop survives, and onReceive uses that
            // id.
            pedit.putInt("widgetid", appWidgetIds[i]);
            pedit.commit();
            // The stored volume is overwritten at once by the current music-stream volume. Setting
            // that same level again leaves it unchanged, but FLAG_SHOW_UI makes the system show
            // its volume UI.
            int volume = prefs.getInt("volume", 6);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
            Intent radiointent = new Intent(context, Widget_RadioProvider1.class);
            radiointent.setAction("radio");
            radiointent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            // Every widget uses request code 0 and the same action, so FLAG_UPDATE_CURRENT makes
            // them share one PendingIntent that carries the last id's extra. onReceive ignores
            // that extra and reads the preference instead.
            PendingIntent radiopintent = PendingIntent.getBroadcast(context, 0,
                    radiointent, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.imageView3, radiopintent);
            lastAppWidgetId = appWidgetIds[i];
            appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
        }
    }


    private void setbannerAlarm(Context context, int appWidgetId, long time) {
        final long ONE_MINUTE = 60000L;
        Intent newintent = new Intent(context, AdsBannerServices.class);
        newintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent matching ignores extras but compares data, so putting the intent's own URI, which
        // includes the widget id, into the data gives each widget its own alarm despite the shared
        // request code 6404.
        newintent.setData(Uri.parse(newintent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent newsPending = PendingIntent.getService(context,
                6404, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager sAlarmMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // A time of 0 or more arms a repeat of that many milliseconds, first firing one minute
        // from now. ELAPSED_REALTIME does not wake the device, so a delivery that falls during
        // sleep waits for the next wake.
        if (time >= 0) {
            sAlarmMgr.setRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime()
                            + ONE_MINUTE, time, newsPending);
        } else {
            sAlarmMgr.cancel(newsPending);
            Log.e("cancel news", "alarm");
        }
    }


    private void setAlarm(Context context, int appWidgetId, int time) {
        PendingIntent newPending = makeControlPendingIntent(context, "update",
                appWidgetId);
        AlarmManager sAlarmMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // Unlike the banner alarm, this one has no initial delay; the repeat interval is the int
        // passed in, in milliseconds.
        if (time >= 0) {
            sAlarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(), time, newPending);

        } else {
            sAlarmMgr.cancel(newPending);

        }
    }


    /**
     * The action plus the data URI built from the whole intent keeps each command and widget id
     * distinct, so setAlarm can cancel exactly the PendingIntent it armed.
     */
    private PendingIntent makeControlPendingIntent(Context context,
                                                   String command, int appWidgetId) {
        Intent active = new Intent(context, WidgetRadiodownService1.class);
        active.setAction(command);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        active.setData(Uri.parse(active.toUri(Intent.URI_INTENT_SCHEME)));
        return PendingIntent.getService(context, 0,
                active, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
