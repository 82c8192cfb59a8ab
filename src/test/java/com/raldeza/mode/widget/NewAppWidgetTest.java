/*
 * Robolectric tests of the two home-screen widget providers, one drawn with black icons and one
 * with white. Each test places widgets with ShadowAppWidgetManager and seeds the ringer mode and
 * the three saved choices. It then taps the widget image and idles the main looper. Checks follow
 * on the ringer mode, the latest toast, the vibration length, the volume direction VolumeShadow
 * recorded and the icon's drawable resource. VolumeShadow's static field is the only state kept
 * between tests, so setUp clears it and resets the choices to all 1.
 */
package com.raldeza.mode.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Places each widget as the home screen would and taps it; the taps reach the providers through the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewAppWidgetTest.VolumeShadow.class)
public class NewAppWidgetTest {
    /** Keeps the direction of AudioManager.adjustVolume, which Robolectric's own shadow does not record. */
    @Implements(AudioManager.class)
    public static class VolumeShadow extends ShadowAudioManager {
        /**
         * Static so tests can read it through the class; null means adjustVolume was not called
         * since the last reset.
         */
        static Integer direction;

        @Implementation
        protected void adjustVolume(int direction, int flags) {
            // Only the latest direction is kept; the flags are dropped.
            VolumeShadow.direction = direction;
        }
    }

    private Application app;
    private AudioManager audio;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Clearing the field stops a direction from an earlier test passing a later assertion.
        VolumeShadow.direction = null;
        saveChoices(1, 1, 1);
    }

    private void saveChoices(int box1, int box2, int box3) {
        // commit() writes synchronously, so the provider sees the new choices on the very next
        // tap.
        app.getSharedPreferences("SMW", Context.MODE_PRIVATE).edit()
                .putInt("checkbox1", box1).putInt("checkbox2", box2).putInt("checkbox3", box3).commit();
    }

    private int icon(int widgetId, int imageId) {
        ImageView image = widgets.getViewFor(widgetId).findViewById(imageId);
        // Icons are compared by the drawable resource id the image was created from, not by
        // pixels.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void tap(int widgetId, int imageId) {
        widgets.getViewFor(widgetId).findViewById(imageId).performClick();
        // Idling the main looper runs the work the click queued, so the provider has finished
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void placeAndTap(Class<? extends AppWidgetProvider> provider, int layout, int imageId,
                             int normalIcon, int silentIcon) {
        // Starting from normal with all choices 1, the first tap must land on silent.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        int id = widgets.createWidget(provider, layout);
        assertEquals(normalIcon, icon(id, imageId));

        tap(id, imageId);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(app.getString(R.string.text4), ShadowToast.getTextOfLatestToast());
        assertEquals(silentIcon, icon(id, imageId));
        assertEquals(Integer.valueOf(AudioManager.ADJUST_MUTE), VolumeShadow.direction);

        // The launcher rebuilds the widget from the views the tap stored; they still take taps.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        // From silent with all choices 1, the next tap moves on to vibrate, as in the third table
        // row.
        tap(id, imageId);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void blackWidgetShowsTheModeAndSwitchesItOnATap() {
        placeAndTap(NewAppWidget.class, R.layout.new_app_widget, R.id.imageView1,
                R.drawable.baseline_volume_up_black_36, R.drawable.baseline_volume_off_black_36);
    }

    @Test
    public void whiteWidgetShowsTheModeAndSwitchesItOnATap() {
        placeAndTap(NewAppWidget2.class, R.layout.new_app_widget2, R.id.imageView2,
                R.drawable.baseline_volume_up_white_36, R.drawable.baseline_volume_off_white_36);
    }

    @Test
    public void eachModeMovesOnByItsSavedChoice() {
        int normal = AudioManager.RINGER_MODE_NORMAL;
        int silent = AudioManager.RINGER_MODE_SILENT;
        int vibrate = AudioManager.RINGER_MODE_VIBRATE;
        // from, box 1..3, to, toast, buzz in ms, volume direction, icon
        int[][] cases = {
                {normal, 1, 1, 1, silent, R.string.text4, 0, AudioManager.ADJUST_MUTE, R.drawable.baseline_volume_off_black_36},
                {normal, 1, 0, 1, vibrate, R.string.text5, 40, AudioManager.ADJUST_SAME, R.drawable.baseline_vibration_black_36},
                {silent, 1, 1, 1, vibrate, R.string.text5, 40, AudioManager.ADJUST_SAME, R.drawable.baseline_vibration_black_36},
                {silent, 0, 1, 1, normal, R.string.text6, 0, AudioManager.ADJUST_UNMUTE, R.drawable.baseline_volume_up_black_36},
                {vibrate, 1, 1, 1, normal, R.string.text6, 0, AudioManager.ADJUST_UNMUTE, R.drawable.baseline_volume_up_black_36},
                {vibrate, 1, 1, 0, silent, R.string.text4, 0, AudioManager.ADJUST_MUTE, R.drawable.baseline_volume_off_black_36},
        };
        // Rows show the cycle normal, silent, vibrate, back to normal, skipping a mode whose box
        // is saved 0. Box 1 is vibrate, box 2 is silent and box 3 is normal. From normal with box
        // 2 at 0, silent is skipped: the tap lands on vibrate with a 40 ms buzz and ADJUST_SAME.
        // One widget serves every row.
        int id = widgets.createWidget(NewAppWidget.class, R.layout.new_app_widget);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        for (int[] c : cases) {
            // The label names the row so a failure shows which case broke.
            String name = "from mode " + c[0] + " with boxes " + c[1] + c[2] + c[3];
            // Reset each row, since rows without a buzz expect 0 ms and would otherwise see the
            // previous row's value.
            ShadowVibrator.reset();
            audio.setRingerMode(c[0]);
            saveChoices(c[1], c[2], c[3]);

            tap(id, R.id.imageView1);
            assertEquals(name, c[4], audio.getRingerMode());
            assertEquals(name, app.getString(c[5]), ShadowToast.getTextOfLatestToast());
            assertEquals(name, c[6], vibrator.getMilliseconds());
            assertEquals(name, Integer.valueOf(c[7]), VolumeShadow.direction);
            assertEquals(name, c[8], icon(id, R.id.imageView1));
        }
    }

    @Test
    public void belowMarshmallowATapMutesOrUnmutesTheRingStream() {
        int black = widgets.createWidget(NewAppWidget.class, R.layout.new_app_widget);
        int white = widgets.createWidget(NewAppWidget2.class, R.layout.new_app_widget2);
        // Lowering SDK_INT to 22 after placing the widgets makes the providers take their
        // pre-Marshmallow branch for the rest of this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        tap(black, R.id.imageView1);
        // Below Marshmallow the tap mutes the ring stream when leaving normal. The white widget's
        // tap from vibrate unmutes it.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        tap(white, R.id.imageView2);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
    }

    @Test
    public void anUpdateBroadcastShowsTheModeWithoutSwitchingIt() {
        int id = widgets.createWidget(NewAppWidget2.class, R.layout.new_app_widget2);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // The update broadcast is addressed to NewAppWidget2 with just this widget's id, as the
        // launcher would send it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, NewAppWidget2.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // The update only redraws: the icon shows vibrate, while the mode stays put and no toast
        // appears.
        assertEquals(R.drawable.baseline_vibration_white_36, icon(id, R.id.imageView2));
        assertNull(ShadowToast.getLatestToast());
    }
}
