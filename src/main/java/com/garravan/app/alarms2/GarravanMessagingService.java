/*
 * Routes incoming push messages by their data "type". Notification-only pushes become a local
 * notification, resync pushes refresh alarm or widget state, and ring pushes go through
 * handleRing. handleRing first checks whether the locally armed alarm already covered this firing.
 * If it did not, handleRing resyncs from the server and starts Alarm2Service in the foreground. It
 * falls back to an alarm-category notification when the record is gone, the push is over 30
 * minutes late, something already rings, or the start throws. Native handling errors are logged
 * and swallowed, so every message except a typeless one with a notification payload still reaches
 * the base class afterwards.
 */
package com.garravan.app.alarms2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.garravan.app.MainActivity;
import com.garravan.app.widgets.WidgetSync;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles clk2_ring in native code so the alarm can take over even when the
 * Capacitor JS bridge is not running. Extends Capacitor's MessagingService;
 * data pushes are still passed on to the JS layer via super.onMessageReceived.
 */
public class GarravanMessagingService extends MessagingService {
    private static final String TAG = "DechaosAlarmsV2";
    private static final String CHANNEL_ID = "garravan_alarms_v2_ring_push";
    /**
     * Maximum lateness for a ring push to still start the ringing service: 30 minutes, or
     * 1,800,000 ms. Later pushes only get a notification.
     */
    private static final long LATE_RING_MAX_MS = 30L * 60_000L;
    private static final String PUSH_CHANNEL_ID = "garravan_push_foreground";
    private static final int PUSH_NOTIFICATION_BASE = 7900;
    private static final int RING_NOTIFICATION_BASE = 7800; // fallback notification if service start fails

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A missing type is handled like any unknown type, except when the message also carries a
        // notification payload.
        String type = data != null ? data.get("type") : null;
        try {
            // The early return skips super.onMessageReceived, so these notification-only messages
            // are shown natively and never forwarded to the base class.
            if (type == null && remoteMessage.getNotification() != null) {
                showPlainNotification(getApplicationContext(), remoteMessage);
                return;
            } else if ("clk2_resync".equals(type)) {
                Alarm2Sync.fetchAndApply(getApplicationContext(), data.get("state_url"));
            } else if ("clk2_ring".equals(type)) {
                handleRing(data);
            } else if ("widget_resync".equals(type)) {
                // Native widget sync, independent of the JS bridge.
                WidgetSync.fetch(getApplicationContext(), data.get("summary_url"));
            }
        } catch (Throwable t) {
            // Catching Throwable here keeps a native failure from blocking the forward to the base
            // class below.
            Log.w(TAG, "native push handling failed type=" + type, t);
        }
        super.onMessageReceived(remoteMessage);
    }

    private void handleRing(Map<String, String> data) {
        // parseLong yields 0 for an absent or malformed id, so such pushes stop at the next check.
        long id = parseLong(data.get("alarm_id"));
        if (id <= 0) return;
        // Only one alarm rings at a time, and a ring push arriving during ringing is dropped
        // without any notification.
        if (Alarm2Service.isRinging()) {
            Log.i(TAG, "clk2_ring id=" + id + " ignored: already ringing");
            return;
        }
        Context ctx = getApplicationContext();
        // An absent fire_at_ms parses to 0, which the checks below treat as already due and still
        // fresh.
        long fireAt = parseLong(data.get("fire_at_ms"));
        long now = System.currentTimeMillis();
        Alarm2Store store = new Alarm2Store(ctx);
        Alarm2Store.AlarmRecord local = store.get(id);

        if (local != null && local.armed) {
            // Ignore the push if the user already stopped, dismissed or snoozed this
            // firing (within a minute before the fire time), or if it is not due yet.
            long windowStart = (fireAt > 0 ? fireAt : now) - 60_000;
            // Example: fireAt 1,000,000 gives windowStart 940,000. A dismiss or snooze recorded at
            // 950,000 counts as handling this firing, while one at 930,000 belongs to an earlier
            // one.
            boolean stopped = Alarm2Service.stoppedSince(id, windowStart);
            boolean userHandled = stopped
                    || local.lastDismissedAtMillis >= windowStart
                    || local.snoozeSetAtMillis >= windowStart
                    || local.snoozedUntilMillis > now;
            // Allows a 5-second lead: with fireAt 1,000,000 the push counts as due from now =
            // 995,000 onwards.
            boolean dueByServerPush = fireAt <= 0 || now >= fireAt - 5_000;
            if (!userHandled && dueByServerPush) {
                Log.w(TAG, "clk2_ring id=" + id + " armed locally but silent "
                        + ((now - fireAt) / 1000) + "s after fire time - native alarm did not fire");
            } else {
                Log.i(TAG, "clk2_ring id=" + id + " ignored: armed locally, "
                        + (userHandled ? "already handled" : "not due yet"));
                return;
            }
        }
        // Reached when there is no local record, when the record is not armed, or when an armed,
        // unhandled alarm is due but silent.
        Log.i(TAG, "clk2_ring id=" + id + (local == null ? " no local record"
                : (local.armed ? " armed but silent" : " local arm had failed")) + ", taking over");
        // Refresh local state from the server before taking over.
        try { Alarm2Sync.fetchAndApply(ctx, data.get("state_url")); }
        catch (Throwable t) { Log.w(TAG, "resync before takeover failed", t); }

        // The record is re-read after the resync, which may have removed or changed it. A null
        // record means no ringing service, only the notification.
        Alarm2Store.AlarmRecord current = store.get(id);
        // Example: fireAt 1,000,000 and now 2,900,000 is 1,900,000 ms late, over the 1,800,000
        // limit, so only a notification is shown.
        boolean fresh = fireAt <= 0 || now - fireAt <= LATE_RING_MAX_MS;
        // isRinging is checked again because the first check happened before the network resync
        // and may no longer hold.
        if (current != null && fresh && !Alarm2Service.isRinging()) {
            try {
                Intent svc = new Intent(ctx, Alarm2Service.class)
                        .setAction("com.garravan.app.alarms2.SERVICE_START").putExtra("alarmId", id);
                // From Android 8 a background start must use startForegroundService, and the
                // started service then has to promote itself to the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
                else ctx.startService(svc);
                Log.i(TAG, "clk2_ring id=" + id + " ringing via safety net");
                // Returning here skips the fallback notification below.
                return;
            } catch (Throwable t) {
                Log.w(TAG, "clk2_ring id=" + id + " could not start ringing service, falling back to notification", t);
            }
        }
        // Alarm gone, too late, already ringing or service start failed: notification only.
        showRingNotification(ctx, id, data.get("title"), data.get("body"), data.get("url"));
    }

    /** Plain (notification-only) push, shown while the app is in the foreground. */
    private static void showPlainNotification(Context ctx, RemoteMessage rm) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            RemoteMessage.Notification n = rm.getNotification();
            String title = n != null ? n.getTitle() : null;
            String body = n != null ? n.getBody() : null;
            Map<String, String> d = rm.getData();
            // Falls back to /today10 when the pushed url is absent or not a recognised app path.
            String path = pathFromUrl(d != null ? d.get("url") : null, "/today10");
            Intent open = new Intent(ctx, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("open_path", path);
            String mid = rm.getMessageId();
            // The base comes from the message id's hash, or from the current time when there is no
            // id. It is masked to a non-negative int because it is reused for both the request
            // code and the notification id.
            int reqBase = (int) ((mid != null ? mid.hashCode() : System.currentTimeMillis()) & 0x7FFFFFFFL);
            // A fixed offset is added and the sum masked again, so the request code stays
            // non-negative even when the addition passes the int range.
            PendingIntent pi = PendingIntent.getActivity(ctx, (int) ((reqBase + 0x50000000L) & 0x7FFFFFFFL), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The status icon is looked up by name at run time. A result of 0 means it was not
            // found, and a system icon is used instead.
            int smallIcon = ctx.getResources().getIdentifier("ic_garravan_status", "drawable", ctx.getPackageName());
            if (smallIcon == 0) smallIcon = android.R.drawable.ic_dialog_info;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only when absent; an existing channel keeps its settings,
                // so edits to name or importance here do not reach devices that already have it.
                if (nm.getNotificationChannel(PUSH_CHANNEL_ID) == null) {
                    NotificationChannel ch = new NotificationChannel(PUSH_CHANNEL_ID,
                            Alarm2Text.tri("Obavijesti dok je aplikacija otvorena",
                                    "Notifications while the app is open",
                                    "Benachrichtigungen bei geöffneter App"),
                            NotificationManager.IMPORTANCE_HIGH);
                    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    ch.enableVibration(true);
                    nm.createNotificationChannel(ch);
                }
            }
            NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, PUSH_CHANNEL_ID);
            nb.setSmallIcon(smallIcon)
                    .setColor(0xFFF97316)
                    .setContentTitle(title == null || title.isEmpty() ? "GarraVan" : title)
                    .setContentText(body != null ? body : "")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            // reqBase % 1000 keeps ids within 7900..8899. Two messages whose bases share the last
            // three digits replace each other's notification.
            nm.notify(PUSH_NOTIFICATION_BASE + (reqBase % 1000), nb.build());
            Log.i(TAG, "foreground push shown title=" + title + " path=" + path);
        } catch (Throwable t) {
            Log.w(TAG, "foreground push notification failed", t);
        }
    }

    /**
     * Returns the path part of an absolute link on the app's own host, a relative path unchanged,
     * or the fallback. Any other link is discarded, so the activity never receives a foreign
     * address.
     */
    private static String pathFromUrl(String url, String fallback) {
        if (url != null && url.startsWith("https://app.sample.example/"))
            return url.substring("https://app.sample.example".length());
        if (url != null && url.startsWith("/")) return url;
        return fallback;
    }

    /**
     * Fallback for ring pushes that did not start the ringing service: a tappable alarm-category
     * notification that opens the pushed path or /budilica3.
     */
    private static void showRingNotification(Context ctx, long id, String title, String body, String url) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            String path = pathFromUrl(url, "/budilica3");
            Intent open = new Intent(ctx, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("open_path", path);
            // The request code is id*8 plus a fixed offset, masked non-negative. A repeat push for
            // the same alarm id therefore reuses its PendingIntent, and FLAG_UPDATE_CURRENT
            // refreshes the target path.
            PendingIntent pi = PendingIntent.getActivity(ctx,
                    (int) ((id * 8 + 0x48000005L) & 0x7FFFFFFFL), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            int smallIcon = ctx.getResources().getIdentifier("ic_garravan_status", "drawable", ctx.getPackageName());
            if (smallIcon == 0) smallIcon = android.R.drawable.ic_lock_idle_alarm;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                        Alarm2Text.tri("Budilica - s drugog uređaja", "Alarm - from another device",
                                "Wecker - von anderem Gerät"),
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
            NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CHANNEL_ID);
            nb.setSmallIcon(smallIcon)
                    .setContentTitle(title == null || title.isEmpty() ? Alarm2Text.tri("Budilica", "Alarm", "Wecker") : title)
                    .setContentText(body == null ? "" : body)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            // The id is RING_NOTIFICATION_BASE plus the alarm id, masked non-negative, so a repeat
            // push for the same alarm replaces its earlier notification.
            nm.notify((int) ((RING_NOTIFICATION_BASE + id) & 0x7FFFFFFFL), nb.build());
        } catch (Throwable t) {
            Log.w(TAG, "ring notification failed", t);
        }
    }

    /**
     * Null, blank or malformed values all become 0, which the callers treat as missing.
     */
    private static long parseLong(String s) {
        if (s == null) return 0;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
}
