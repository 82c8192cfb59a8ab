/*
 * Tests of the settings activity under Robolectric, each starting it through the package's launch
 * intent and checking the three check boxes against the "SMW" preferences. The first two tests
 * cover what is saved and shown on a first and a later open. The third grants notification-policy
 * access first, so no settings screen should be requested.
 */
package com.raldeza.mode.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opens the settings screen from the launcher entry of the manifest, as the home screen does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests seed and read the keys "checkbox1" to "checkbox3" in this file, using 1 for
     * checked and 0 for cleared.
     */
    private final SharedPreferences pref = app.getSharedPreferences("SMW", Context.MODE_PRIVATE);

    private MainActivity open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start and resume, so everything done on
        // opening has happened before the checks.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Checks both the checked and the enabled state of one box, labelling each so a failure says
     * which differed.
     */
    private void assertBox(MainActivity activity, int id, boolean checked, boolean enabled) {
        CheckBox box = activity.findViewById(id);
        assertEquals("checked", checked, box.isChecked());
        assertEquals("enabled", enabled, box.isEnabled());
    }

    @Test
    public void firstOpenAsksForAccessThenShowsAndSavesTheChoices() {
        MainActivity activity = open();
        // Access is not granted in this test, so opening must start the notification-policy access
        // settings screen.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
        assertBox(activity, R.id.checkBox1, true, true);
        assertBox(activity, R.id.checkBox2, true, true);
        assertBox(activity, R.id.checkBox3, true, true);
        // With nothing saved, all three boxes start checked and 1 is written for each; the -1
        // default would expose a missing key.
        assertEquals(1, pref.getInt("checkbox1", -1));
        assertEquals(1, pref.getInt("checkbox2", -1));
        assertEquals(1, pref.getInt("checkbox3", -1));

        activity.findViewById(R.id.checkBox3).performClick();
        assertEquals(0, pref.getInt("checkbox3", -1));
        // While one box is cleared, the other two stay checked but are disabled, so at most one
        // box can ever be cleared.
        assertBox(activity, R.id.checkBox1, true, false);
        assertBox(activity, R.id.checkBox2, true, false);

        activity.findViewById(R.id.checkBox3).performClick();
        assertEquals(1, pref.getInt("checkbox3", -1));
        assertBox(activity, R.id.checkBox1, true, true);
        assertBox(activity, R.id.checkBox2, true, true);
    }

    @Test
    public void aSavedClearedBoxReopensClearedWithTheOthersDisabled() {
        // commit() writes synchronously, so the seeded values are in place before the activity
        // reads them.
        pref.edit().putInt("checkbox1", 1).putInt("checkbox2", 0).putInt("checkbox3", 1).commit();
        MainActivity activity = open();
        assertBox(activity, R.id.checkBox1, true, false);
        assertBox(activity, R.id.checkBox2, false, true);
        assertBox(activity, R.id.checkBox3, true, false);
        assertEquals(0, pref.getInt("checkbox2", -1));
    }

    @Test
    public void withAccessGrantedTheScreenStaysAndOpensNoSettings() {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        MainActivity activity = open();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
