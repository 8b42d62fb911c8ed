/*
 * openRingPage handles every intent, the first from onCreate and later ones from onNewIntent: it
 * stores the intent's id in alarmId and forwards it to MainActivity. The stopped receiver compares
 * each stop broadcast's id against alarmId. The lock-screen settings and the receiver are set up
 * before the first intent is handled, and onDestroy unregisters the receiver.
 */
package com.garravan.app.alarms2;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.garravan.app.MainActivity;

/**
 * Alarm face for the web app's /budilica3 ring page. Turns the screen on, shows over the lock
 * screen and brings the ring page up by starting {@link MainActivity} with
 * {@link Alarm2Service#EXTRA_V2_LAUNCH_ALARM_ID}. Closes when the ringing stops.
 */
public class Alarm3Activity extends Activity {

    /**
     * Zero means no alarm. openRingPage finishes the activity on any id of zero or less, so the
     * face stays open only while this holds a positive id.
     */
    private long alarmId = 0L;

    private final BroadcastReceiver stopped = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // A stop for a different alarm leaves the face open. Once onNewIntent has switched
            // alarmId, a stop for the earlier id no longer closes it.
            if (i.getLongExtra(Alarm2Service.EXTRA_ALARM_ID, 0L) == alarmId) finish();
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {});
        }
        getWindow().addFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        IntentFilter f = new IntentFilter(Alarm2Service.ACTION_RINGING_STOPPED);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(stopped, f, RECEIVER_NOT_EXPORTED);
        else registerReceiver(stopped, f);
        // The receiver is registered first, so when openRingPage finishes at once on a bad id,
        // onDestroy still has a receiver to unregister.
        openRingPage(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openRingPage(intent);
    }

    @Override protected void onDestroy() {
        try { unregisterReceiver(stopped); } catch (Throwable ignore) {}
        super.onDestroy();
    }

    private void openRingPage(Intent intent) {
        alarmId = intent != null ? intent.getLongExtra(Alarm2Service.EXTRA_ALARM_ID, 0L) : 0L;
        if (alarmId <= 0L) { finish(); return; }
        // With these flags, a MainActivity already on top of its task gets the id through
        // onNewIntent instead of a second instance being created.
        startActivity(new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(Alarm2Service.EXTRA_V2_LAUNCH_ALARM_ID, alarmId));
    }
}
