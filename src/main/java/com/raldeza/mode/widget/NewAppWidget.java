/*
 * Home-screen widget provider that shows the current ringer mode as a black icon and moves the
 * phone to another ringer mode on each tap. onUpdate draws the icon for each widget id and
 * attaches a broadcast back to this provider that carries ACTION_WIDGET_UPDATE and that id.
 * onReceive catches the broadcast and rereads the three choices MainActivity stores in the SMW
 * preferences. It then picks the next mode from the current one, sets the ringer mode and volume,
 * shows a toast and redraws the tapped widget. Other broadcasts go to the base class, which routes
 * update requests to onUpdate.
 */
package com.raldeza.mode.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.widget.RemoteViews;
import android.widget.Toast;

public class NewAppWidget extends AppWidgetProvider {
    /**
     * Kept across broadcasts so the previous toast can be cancelled before a new one is shown.
     */
    private static Toast toast;
    private static final String ACTION_WIDGET_UPDATE = "com.raldeza.mode.widget.ACTION_WIDGET_UPDATE";
    private static SharedPreferences pref;
    /**
     * Refilled from preferences at the start of every onReceive. A value of 1 enables one
     * transition, and any other value selects the alternative.
     */
    private static int checkBoxClick1;
    private static int checkBoxClick2;
    private static int checkBoxClick3;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A separate RemoteViews and intent are built for each id, so every widget's tap reports
        // its own id.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Intent intent = new Intent(context, NewAppWidget.class);
            intent.setAction(ACTION_WIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id doubles as the request code, which keeps each widget's PendingIntent
            // distinct instead of one being shared by all.
            rv.setOnClickPendingIntent(R.id.imageView1, PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
            // A ringer mode other than the three handled leaves the layout's default image in
            // place.
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {

                rv.setImageViewResource(R.id.imageView1, R.drawable.baseline_volume_up_black_36);
            } else if (mode == AudioManager.RINGER_MODE_SILENT) {

                rv.setImageViewResource(R.id.imageView1, R.drawable.baseline_volume_off_black_36);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {

                rv.setImageViewResource(R.id.imageView1, R.drawable.baseline_vibration_black_36);
            }
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }


    /**
     * Cancels any toast still showing and makes a fresh one, so quick repeated taps replace the
     * message instead of queuing. Callers set the real text before show().
     */
    public static void resetToast(Context context) {
        if (toast == null) {
            toast = Toast.makeText(context, "init", Toast.LENGTH_SHORT);
        } else {
            toast.cancel();
            toast = Toast.makeText(context, "init", Toast.LENGTH_SHORT);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Read on every broadcast because MainActivity may have changed the choices since the last
        // tap. Missing keys read as 0.
        pref = context.getSharedPreferences("SMW", Context.MODE_PRIVATE);
        checkBoxClick1 = pref.getInt("checkbox1", 0);
        checkBoxClick2 = pref.getInt("checkbox2", 0);
        checkBoxClick3 = pref.getInt("checkbox3", 0);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);


        // Only the tap intent carries this action; every other broadcast skips straight to
        // super.onReceive.
        if (intent.getAction().equals(ACTION_WIDGET_UPDATE)) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);
            // -1 is the fallback when the extra is absent; intents built in onUpdate always set
            // it.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // The views replace the stored ones, so they carry the tap again.
            rv.setOnClickPendingIntent(R.id.imageView1, PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
            resetToast(context);
            int currentmode = audioManager.getRingerMode();
            int soundMode = currentmode;
            int volumeDirection = AudioManager.ADJUST_SAME;
            // With the default 1,1,1 the cycle is normal to silent, silent to vibrate, and vibrate
            // to normal. Checkbox1 at 0 sends silent back to normal, giving a normal/silent
            // toggle. Checkbox2 at 0 sends normal to vibrate, giving a normal/vibrate toggle.
            // Checkbox3 at 0 sends vibrate to silent, so normal can be left but is never
            // re-entered.
            if (currentmode == AudioManager.RINGER_MODE_NORMAL) {

                if (checkBoxClick2 == 1) {
                    soundMode = AudioManager.RINGER_MODE_SILENT;
                    toast.setText(context.getResources().getString(R.string.text4));
                    volumeDirection = AudioManager.ADJUST_MUTE;
                    rv.setImageViewResource(R.id.imageView1, R.drawable.baseline_volume_off_black_36);
                } else {
                    soundMode = AudioManager.RINGER_MODE_VIBRATE;
                    toast.setText(context.getResources().getString(R.string.text5));
                    volumeDirection = AudioManager.ADJUST_SAME;
                    // A 40 ms buzz confirms the switch into vibrate mode.
                    vibrator.vibrate(40);
                    rv.setImageViewResource(R.id.imageView1, R.drawable.baseline_vibration_black_36);
                }

            } else if (currentmode == AudioManager.RINGER_MODE_SILENT) {
                if (checkBoxClick1 == 1) {
                    soundMode = AudioManager.RINGER_MODE_VIBRATE;
                    toast.setText(context.getResources().getString(R.string.text5));
                    volumeDirection = AudioManager.ADJUST_SAME;
                    vibrator.vibrate(40);
                    rv.setImageViewResource(R.id.imageView1, R.drawable.baseline_vibration_black_36);
                } else {
                    soundMode = AudioManager.RINGER_MODE_NORMAL;
                    toast.setText(context.getResources().getString(R.string.text6));
                    volumeDirection = AudioManager.ADJUST_UNMUTE;
                    rv.setImageViewResource(R.id.imageView1, R.drawable.baseline_volume_up_black_36);
                }

            } else if (currentmode == AudioManager.RINGER_MODE_VIBRATE) {
                if (checkBoxClick3 == 1) {
                    soundMode = AudioManager.RINGER_MODE_NORMAL;
                    toast.setText(context.getResources().getString(R.string.text6));
                    volumeDirection = AudioManager.ADJUST_UNMUTE;
                    rv.setImageViewResource(R.id.imageView1, R.drawable.baseline_volume_up_black_36);
                } else {
                    soundMode = AudioManager.RINGER_MODE_SILENT;
                    toast.setText(context.getResources().getString(R.string.text4));
                    volumeDirection = AudioManager.ADJUST_MUTE;
                    rv.setImageViewResource(R.id.imageView1, R.drawable.baseline_volume_off_black_36);
                }

            }
            toast.show();
            // soundMode starts as the current mode, so an unhandled mode is written back
            // unchanged.
            audioManager.setRingerMode(soundMode);

            // From M on, adjustVolume takes the mute, unmute or unchanged direction with no flags.
            // Before M, the ring stream is muted or unmuted directly, and ADJUST_SAME does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustVolume(volumeDirection, 0);
            } else if (volumeDirection != AudioManager.ADJUST_SAME) {
                audioManager.setStreamMute(AudioManager.STREAM_RING, volumeDirection == AudioManager.ADJUST_MUTE);
            }

            // Only the tapped widget is redrawn; other instances keep their icon until their next
            // update.
            appWidgetManager.updateAppWidget(appWidgetId, rv);


        }
        super.onReceive(context, intent);

    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
