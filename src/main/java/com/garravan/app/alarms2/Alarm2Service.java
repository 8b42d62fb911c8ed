/*
 * Foreground service that rings one alarm at a time. A start intent loads the alarm's record from
 * Alarm2Store, takes a timed wake lock, posts an ongoing full-screen notification with Dismiss and
 * Snooze buttons, plays looping alarm-stream audio with an optional volume ramp and vibration,
 * opens Alarm3Activity, and schedules a 15-minute auto-stop. The buttons send stop and snooze
 * intents back to this service, and each of these paths posts a sync event, emits a plugin event
 * and then calls stopRinging. stopRinging releases every resource, records the stop in static
 * fields and on the record, and broadcasts ACTION_RINGING_STOPPED inside the package. Per-alarm
 * snooze counts persist in shared preferences.
 */
package com.garravan.app.alarms2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class Alarm2Service extends Service {
    /**
     * Actions this service handles in onStartCommand; any other or missing action is treated as
     * ACTION_START.
     */
    public static final String ACTION_RINGING_STOPPED = "com.garravan.app.alarms2.RINGING_STOPPED";
    public static final String ACTION_START = "com.garravan.app.alarms2.SERVICE_START";
    public static final String ACTION_STOP = "com.garravan.app.alarms2.SERVICE_STOP";
    public static final String ACTION_SNOOZE = "com.garravan.app.alarms2.SERVICE_SNOOZE";
    public static final String EXTRA_ALARM_ID = "alarmId";
    public static final String EXTRA_V2_LAUNCH_ALARM_ID = "v2_alarm_id";

    private static final String TAG = "DechaosAlarmsV2";
    private static final String CHANNEL_ID = "garravan_alarms_v2_ringing";
    private static final int NOTIFICATION_ID = 7521;

    private static final String PREFS_SNOOZE = "garravan_alarms_v2_snooze";
    private static final String KEY_SNOOZE_COUNT_PREFIX = "count_";

    /** v2-only alarm ringing flag. */
    private static volatile long sRingingId = 0L;
    /**
     * Written only by stopRinging, and only when a ring was actually active, so they always
     * describe the most recent real stop. Snooze and auto-stop count as stops here too.
     */
    private static volatile long sLastStoppedId = 0L;
    private static volatile long sLastStoppedAtMillis = 0L;

    /**
     * Reads the volatile flag, which stopRinging clears and startRinging sets, so it can be called
     * from any thread without holding a reference to the service.
     */
    public static boolean isRinging() { return sRingingId > 0L; }

    public static long ringingId() { return sRingingId; }

    /**
     * True only if the most recent recorded stop was this alarm at or after sinceMillis. For
     * example, with alarm 4 stopped at 1000, stoppedSince(4, 900) is true and stoppedSince(4,
     * 1100) is false; ids of 0 or below are always false.
     */
    public static boolean stoppedSince(long alarmId, long sinceMillis) {
        return alarmId > 0L && sLastStoppedId == alarmId && sLastStoppedAtMillis >= sinceMillis;
    }

    /**
     * Owned by the current ring: created in playSound, and stopped and released in stopRinging.
     */
    private MediaPlayer player;
    private PowerManager.WakeLock wakeLock;
    /** Auto-stop a v2 alarm that nobody stopped or snoozed after 15 minutes. */
    private static final long AUTO_STOP_MS = 15 * 60 * 1000L;
    /**
     * Missed-notification ids are this base plus the alarm id, so for example alarm 5 posts as
     * 7705. For positive ids the result stays above NOTIFICATION_ID, so it never replaces the
     * ringing notification.
     */
    private static final int MISSED_NOTIFICATION_BASE = 7700;
    /**
     * Runs on the main looper, the same thread as onStartCommand, so the auto-stop never races
     * with the stop and snooze handlers.
     */
    private final Handler autoStopHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoStopRunnable = this::autoStopMissed;

    /**
     * Fires AUTO_STOP_MS after startRinging unless stopRinging removes it first. The notification
     * is shown after stopRinging, because stopRinging's stopForeground(true) would otherwise
     * remove the foreground notification at the same moment.
     */
    private void autoStopMissed() {
        long ringing = currentAlarmId;
        if (ringing <= 0L) return;
        Alarm2Store store = new Alarm2Store(this);
        Alarm2Store.AlarmRecord rec = store.get(ringing);
        Log.i(TAG, "auto-stop (missed) v2 alarm id=" + ringing);
        Alarm2Sync.postEvent(this, rec, "missed", 0L);
        emitDismissed(ringing);
        resetSnoozeCount(ringing);
        stopRinging();
        showMissedNotification(ringing, rec);
        stopSelf();
    }

    /** Tells the user an alarm rang out unanswered. */
    private void showMissedNotification(long id, Alarm2Store.AlarmRecord rec) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            ensureChannel();
            // The request code is the id times 8 plus an offset, masked to a non-negative int, so
            // each alarm gets its own PendingIntent that opens the app at the alarm page.
            PendingIntent open = PendingIntent.getActivity(
                this,
                (int) ((1207959555L + id * 8L) & 0x7fffffffL),
                new Intent(this, com.garravan.app.MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("open_path", "/budilica3"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String label = rec != null && rec.label != null && !rec.label.isEmpty()
                ? rec.label : Alarm2Text.tri("Budilica", "Alarm", "Wecker");
            // The text below hard-codes "15 min"; if AUTO_STOP_MS changes, it has to change with
            // it.
            String t = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new java.util.Date());
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(statusIcon())
                .setContentTitle(Alarm2Text.tri("Propušten alarm", "Missed alarm", "Verpasster Alarm") + ": " + label)
                .setContentText(Alarm2Text.tri("Zvonio 15 min bez odgovora, utišan u ", "Rang 15 min unanswered, silenced at ", "15 Min. unbeantwortet, still ab ") + t)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(open);
            // Each alarm gets its own notification id, so missed notifications for different
            // alarms stack instead of replacing each other.
            nm.notify((int) ((MISSED_NOTIFICATION_BASE + id) & 0x7fffffffL), b.build());
        } catch (Throwable t) {
            // Failures are only logged, so the auto-stop still finishes its stopSelf.
            Log.w(TAG, "missed notification failed", t);
        }
    }

    /**
     * Ids of 0 or below are dropped, which lets callers pass a fallback id that may still be
     * unset.
     */
    private void emitDismissed(long alarmId) {
        if (alarmId <= 0L) return;
        JSObject data = new JSObject();
        data.put("alarmId", alarmId);
        GarravanAlarmsV2Plugin.emit("v2AlarmDismissed", data);
    }

    /**
     * The id passed to the last successful startRinging. It is never cleared here, and stop and
     * snooze intents that lack the extra fall back to it.
     */
    private long currentAlarmId = 0L;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startIdentifier) {
        // A null intent, or one without an action, is treated as a start. Its alarm id is then 0,
        // so startRinging just calls stopSelf.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (action == null) action = ACTION_START;
        long alarmId = intent != null ? intent.getLongExtra(EXTRA_ALARM_ID, 0L) : 0L;

        switch (action) {
            case ACTION_STOP -> {
                // The alarm was STOPPED (not snoozed) — count it as a dismissal.
                long stopId = alarmId > 0L ? alarmId : currentAlarmId;
                // The dismissed sync event needs a positive id, because it looks up the record for
                // that id.
                if (stopId > 0L) {
                    Alarm2Sync.postEvent(this, new Alarm2Store(this).get(stopId), "dismissed", 0L);
                }
                emitDismissed(stopId);
                resetSnoozeCount(stopId);
                stopRinging();
                stopSelf();
                return START_NOT_STICKY;
            }
            case ACTION_SNOOZE -> {
                // Uses the same fallback as stop, so a snooze intent without an id acts on the
                // alarm that is currently ringing.
                long sid = alarmId > 0 ? alarmId : currentAlarmId;
                int minutes = handleSnooze(sid);
                // A return of 0 means handleSnooze refused: the limit was reached, and it already
                // emitted a dismissal. In that case no snoozed event is sent.
                if (sid > 0L && minutes > 0) {
                    JSObject data = new JSObject();
                    data.put("alarmId", sid);
                    data.put("snoozeMinutes", minutes);
                    GarravanAlarmsV2Plugin.emit("v2AlarmSnoozed", data);
                }
                // Ringing stops whether the snooze was applied or refused.
                stopRinging();
                stopSelf();
                return START_NOT_STICKY;
            }
            default -> {
                // START_NOT_STICKY on every path means the system does not recreate the service
                // after killing it, so a ring that is cut off is not restarted from here.
                startRinging(alarmId);
                JSObject data = new JSObject();
                data.put("alarmId", alarmId);
                GarravanAlarmsV2Plugin.emit("v2AlarmFired", data);
                return START_NOT_STICKY;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases everything if the service is destroyed while ringing; stopRinging does nothing
        // harmful when nothing is active.
        super.onDestroy();
        stopRinging();
    }

    /* ---------------------------------------------------------------- *
     * Ringing lifecycle
     * ---------------------------------------------------------------- */

    private void broadcastStopped(long id) {
        try {
            // The package restriction keeps this broadcast inside the app.
            Intent broadcast = new Intent(ACTION_RINGING_STOPPED)
                .setPackage(getPackageName())
                .putExtra(EXTRA_ALARM_ID, id);
            // Any failure is swallowed, so a failed broadcast never stops the cleanup in
            // stopRinging.
            sendBroadcast(broadcast);
        } catch (Throwable ignored) {}
    }

    private void startRinging(long alarmId) {
        // An invalid id or an unknown record ends the service before startForeground, so no
        // notification or sound is started.
        if (alarmId <= 0) {
            stopSelf();
            return;
        }
        Alarm2Store store = new Alarm2Store(this);
        Alarm2Store.AlarmRecord r = store.get(alarmId);
        if (r == null) {
            Log.w(TAG, "startRinging unknown id=" + alarmId);
            stopSelf();
            return;
        }
        currentAlarmId = alarmId;
        // A ring still going (another alarm, or this one started again) releases its player, ramp,
        // vibration and wake lock first; with the flag cleared, stopRinging records no stop for it.
        sRingingId = 0L;
        stopRinging();
        // The flag is set only after the cleanup, so the previous ring's stopRinging call never
        // sees the new id.
        sRingingId = alarmId;

        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "GarraVan:V2AlarmRinging"
                );
                // Because the lock is not reference-counted, one release in stopRinging frees it
                // no matter how it was acquired.
                wakeLock.setReferenceCounted(false);
                // The 16-minute timeout outlasts the 15-minute auto-stop by one minute, so the
                // lock is still held when autoStopMissed releases it, and it frees itself if that
                // release never happens.
                wakeLock.acquire(16 * 60 * 1000L);
            }
        } catch (Throwable err) {
            Log.w(TAG, "wakelock acquire failed", err);
        }

        ensureChannel();
        Notification notif = buildRingingNotification(r);
        // The notification goes up before the sound starts, so the service is in the foreground
        // while audio and vibration run.
        startForeground(NOTIFICATION_ID, notif);

        playSound(r);
        if (r.vibrate) startVibration();
        // Removing before posting restarts the 15-minute window when a new ring starts.
        autoStopHandler.removeCallbacks(autoStopRunnable);
        autoStopHandler.postDelayed(autoStopRunnable, AUTO_STOP_MS);

        // Launch the alarm screen directly as well; the full-screen notification
        // stays as a second trigger.
        tryBringWebUiToFront(alarmId);
    }

    /**
     * Launch the alarm face ({@link Alarm3Activity}) directly. Best-effort only -- on
     * failure the full-screen notification is the sole launch path.
     */
    private void tryBringWebUiToFront(long alarmId) {
        // Does nothing for ids of 0 or below; any failure to start the activity is only logged.
        if (alarmId <= 0L) return;
        try {
            Intent alarmScreen = new Intent(this, Alarm3Activity.class);
            alarmScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            alarmScreen.putExtra(EXTRA_ALARM_ID, alarmId);
            startActivity(alarmScreen);
        } catch (Throwable t) {
            Log.w(TAG, "tryBringWebUiToFront failed", t);
        }
    }

    /**
     * Full-screen-intent PendingIntent that opens the alarm face
     * ({@link Alarm3Activity}) directly.
     */
    private PendingIntent fullScreenLaunchPi(long alarmId) {
        // CLEAR_TOP and SINGLE_TOP reuse an Alarm3Activity that is already on top.
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent that already exists. For
        // alarm 3 the code here is 1073741828 + 24 = 1073741852, and the snooze and stop codes are
        // 1073741853 and 1073741854.
        Intent full = new Intent(this, Alarm3Activity.class);
        full.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        full.putExtra(EXTRA_ALARM_ID, alarmId);
        // Per-alarm request code, same scheme as the snooze/stop intents below.
        return PendingIntent.getActivity(
            this,
            (int) ((1073741828L + alarmId * 8L) & 0x7fffffffL),
            full,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Called from every path that ends a ring and from onDestroy, so it must work when called
     * twice or when nothing is ringing.
     */
    private void stopRinging() {
        // The flag is read and cleared first, so a second call finds 0 and records no second stop
        // and sends no second broadcast.
        long ringingId = sRingingId;
        sRingingId = 0L;
        try { autoStopHandler.removeCallbacks(autoStopRunnable); } catch (Throwable ignored) {}
        if (ringingId > 0L) {
            sLastStoppedId = ringingId;
            sLastStoppedAtMillis = System.currentTimeMillis();
            try {
                Alarm2Store store = new Alarm2Store(this);
                Alarm2Store.AlarmRecord rec = store.get(ringingId);
                if (rec != null) {
                    // The record's lastDismissedAtMillis is written on snooze and auto-stop as
                    // well, because both of them end here.
                    rec.lastDismissedAtMillis = sLastStoppedAtMillis;
                    store.upsert(rec);
                }
            } catch (Throwable ignored) {}
            broadcastStopped(ringingId);
        }
        // Each release sits in its own try block, so one failure never leaves the player,
        // vibration, wake lock or notification behind.
        try {
            if (rampRunnable != null) {
                rampHandler.removeCallbacks(rampRunnable);
                rampRunnable = null;
            }
        } catch (Throwable ignored) {}
        try {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.release();
            }
            player = null;
        } catch (Throwable ignored) {}
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Throwable ignored) {}
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        } catch (Throwable ignored) {}
        // true also removes the ongoing ringing notification.
        try { stopForeground(true); } catch (Throwable ignored) {}
    }

    /* ---------------------------------------------------------------- *
     * Snooze logic
     * ---------------------------------------------------------------- */

    /** Snooze; returns the minutes actually applied (0 = limit reached, dismissed instead). */
    private int handleSnooze(long alarmId) {
        // 0 means no snooze was applied. For a missing record it also means no dismissal was
        // emitted.
        if (alarmId <= 0) return 0;
        Alarm2Store store = new Alarm2Store(this);
        Alarm2Store.AlarmRecord r = store.get(alarmId);
        if (r == null) return 0;

        int count = getSnoozeCount(alarmId);
        // The count is checked before it is raised. With a limit of 3, counts 0, 1 and 2 snooze,
        // and the fourth press, at count 3, dismisses. A limit of 0 never blocks.
        if (r.snoozeLimit > 0 && count >= r.snoozeLimit) {
            Alarm2Sync.postEvent(this, r, "dismissed", 0L);
            emitDismissed(alarmId);
            resetSnoozeCount(alarmId);
            return 0;
        }

        // The count is raised before scheduling, so a failure later on still counts the press.
        bumpSnoozeCount(alarmId);
        // A snooze length of 0 or less becomes 1 minute; for example, 0 gives a fireAt of now plus
        // 60 000 ms.
        int minutes = Math.max(1, r.snoozeMinutes);
        long fireAt = System.currentTimeMillis() + minutes * 60_000L;
        r.snoozedUntilMillis = fireAt;
        r.snoozeSetAtMillis = System.currentTimeMillis();
        Alarm2Scheduler scheduler = new Alarm2Scheduler(this);
        // Whatever arm returns is saved on the record together with the snooze times in a single
        // upsert.
        r.armed = scheduler.arm(r);
        store.upsert(r);
        Alarm2Sync.postEvent(this, r, "snoozed", fireAt);
        // count still holds the value from before the bump, hence the +1.
        Log.i(TAG, "snoozed v2 alarm id=" + alarmId + " for " + minutes + " min (count=" + (count + 1) + ")");
        return minutes;
    }

    /* ---------------------------------------------------------------- *
     * Per-alarm ringing: sound + vibration with optional volume ramp
     * ---------------------------------------------------------------- */
    private final Handler rampHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so stopRinging can cancel a vibration pattern that repeats forever.
     */
    private Vibrator vibrator;
    /**
     * Held so stopRinging can cancel a ramp that is still running; it is set back to null on
     * cancel.
     */
    private Runnable rampRunnable = null;

    /**
     * The tone is picked in order: a cached custom download, then the raw resource named by
     * soundKey, then "classic". If none of these exist, the method returns with no player, and the
     * notification and vibration go on silently.
     */
    private void playSound(Alarm2Store.AlarmRecord r) {
        File tone = null;
        try {
            // A null soundKey is treated as "classic".
            String sound = r.soundKey != null ? r.soundKey : "classic";
            android.net.Uri chosen = null;
            if ("custom".equalsIgnoreCase(sound)
                && r.customSoundUrl != null
                && !r.customSoundUrl.isEmpty()) {
                // The download may not run on the main thread, so it gets its own. The ring waits
                // for it at most 10 s, then plays a bundled tone while it goes on for the next ring.
                File[] cached = new File[1];
                Thread download = new Thread(() -> cached[0] = ensureCustomSoundCached(r.customSoundUrl));
                download.start();
                download.join(10_000L);
                // If the join timed out, cached[0] is usually still null and the bundled tone
                // plays. The download thread keeps running and may finish the file, which a later
                // ring then finds in the cache.
                if (cached[0] != null && cached[0].exists()) {
                    chosen = android.net.Uri.fromFile(cached[0]);
                    tone = cached[0];
                }
            }
            if (chosen == null) {
                // soundKey is used as a raw resource name; 0 means no resource has that name.
                int resId = getResources().getIdentifier(sound, "raw", getPackageName());
                if (resId == 0) resId = getResources().getIdentifier("classic", "raw", getPackageName());
                if (resId == 0) {
                    Log.e(TAG, "no v2 alarm sound resource available");
                    return;
                }
                chosen = android.net.Uri.parse("android.resource://" + getPackageName() + "/" + resId);
            }

            // USAGE_ALARM routes playback to the alarm stream, which is the stream checked and
            // raised below.
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            // The tone loops until stopRinging stops it. prepare() is synchronous, so the player
            // is ready before start().
            player.setLooping(true);
            player.setDataSource(this, chosen);
            player.prepare();

            try {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    int streamVol = am.getStreamVolume(AudioManager.STREAM_ALARM);
                    // Raises only a muted alarm stream, never one that is merely quiet. With a
                    // maximum of 7, the target is round(4.9) = 5; Math.max keeps it at least 1.
                    if (streamVol == 0) {
                        int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                        int target = Math.max(1, Math.round(max * 0.70f));
                        am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0);
                    }
                }
            } catch (Throwable ignored) {}

            // The ramp length is clamped to 0–60 s; 0 or less means full volume at once.
            int rampSec = Math.max(0, Math.min(60, r.volumeRampSeconds));
            if (rampSec > 0) {
                applyPlayerVolume(0.10f);
                // There are at least 8 steps, and each step lasts at least 60 ms. For 30 s that is
                // 30 steps of 1000 ms. For 4 s it is 8 steps of 500 ms. For 1 s it is 8 steps of
                // 125 ms.
                final int totalSteps = Math.max(8, rampSec);
                final long stepMs = Math.max(60L, (rampSec * 1000L) / totalSteps);
                rampRunnable = new Runnable() {
                    int step = 0;
                    @Override public void run() {
                        step++;
                        float progress = (float) step / totalSteps;
                        if (progress > 1f) progress = 1f;
                        // The cubic curve stays quiet early and climbs late. For example, halfway
                        // through, 0.10 + 0.90 × 0.125 = 0.2125, and the last step reaches 1.0.
                        float vol = 0.10f + (0.90f * progress * progress * progress);
                        applyPlayerVolume(vol);
                        if (step < totalSteps) {
                            rampHandler.postDelayed(this, stepMs);
                        }
                    }
                };
                // The starting volume is set before player.start(), so the first sound plays at
                // 0.10.
                rampHandler.postDelayed(rampRunnable, stepMs);
            } else {
                applyPlayerVolume(1.0f);
            }

            player.start();
        } catch (Throwable t) {
            Log.e(TAG, "playSound failed", t);
            // A cached custom tone the player can't read is dropped, and a bundled tone rings.
            if (tone != null && tone.delete()) {
                if (player != null) player.release();
                r.soundKey = "classic";
                playSound(r);
            }
        }
    }

    /**
     * Failures are ignored; the player may already have been released by stopRinging.
     */
    private void applyPlayerVolume(float level) {
        try {
            if (player != null) player.setVolume(level, level);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the cached file, or null on any failure. A file that exists and is not empty is
     * reused without any network access.
     */
    private File ensureCustomSoundCached(String url) {
        try {
            File dir = new File(getCacheDir(), "alarm-tones-v2");
            if (!dir.exists() && !dir.mkdirs()) return null;
            // The file name comes from the URL, so the same URL always maps to the same cache
            // file.
            String key = sha1(url);
            File out = new File(dir, key + ".bin");
            if (out.exists() && out.length() > 0) return out;

            URL source = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) source.openConnection();
            // A connect timeout of 8 s and a read timeout of 15 s; these can run past playSound's
            // 10 s wait, and the thread then simply keeps going.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);

            int code = connection.getResponseCode();
            // Any non-2xx status returns null and writes no file.
            if (code < 200 || code >= 300) {
                connection.disconnect();
                return null;
            }

            try (InputStream in = connection.getInputStream();
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) > 0) {
                    os.write(buf, 0, read);
                }
            } catch (Throwable t) {
                // A partial file is deleted so the exists-and-non-empty check never treats it as
                // cached. The rethrow reaches the outer catch, which returns null.
                connection.disconnect();
                out.delete();
                throw t;
            }
            connection.disconnect();
            return out.exists() && out.length() > 0 ? out : null;
        } catch (Throwable t) {
            Log.w(TAG, "ensureCustomSoundCached failed", t);
            return null;
        }
    }

    /**
     * Returns 40 hex characters: 20 digest bytes, two characters each.
     */
    private static String sha1(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(40);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Throwable t) {
            // If SHA-1 or UTF-8 is unavailable, a hex string from hashCode() is used, so a cache
            // key still comes out.
            return Integer.toHexString(input.hashCode());
        }
    }

    /**
     * API 31+ gets the default vibrator from VibratorManager; older versions use the legacy
     * service.
     */
    private void startVibration() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) vibrator = vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator == null) return;

            // The pattern starts at once: 600 ms on, 400 ms off, 600 ms on, 400 ms off. Repeat
            // index 0 loops it from the start until cancel().
            long[] pattern = new long[] { 0, 600, 400, 600, 400 };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Throwable t) {
            Log.w(TAG, "vibrate failed", t);
        }
    }

    /* ---------------------------------------------------------------- *
     * Notification
     * ---------------------------------------------------------------- */

    private Notification buildRingingNotification(Alarm2Store.AlarmRecord r) {
        // Per-alarm request codes keep concurrent alarms from sharing PendingIntents.
        PendingIntent openPi = fullScreenLaunchPi(r.id);
        // Same request-code scheme as fullScreenLaunchPi, with an offset one higher, so snooze and
        // stop never share a PendingIntent with the launch intent for the same id.
        PendingIntent snoozePi = PendingIntent.getService(
            this,
            (int) ((1073741829L + r.id * 8L) & 0x7fffffffL),
            new Intent(this, Alarm2Service.class)
                .setAction(ACTION_SNOOZE)
                .putExtra(EXTRA_ALARM_ID, r.id),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent stopPi = PendingIntent.getService(
            this,
            (int) ((1073741830L + r.id * 8L) & 0x7fffffffL),
            new Intent(this, Alarm2Service.class)
                .setAction(ACTION_STOP)
                .putExtra(EXTRA_ALARM_ID, r.id),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // An empty or null label or time falls back to the generic word "alarm" in the current
        // language.
        String label = r.label != null && !r.label.isEmpty()
            ? r.label
            : Alarm2Text.tri("Budilica", "Alarm", "Wecker");
        String subText = r.time != null && !r.time.isEmpty() ? r.time : Alarm2Text.tri("Budilica", "Alarm", "Wecker");

        // setOnlyAlertOnce and a silent channel leave all sound and vibration to the service
        // itself.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(statusIcon())
            .setContentTitle(label)
            .setContentText(subText)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setFullScreenIntent(openPi, true)
            .setContentIntent(openPi)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                       Alarm2Text.tri("Ugasi", "Dismiss", "Aus"), stopPi);
        // Snooze limit 0 = unlimited.
        int cnt = getSnoozeCount(r.id);
        // Hides Snooze once the count reaches the limit, matching the point where handleSnooze
        // would dismiss instead.
        if (r.snoozeLimit == 0 || cnt < r.snoozeLimit) {
            b.addAction(android.R.drawable.ic_popup_reminder,
                        Alarm2Text.tri("Odgodi", "Snooze", "Schlummern"), snoozePi);
        }
        return b.build();
    }

    /**
     * Runs before every notification is posted; below API 26 there are no channels.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            Alarm2Text.tri("Budilica - zvonjava", "Alarm - ringing", "Wecker - Klingeln"),
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription(Alarm2Text.tri("GarraVan Budilica: aktivni alarmi (zvuk, vibracija, preko cijelog ekrana).",
            "GarraVan alarm: ringing alarms (sound, vibration, full screen).",
            "GarraVan Wecker: klingelnde Alarme (Ton, Vibration, Vollbild)."));
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setBypassDnd(true);
        // The channel plays no sound and does not vibrate, because playSound and startVibration
        // handle both.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /** Status-bar icon, falling back to the launcher icon and then a system alarm icon. */
    private int statusIcon() {
        // Looked up by name, so a missing drawable returns 0 and the next fallback is tried.
        int res = getResources().getIdentifier("ic_garravan_status", "drawable", getPackageName());
        if (res == 0) res = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        return res != 0 ? res : android.R.drawable.ic_lock_idle_alarm;
    }

    /* ---------------------------------------------------------------- *
     * Prefs helpers
     * ---------------------------------------------------------------- */

    private int getSnoozeCount(long alarmId) {
        // Counts live in their own preferences file, one key per alarm, such as "count_12"; a
        // missing key reads as 0.
        SharedPreferences p = Alarm2Store.prefs(this, PREFS_SNOOZE);
        return p.getInt(KEY_SNOOZE_COUNT_PREFIX + alarmId, 0);
    }

    private void bumpSnoozeCount(long alarmId) {
        int v = getSnoozeCount(alarmId);
        // apply() updates the in-memory value right away, so a getSnoozeCount that follows sees
        // the new count.
        Alarm2Store.prefs(this, PREFS_SNOOZE).edit().putInt(KEY_SNOOZE_COUNT_PREFIX + alarmId, v + 1).apply();
    }

    private void resetSnoozeCount(long alarmId) {
        if (alarmId <= 0) return;
        // Removing the key returns the count to 0. This happens on dismiss, on reaching the snooze
        // limit and on a missed alarm.
        Alarm2Store.prefs(this, PREFS_SNOOZE).edit().remove(KEY_SNOOZE_COUNT_PREFIX + alarmId).apply();
    }
}
