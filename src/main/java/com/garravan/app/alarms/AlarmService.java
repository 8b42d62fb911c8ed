/*
 * Rings one stored alarm at a time as a foreground service. A start command loads the record from
 * AlarmStore and releases any earlier ring. It then takes a timed partial wakelock, posts the
 * ringing notification, and only after that starts looping alarm-stream audio and, if the record
 * asks for it, vibration. The notification's Snooze and Dismiss buttons send SNOOZE and STOP
 * commands back to this same service, which tears everything down through stopRinging; snooze also
 * schedules a new alarm-clock fire through AlarmReceiver. The player, vibrator and wakelock fields
 * are the shared state that startRinging fills and that stopRinging and onDestroy clear.
 */
package com.garravan.app.alarms;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that owns the entire ringing experience.
 *
 * Responsibilities:
 *   - Acquire a partial wakelock so the device can't sleep mid-ring.
 *   - Show a fullscreen-intent notification so the alarm screen can
 *     launch even on a locked keyguard.
 *   - Start MediaPlayer with looping ALARM-stream audio.
 *   - Trigger a pulsing vibration pattern when the alarm has vibration on.
 *   - Handle the STOP / SNOOZE intent actions delivered by the
 *     notification buttons.
 */
public class AlarmService extends Service {

    /**
     * Actions this service reacts to; any other or missing action is handled as a start.
     */
    public static final String ACTION_START  = "com.garravan.app.alarms.SERVICE_START";
    public static final String ACTION_STOP   = "com.garravan.app.alarms.SERVICE_STOP";
    public static final String ACTION_SNOOZE = "com.garravan.app.alarms.SERVICE_SNOOZE";

    private static final String TAG = "GarravanAlarms";
    /**
     * Fixed id for the foreground notification, so a new ring replaces the previous notification
     * instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 7421;
    /**
     * Channel created by ensureChannel; its settings only take effect when the channel does not
     * exist yet.
     */
    private static final String CHANNEL_ID   = "garravan_alarms_ringing";

    private MediaPlayer player;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    private long currentAlarmId = 0;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action falls through to start, and with no intent the id is
        // 0, so startRinging stops the service at once.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (action == null) action = ACTION_START;
        long alarmId = intent != null ? intent.getLongExtra("alarmId", 0) : 0;

