package com.garravan.app.alarms2;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity-based permission gate. It probes the four permissions; if any are missing it shows one
 * dialog listing what to grant and opens the system settings for the FIRST missing one. The next
 * check after the user returns from a settings page advances to the next missing permission.
 * POST_NOTIFICATIONS is a runtime request; the rest open system settings.
 */
public final class Alarm2PermissionGate {

  private static final String TAG = "Alarm2PermGate";
  private static final int REQ_POST_NOTIFICATIONS = 4471;
  // A settings page or request was opened; re-run the gate on the next check.
  private boolean pending = false;
  // User chose "Kasnije" — don't prompt again for this gate instance.
  private boolean dismissedForThisStart = false;
  /**
   * Caps how many times this instance shows the dialog, so a permission the user never grants
   * cannot prompt forever.
   */
  private int rounds = 0;
  private static final int MAX_ROUNDS = 4;

  private final Activity activity;

  public Alarm2PermissionGate(Activity activity) {
    this.activity = activity;
  }

  /** When onlyIfPending is true, the gate only runs if a fix was started before. */
  public void checkAndPrompt(boolean onlyIfPending) {
    try {
      if (!onlyIfPending || pending) {
        // Reset before probing so one return from settings triggers exactly one re-check.
        pending = false;
        if (!dismissedForThisStart && rounds < MAX_ROUNDS) {
          List<String> missing = missing(activity);
          Log.i(TAG, "missing=" + missing);
          if (!missing.isEmpty()) {
            rounds++;
            showDialog(missing);
          }
        }
      }
    } catch (Throwable t) {
      Log.w(TAG, "gate failed: " + t.getMessage());
    }
  }

  /** The subset of {notifications, exactAlarm, fullScreenIntent, battery} not yet granted. */
  public static List<String> missing(Context context) {
    List<String> out = new ArrayList<>();
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions are never
    // reported missing here.
    if (Build.VERSION.SDK_INT >= 33
      && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
      out.add("notifications");
    }
    if (Build.VERSION.SDK_INT >= 31) {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (am != null && !am.canScheduleExactAlarms()) out.add("exactAlarm");
    }
    if (Build.VERSION.SDK_INT >= 34) {
      NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null && !nm.canUseFullScreenIntent()) out.add("fullScreenIntent");
    }
    // Battery optimisation is checked on every version, so it can be the only item listed.
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
      out.add("battery");
    }
    return out;
  }

  private static String label(String key) {
    switch (key) {
      case "exactAlarm": return "To\u010dni alarmi (zabranjeni)";
      case "fullScreenIntent": return "Preko zaklju\u010danog ekrana (zabranjeno)";
      case "notifications": return "Obavijesti (zabranjene)";
      case "battery": return "Optimizacija baterije (uklju\u010dena, alarm mo\u017ee zakasniti ili izostati)";
      default: return key;
    }
  }

  private void showDialog(List<String> missing) {
    StringBuilder sb = new StringBuilder("Budilica ne mo\u017ee pouzdano zvoniti dok ovo ne namjesti\u0161:\n");
    for (String key : missing) sb.append("\n\u2022 ").append(label(key));
    sb.append("\n\n\"Namjesti\" otvara postavku za prvu stavku; nakon povratka nastavlja sa sljede\u0107om.");
    // Not cancelable, so the user must pick a button. "Namjesti" fixes only the first missing
    // item; the rest follow on later checks.
    new AlertDialog.Builder(activity)
      .setTitle("Dozvole za Budilicu")
      .setMessage(sb.toString())
      .setCancelable(false)
      .setPositiveButton("Namjesti", (d, i) -> fix(missing.get(0)))
      .setNegativeButton("Kasnije", (d, i) -> dismissedForThisStart = true)
      .show();
  }

  private void fix(String key) {
    // Set before opening anything so the next onlyIfPending check runs the gate again.
    pending = true;
    String pkg = activity.getPackageName();
    try {
      switch (key) {
        case "notifications":
          if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(
              activity,
              new String[] {Manifest.permission.POST_NOTIFICATIONS},
              REQ_POST_NOTIFICATIONS
            );
          } else {
            start(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, pkg));
          }
          break;
        case "exactAlarm":
          start(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            .setData(Uri.parse("package:" + pkg)));
          break;
        case "fullScreenIntent":
          start(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
            .setData(Uri.parse("package:" + pkg)));
          break;
        case "battery":
          start(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:" + pkg)));
          break;
        default:
          // Unknown key: nothing was opened, so no re-check is expected.
          pending = false;
      }
    } catch (Throwable t) {
      Log.w(TAG, "fix " + key + " failed: " + t.getMessage());
      try {
        // Fall back to the app details page. If even that fails, clear pending because nothing was
        // opened.
        start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
          .setData(Uri.parse("package:" + pkg)));
      } catch (Throwable ignored) {
        pending = false;
      }
    }
  }

  private void start(Intent intent) {
    activity.startActivity(intent);
  }
}
