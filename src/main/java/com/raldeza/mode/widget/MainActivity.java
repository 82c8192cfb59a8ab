/*
 * Shows three checkboxes whose states are stored as 1 or 0 under the keys checkbox1 to checkbox3
 * in the SMW preferences, which both widget providers reread on every tap to choose the next
 * ringer mode. onCreate opens the notification policy access settings on Android M and later when
 * that access is missing. It then loads the stored values, seeds all three to 1 when all read 0,
 * and mirrors them into the boxes. onClick writes the clicked box's new state back. It also keeps
 * at most one box unchecked: clearing a box disables the other two, and checking it again enables
 * them.
 */
package com.raldeza.mode.widget;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Held statically so onClick can reach all three boxes regardless of which one fired.
     */
    private static  CheckBox checkBox1;
    private static CheckBox checkBox2;
    private static CheckBox checkBox3;
    private static int checkBoxClick1;
    private static int checkBoxClick2;
    private static int checkBoxClick3;
    private static SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // finish() only marks the activity to close, so the rest of onCreate still runs and the
        // preferences and boxes are still loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            finish();
        }
            pref =  getSharedPreferences("SMW", MODE_PRIVATE);
            // A missing key reads as 0.
            checkBoxClick1 = pref.getInt("checkbox1", 0);
            checkBoxClick2 = pref.getInt("checkbox2", 0);
            checkBoxClick3 = pref.getInt("checkbox3", 0);
            //reset to default: 0 & 0 & 0 become 1 & 1 & 1
            if (checkBoxClick1 == 0 && checkBoxClick2 == 0 && checkBoxClick3 == 0) {
                // All three at 0 is what a first launch reads, since no keys exist yet. Every
                // transition is then enabled and written back, so the widgets read the same 1s.
                checkBoxClick1 = 1;
                checkBoxClick2 = 1;
                checkBoxClick3 = 1;
                // commit() writes synchronously, so the values are on disk before any widget tap
                // can read them.
                pref.edit()
                        .putInt("checkbox1", checkBoxClick1)
                        .putInt("checkbox2", checkBoxClick2)
                        .putInt("checkbox3", checkBoxClick3)
                        .commit();
            }
            checkBox1=findViewById(R.id.checkBox1);
            checkBox2=findViewById(R.id.checkBox2);
            checkBox3=findViewById(R.id.checkBox3);
            checkBox1.setOnClickListener(this);
            checkBox2.setOnClickListener(this);
            checkBox3.setOnClickListener(this);
        // Each unchecked box disables the other two. For example, stored 1,0,1 shows box2
        // unchecked with boxes 1 and 3 greyed out, so the only possible change is to recheck box2.
        if (checkBoxClick1 ==1) {
            checkBox1.setChecked(true);
        } else {
            checkBox1.setChecked(false);
            checkBox2.setEnabled(false);
            checkBox3.setEnabled(false);
        }
        if (checkBoxClick2 ==1) {
            checkBox2.setChecked(true);
        } else {
            checkBox2.setChecked(false);
            checkBox1.setEnabled(false);
            checkBox3.setEnabled(false);
        }
        if (checkBoxClick3 ==1) {
            checkBox3.setChecked(true);
        } else {
            checkBox3.setChecked(false);
           checkBox1.setEnabled(false);
           checkBox2.setEnabled(false);
        }
    }


    @Override
    public void onClick(View v) {
        // The clicked box's new checked state sets both its stored value and whether the other two
        // may be clicked. Checking enables the others and unchecking disables them.
        switch (v.getId()) {
            case R.id.checkBox1:
                if (checkBox1.isChecked()) {
                   checkBoxClick1 = 1;
                    checkBox2.setEnabled(true);
                    checkBox3.setEnabled(true);
                } else {
                   checkBoxClick1 = 0;
                    checkBox2.setEnabled(false);
                    checkBox3.setEnabled(false);
                }
                break;
            case R.id.checkBox2:
                if (checkBox2.isChecked()) {
                    checkBoxClick2 = 1;
                   checkBox1.setEnabled(true);
                   checkBox3.setEnabled(true);
                }else{
                    checkBoxClick2 = 0;
                    checkBox1.setEnabled(false);
                    checkBox3.setEnabled(false);
                }
                break;
            case R.id.checkBox3:
                if (checkBox3.isChecked()) {
                    checkBoxClick3 = 1;
                    checkBox1.setEnabled(true);
                   checkBox2.setEnabled(true);
                }else{
                    checkBoxClick3 = 0;
                    checkBox1.setEnabled(false);
                    checkBox2.setEnabled(false);
                }
                break;
            default:
                break;
        }
        // All three values are written on every click, even the two that did not change. The
        // default branch therefore rewrites the current values unchanged.
        pref.edit()
                .putInt("checkbox1", checkBoxClick1)
                .putInt("checkbox2", checkBoxClick2)
                .putInt("checkbox3", checkBoxClick3)
                .commit();
    }
}
