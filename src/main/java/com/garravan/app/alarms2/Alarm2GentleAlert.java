/*
 * Posts quiet reminder notifications for an alarm: either a pre-alert or a bedtime reminder built
 * from the alarm's stored time, label and lead minutes. Both paths go through show, which creates
 * the channel if needed, derives per-alarm notification and request ids, and posts a notification
 * that opens MainActivity. show then plays a bundled chime once at reduced volume. Nothing is kept
 * between calls.
 */
package com.garravan.app.alarms2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garravan.app.MainActivity;

/**
 * Gentle reminders for budilica-3 alarms:
 *  - pre-alert: notification only, chime played once (no full-screen)
 *  - bedtime wind-down: same, at the bedtime moment
 * Both play the bundled "mellow" raw chime (falling back to "chime") once at reduced volume.
 */
public final class Alarm2GentleAlert {

  private static final String TAG = "DechaosAlarmsV2";
  private static final String CHANNEL_ID = "garravan_alarms_v2_gentle";
  private static final int NOTIF_BASE_ID = 7600;

  private Alarm2GentleAlert() {}

  public static void showPreAlert(Context context, long alarmId) {
    show(
      context,
      alarmId,
      "pre",
      Alarm2Text.tri("Uskoro budilica", "Alarm soon", "Wecker bald"),
      Alarm2Text.tri(
        "Za nekoliko minuta zvoni alarm.",
        "Your alarm rings in a few minutes.",
        "In wenigen Minuten klingelt der Wecker."
      )
    );
  }

  public static void showBedtimeRemind(Context context, long alarmId) {
    // If no record is found, time falls back to empty, minutes to 0 and the title to the default
    // text.
    Alarm2Store.AlarmRecord record = new Alarm2Store(context).get(alarmId);
    String time = record != null && record.time != null ? record.time : "";
    int minutes = record != null ? record.bedtimeRemindBeforeMinutes : 0;
    String body;
    // Example: 30 lead minutes with time 22:30 gives "In 30 min until 22:30.", and with no time
    // gives "In 30 min time for bed.". With 0 minutes the body names only the planned time, or
    // becomes a generic reminder when time is empty too.
    if (minutes > 0) {
      String anchor = time.isEmpty() ? "ide\u0161 spavati." : "do " + time + ".";
      body = Alarm2Text.tri(
        "Za " + minutes + " min " + anchor,
        "In " + minutes + " min " + (time.isEmpty() ? "time for bed." : "until " + time + "."),
        "In " + minutes + " Min. " + (time.isEmpty() ? "Schlafenszeit." : "bis " + time + ".")
      );
    } else {
      body = time.isEmpty()
        ? Alarm2Text.tri(
            "Blagi podsjetnik za spavanje.",
            "Gentle bedtime reminder.",
            "Sanfte Schlafenszeit-Erinnerung."
          )
        : Alarm2Text.tri(
            "Planirano oko " + time + ".",
            "Planned around " + time + ".",
            "Geplant gegen " + time + "."
          );
    }
    String title =
      record != null && record.label != null && !record.label.isEmpty()
        ? record.label
        : Alarm2Text.tri("Priprema za spavanje", "Wind-down", "Schlafvorbereitung");
    show(context, alarmId, "bedtime", title, body);
  }

  private static void show(Context context, long alarmId, String suffix, String title, String body) {
    Context app = context.getApplicationContext();
    ensureChannel(app);
    long kindOffset = "bedtime".equals(suffix) ? 1L : 0L;
    // Each alarm gets two adjacent ids, even for pre and odd for bedtime, so its two reminders do
    // not replace each other: alarm 5 gives 760000010 and 760000011. The mask clears the sign bit
    // so the cast yields a non-negative int.
    int notifId = (int) ((760_000_000L + (alarmId * 2L) + kindOffset) & 0x7fffffffL);

    Intent open = new Intent(app, MainActivity.class);
    open.setFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK |
      Intent.FLAG_ACTIVITY_CLEAR_TOP |
      Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    open.putExtra("open_path", "/budilica3");
    // The request code depends only on the alarm id (alarm 5 gives 1073741871), so both reminders
    // of one alarm share one PendingIntent, which FLAG_UPDATE_CURRENT refreshes. An explicit
    // mutability flag is required from API 31.
    PendingIntent contentIntent = PendingIntent.getActivity(
      app,
      (int) ((1_073_741_831L + (alarmId * 8L)) & 0x7fffffffL),
      open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // getIdentifier returns 0 for a missing resource, so the icon falls back from the app's status
    // drawable to the launcher mipmap and then to a platform drawable.
    int smallIcon = app.getResources().getIdentifier("ic_garravan_status", "drawable", app.getPackageName());
    if (smallIcon == 0) {
      smallIcon = app.getResources().getIdentifier("ic_launcher", "mipmap", app.getPackageName());
    }
    if (smallIcon == 0) smallIcon = android.R.drawable.ic_menu_recent_history;

    // No setFullScreenIntent, no high priority: these must not hijack the device.
    Notification notification = new NotificationCompat.Builder(app, CHANNEL_ID)
      .setSmallIcon(smallIcon)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(contentIntent)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_EVENT)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .build();

    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(notifId, notification);

    // The sound plays after the notification is posted, and playback errors are caught inside, so
    // a failed chime does not block the notification.
    playMellowOnce(app, alarmId, suffix);
  }

  private static void playMellowOnce(Context context, long alarmId, String kind) {
    try {
      int resId = context.getResources().getIdentifier("mellow", "raw", context.getPackageName());
      if (resId == 0) {
        resId = context.getResources().getIdentifier("chime", "raw", context.getPackageName());
      }
      // With neither the mellow nor the chime resource bundled, no sound is played here.
      if (resId == 0) return;
      Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
      MediaPlayer mp = new MediaPlayer();
      mp.setAudioAttributes(
        new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      );
      mp.setDataSource(context, uri);
      // No reference to the player outlives this method, so it releases itself when the chime
      // finishes.
      mp.setOnCompletionListener(player -> {
        try {
          player.release();
        } catch (Throwable ignored) {}
      });
      mp.prepare();
      mp.setVolume(0.45f, 0.45f);
      mp.start();
    } catch (Throwable e) {
      Log.w(TAG, "gentle mellow play failed alarmId=" + alarmId + " kind=" + kind, e);
    }
  }

  private static void ensureChannel(Context context) {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      Alarm2Text.tri(
        "Budilica - blagi podsjetnici",
        "Alarm - gentle reminders",
        "Wecker - sanfte Erinnerungen"
      ),
      NotificationManager.IMPORTANCE_DEFAULT
    );
    channel.setDescription(
      Alarm2Text.tri(
        "Tihi podsjetnici prije alarma i prije spavanja, bez punog zaslona.",
        "Quiet reminders before an alarm and before bed, no full screen.",
        "Leise Erinnerungen vor dem Wecker und vor dem Schlafen, ohne Vollbild."
      )
    );
    channel.enableVibration(true);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    // Re-creating an existing channel id is allowed and only updates its name and description, so
    // this can run before every notification. The importance set here applies only on first
    // creation.
    nm.createNotificationChannel(channel);
  }
}
