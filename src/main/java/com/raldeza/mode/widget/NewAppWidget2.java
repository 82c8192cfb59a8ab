/*
 * Second home-screen widget provider, with the same tap behaviour as NewAppWidget but white icons,
 * its own layout and imageView2. onUpdate draws each instance's icon from the current ringer mode
 * and attaches a broadcast addressed to this class with the widget id. onReceive handles that
 * broadcast by rereading the checkbox1 to checkbox3 values in the shared SMW preferences. It then
 * chooses and applies the next ringer mode and volume direction, shows a toast and redraws that
 * instance. Because the tap intent names this class explicitly, sharing the action string with
 * NewAppWidget does not cross-deliver taps.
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

public class NewAppWidget2 extends AppWidgetProvider {
    /**
     * Separate from NewAppWidget's toast, so each provider only cancels its own previous message.
     */
    private static Toast toast;
    private static final String ACTION_WIDGET_UPDATE = "com.raldeza.mode.widget.ACTION_WIDGET_UPDATE";
    private static SharedPreferences pref;
    /**
     * Loaded from preferences at the start of every onReceive rather than kept between taps. A
     * value of 1 enables one transition and anything else picks the fallback.
     */
    private static int checkBoxClick1;
    private static int checkBoxClick2;
    private static int checkBoxClick3;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets its own views and intent so the id travels back with that instance's tap.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.new_app_widget2);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Intent intent = new Intent(context, NewAppWidget2.class);
            intent.setAction(ACTION_WIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Using the widget id as request code stops several instances from sharing, and
            // overwriting, one PendingIntent.
            rv.setOnClickPendingIntent(R.id.imageView2, PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
            // Ringer modes other than the three tested leave the layout's default image unchanged.
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {

                rv.setImageViewResource(R.id.imageView2, R.drawable.baseline_volume_up_white_36);
            } else if (mode == AudioManager.RINGER_MODE_SILENT) {

                rv.setImageViewResource(R.id.imageView2, R.drawable.baseline_volume_off_white_36);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {

                rv.setImageViewResource(R.id.imageView2, R.drawable.baseline_vibration_white_36);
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
     * Cancelling first means rapid taps show only the newest message instead of a queue of toasts.
     * The placeholder text is replaced in each mode branch.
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
        // Read fresh on each tap so edits from MainActivity apply immediately. A missing key
        // yields 0.
        pref = context.getSharedPreferences("SMW", Context.MODE_PRIVATE);
        checkBoxClick1 = pref.getInt("checkbox1", 0);
        checkBoxClick2 = pref.getInt("checkbox2", 0);
        checkBoxClick3 = pref.getInt("checkbox3", 0);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);


        // Broadcasts without this action, such as system update requests, are left to
        // super.onReceive.
        if (intent.getAction().equals(ACTION_WIDGET_UPDATE)) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.new_app_widget2);
            // Falls back to -1 if the extra is missing; onUpdate always puts it.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // The views replace the stored ones, so they carry the tap again.
            rv.setOnClickPendingIntent(R.id.imageView2, PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
            resetToast(context);
            int currentmode = audioManager.getRingerMode();
            int soundMode = currentmode;
            int volumeDirection = AudioManager.ADJUST_SAME;
            // Example with checkbox values 1,1,1: normal becomes silent, silent becomes vibrate,
            // and vibrate becomes normal. Setting checkbox2 to 0 gives normal to vibrate and back.
            // Setting checkbox1 to 0 gives normal to silent and back. Setting checkbox3 to 0 makes
            // vibrate go to silent, after which normal is never reached again.
            if (currentmode == AudioManager.RINGER_MODE_NORMAL) {

                if (checkBoxClick2 == 1) {
                    soundMode = AudioManager.RINGER_MODE_SILENT;
                    toast.setText(context.getResources().getString(R.string.text4));
                    volumeDirection = AudioManager.ADJUST_MUTE;
                    rv.setImageViewResource(R.id.imageView2, R.drawable.baseline_volume_off_white_36);
                } else {
                    soundMode = AudioManager.RINGER_MODE_VIBRATE;
                    toast.setText(context.getResources().getString(R.string.text5));
                    volumeDirection = AudioManager.ADJUST_SAME;
                    // Short 40 ms vibration as feedback when entering vibrate mode.
                    vibrator.vibrate(40);
                    rv.setImageViewResource(R.id.imageView2, R.drawable.baseline_vibration_white_36);
                }

            } else if (currentmode == AudioManager.RINGER_MODE_SILENT) {
                if (checkBoxClick1 == 1) {
                    soundMode = AudioManager.RINGER_MODE_VIBRATE;
                    toast.setText(context.getResources().getString(R.string.text5));
                    volumeDirection = AudioManager.ADJUST_SAME;
                    vibrator.vibrate(40);
                    rv.setImageViewResource(R.id.imageView2, R.drawable.baseline_vibration_white_36);
                } else {
                    soundMode = AudioManager.RINGER_MODE_NORMAL;
                    toast.setText(context.getResources().getString(R.string.text6));
                    volumeDirection = AudioManager.ADJUST_UNMUTE;
                    rv.setImageViewResource(R.id.imageView2, R.drawable.baseline_volume_up_white_36);
                }

            } else if (currentmode == AudioManager.RINGER_MODE_VIBRATE) {
                if (checkBoxClick3 == 1) {
                    soundMode = AudioManager.RINGER_MODE_NORMAL;
                    toast.setText(context.getResources().getString(R.string.text6));
                    volumeDirection = AudioManager.ADJUST_UNMUTE;
                    rv.setImageViewResource(R.id.imageView2, R.drawable.baseline_volume_up_white_36);
                } else {
                    soundMode = AudioManager.RINGER_MODE_SILENT;
                    toast.setText(context.getResources().getString(R.string.text4));
                    volumeDirection = AudioManager.ADJUST_MUTE;
                    rv.setImageViewResource(R.id.imageView2, R.drawable.baseline_volume_off_white_36);
                }

            }
            toast.show();
            // soundMode defaults to the current mode, so an unhandled mode is set back to itself.
            audioManager.setRingerMode(soundMode);

            // On M and later the direction goes to adjustVolume with no flags. Earlier versions
            // mute or unmute the ring stream instead, and skip the call for ADJUST_SAME.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustVolume(volumeDirection, 0);
            } else if (volumeDirection != AudioManager.ADJUST_SAME) {
                audioManager.setStreamMute(AudioManager.STREAM_RING, volumeDirection == AudioManager.ADJUST_MUTE);
            }

            // Only the instance whose id came with the tap is redrawn.
            appWidgetManager.updateAppWidget(appWidgetId, rv);


        }
        // Every broadcast, including the handled tap, is passed on so the base class can dispatch
        // standard widget events.
        super.onReceive(context, intent);

    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