        switch (action) {
            case ACTION_STOP -> {
                stopRinging();
                stopSelf();
                // START_NOT_STICKY means the system does not recreate the service after killing
                // it, so a ring does not resume by itself.
                return START_NOT_STICKY;
            }
            case ACTION_SNOOZE -> {
                // The snooze is scheduled from the stored record before the ring is torn down; a
                // skipped or denied schedule still stops the ring.
                handleSnooze(alarmId);
                stopRinging();
                stopSelf();
                return START_NOT_STICKY;
            }
            default -> {
                startRinging(alarmId);
                return START_NOT_STICKY;
            }
        }
    }

    /**
     * Releases player, vibrator and wakelock even when the service ends without a STOP command.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        stopRinging();
    }

    private void startRinging(long alarmId) {
        // Ids of 0 or less never match a stored record, because AlarmStore.fromJson drops them, so
        // the service stops without going foreground.
        if (alarmId <= 0) {
            stopSelf();
            return;
        }
        AlarmStore store = new AlarmStore(this);
        AlarmStore.AlarmRecord record = store.get(alarmId);
        if (record == null) {
            Log.w(TAG, "AlarmService.startRinging called for unknown id=" + alarmId);
            stopSelf();
            return;
        }
        this.currentAlarmId = alarmId;
        // A ring still going (another alarm, or this one started again) is released first, so its
        // looping player and wakelock are not lost.
        stopRinging();

        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "GarraVan:AlarmRinging"
                );
                // Not reference-counted, so the single release in stopRinging frees it however
                // often it was acquired; the 300000 ms (5 min) timeout lets it lapse by itself if
                // the ring is never stopped.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(5 * 60 * 1000L);
            }
        } catch (Throwable t) {
            // A wakelock failure is only logged, so the ring still goes ahead without it.
            Log.w(TAG, "wakelock acquire failed", t);
        }

        // The channel must exist before posting on O and later, and startForeground runs before
        // audio starts so the service is already foreground while it plays.
        ensureChannel();
        Notification note = buildRingingNotification(record);
        startForeground(NOTIFICATION_ID, note);

        playSound(record);
        if (record.vibrate) startVibration();
    }

    /**
     * Each teardown step has its own try, so a failure in one (for example a player in an illegal
     * state) does not skip the rest. Every step does nothing when there is nothing to release, so
     * repeated calls are harmless.
     */
    private void stopRinging() {
        try {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.release();
                player = null;
            }
        } catch (Throwable ignored) {}
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Throwable ignored) {}
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        } catch (Throwable ignored) {}
        try {
            // true also removes the ringing notification.
            stopForeground(true);
        } catch (Throwable ignored) {}
    }

    private void handleSnooze(long alarmId) {
        if (alarmId <= 0) return;
        AlarmStore store = new AlarmStore(this);
        AlarmStore.AlarmRecord record = store.get(alarmId);
        if (record == null) return;
        // Snooze lasts at least one minute: snoozeMinutes 9 gives now + 540000 ms, while 0 or a
        // negative value gives now + 60000 ms.
        long fireAt = System.currentTimeMillis() + Math.max(1, record.snoozeMinutes) * 60_000L;
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) return;
        Intent broadcast = new Intent(this, AlarmReceiver.class)
            .setAction("com.garravan.app.alarms.ACTION_FIRE")
            .putExtra("alarmId", alarmId);
        // Request codes are alarmId * 8 plus a per-purpose offset (2 here, 3 for the show intent,
        // 4 to 6 in the notification), masked to a non-negative int; id 12345 gives 98762 here.
        // With FLAG_UPDATE_CURRENT a repeated snooze of the same alarm reuses this PendingIntent,
        // so setAlarmClock replaces the earlier snooze rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(
            this,
            (int) ((alarmId * 8 + 2) & 0x7FFFFFFF),
            broadcast,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent showIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // AlarmClockInfo needs a PendingIntent to show; without a launch activity the fire
        // broadcast is used for that too.
        PendingIntent showPi = showIntent == null
            ? pi
            : PendingIntent.getActivity(
                this,
                (int) ((alarmId * 8 + 3) & 0x7FFFFFFF),
                showIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(fireAt, showPi), pi);
            Log.i(TAG, "snoozed alarm id=" + alarmId + " for " + record.snoozeMinutes + " min");
        } catch (SecurityException se) {
            // setAlarmClock can throw SecurityException when exact alarms are not allowed; the
            // snooze is then not scheduled, only logged, and the caller still stops the ring.
            Log.w(TAG, "snooze setAlarmClock denied for id=" + alarmId, se);
        }
    }

    private void playSound(AlarmStore.AlarmRecord record) {
        try {
            // getIdentifier returns 0 when no raw resource has that name, which triggers the
            // fallback to classic; if classic is missing too, the alarm rings with no sound.
            String key = record.soundKey != null ? record.soundKey : "classic";
            int resId = getResources().getIdentifier(key, "raw", getPackageName());
            if (resId == 0) {
                Log.w(TAG, "alarm sound not found: " + key + " — falling back to classic");
                resId = getResources().getIdentifier("classic", "raw", getPackageName());
            }
            if (resId == 0) {
                Log.e(TAG, "no alarm sound resource available at all");
                return;
            }
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            player.setLooping(true);
            player.setDataSource(this, uri);
            player.prepare();
            try {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) {
                    // The alarm stream is raised to its maximum just before playback, with flags 0
                    // so no volume UI appears; a failure here does not block playback.
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
                }
            } catch (Throwable ignored) {}
            player.start();
        } catch (Throwable t) {
            // Any failure here only logs, so the ring goes on with notification and vibration; a
            // half-built player left in the field is released later by stopRinging.
            Log.e(TAG, "playSound failed", t);
        }
    }

    @SuppressWarnings("deprecation")
    private void startVibration() {
        try {
            // From S the default vibrator comes from VibratorManager; older releases use the
            // deprecated VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                if (vm != null) vibrator = vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
            if (vibrator == null) return;
            // 700ms on, 500ms off, repeat indefinitely.
            long[] pattern = {0, 700, 500};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole waveform from its first element until stopRinging
                // calls cancel.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Throwable t) {
            Log.w(TAG, "vibrate failed", t);
        }
    }

    private Notification buildRingingNotification(AlarmStore.AlarmRecord record) {
        // NO_HISTORY keeps the alarm screen out of the back stack once it is left, and CLEAR_TOP
        // reuses an already open instance.
        Intent launchAlarmActivity = new Intent(this, AlarmActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("alarmId", record.id);
        PendingIntent fullScreenPi = PendingIntent.getActivity(
            this,
            (int) ((record.id * 8 + 4) & 0x7FFFFFFF),
            launchAlarmActivity,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent snoozeIntent = new Intent(this, AlarmService.class)
            .setAction(ACTION_SNOOZE)
            .putExtra("alarmId", record.id);
        PendingIntent snoozePi = PendingIntent.getService(
            this,
            (int) ((record.id * 8 + 5) & 0x7FFFFFFF),
            snoozeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent stopIntent = new Intent(this, AlarmService.class)
            .setAction(ACTION_STOP)
            .putExtra("alarmId", record.id);
        PendingIntent stopPi = PendingIntent.getService(
            this,
            (int) ((record.id * 8 + 6) & 0x7FFFFFFF),
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // An empty or null label falls back to the fixed title, and an empty or null time to
        // "Alarm".
        String title = record.label != null && !record.label.isEmpty()
            ? record.label
            : "Budilica";
        String body = record.time != null && !record.time.isEmpty() ? record.time : "Alarm";

        // Resolve the status icon by name: the dedicated status icon first,
        // then the generic stat icon, then the launcher mipmap, then a
        // system alarm icon as final fallback.
        int smallIcon = getResources().getIdentifier("ic_garravan_status", "drawable", getPackageName());
        if (smallIcon == 0) {
            smallIcon = getResources().getIdentifier("ic_stat_garravan", "drawable", getPackageName());
        }
        if (smallIcon == 0) {
            smallIcon = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        }
        if (smallIcon == 0) {
            smallIcon = android.R.drawable.ic_lock_idle_alarm;
        }
        // PRIORITY_MAX and CATEGORY_ALARM with the full-screen intent let the alarm screen open
        // over the lock screen, and the same intent opens it on a tap. Ongoing with no auto-cancel
        // keeps the notification until stopForeground removes it.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setFullScreenIntent(fullScreenPi, true)
            .setContentIntent(fullScreenPi)
            .addAction(android.R.drawable.ic_popup_reminder, "Snooze", snoozePi)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", stopPi)
            .build();
    }

    private void ensureChannel() {
        // Channels exist only from O; below that, the notification's own priority applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
        // An existing channel is left alone, so changes to the settings below do not reach users
        // who already have it.
        if (existing != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "Budilica — zvonjava",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Aktivni GarraVan alarmi (audio + vibracija + full-screen).");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setBypassDnd(true);
        // The channel makes no sound or vibration of its own, because playSound and startVibration
        // produce them and they would otherwise double.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }
}
