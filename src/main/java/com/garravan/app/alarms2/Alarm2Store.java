/*
 * Keeps alarm and timer records as one JSON array string under a single key in device-protected
 * preferences, alongside a stored state URL. Every read parses the whole array into an id-keyed
 * map, and every mutation reads that map, changes one entry and writes the full array back, with
 * no cache held between calls. prefs() opens the preferences and first runs a one-time move of the
 * credential-protected files into device-protected storage once the user is unlocked. AlarmRecord
 * converts each entry to and from JSON, filling defaults and clamping ranged fields on read.
 */
package com.garravan.app.alarms2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local store for the latest synced alarm/timer definitions.
 *
 * <p>The records are kept as a JSON array in device-protected shared preferences.</p>
 */
public final class Alarm2Store {

    /**
     * Kind strings stored in AlarmRecord.kind; fromJson does not check kind against these, so any
     * string read is kept as is.
     */
    public static final String KIND_ALARM   = "alarm";
    public static final String KIND_TIMER   = "timer";
    public static final String KIND_BEDTIME = "bedtime";

    private static final String PREFS = "garravan_alarms_v2";
    /**
     * Public so other code can open the snooze file through prefs(), which also migrates it.
     */
    public static final String PREFS_SNOOZE = PREFS + "_snooze";

    private static final String KEY_ALARMS_JSON = "alarms_json";
    private static final String KEY_STATE_URL = "state_url";
    /**
     * Double-checked guard for migrateOnce; the volatile flag lets the unlocked fast path skip the
     * lock once migration has finished.
     */
    private static final Object MIGRATE_LOCK = new Object();
    private static volatile boolean migrated = false;

    private final SharedPreferences prefs;

    public Alarm2Store(Context ctx) {
        this.prefs = prefs(ctx, PREFS);
    }

    /**
     * Moves v2 state into device-protected storage before the first read, so it can be read
     * before the user unlocks the device.
     */
    public static SharedPreferences prefs(Context ctx, String name) {
        // Falls back to the given context when getApplicationContext returns null.
        Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Context dp = appCtx.createDeviceProtectedStorageContext();
        // Migration runs before the file is opened here, so the moved data is what this instance
        // reads.
        migrateOnce(appCtx, dp);
        return dp.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void migrateOnce(Context ce, Context dp) {
        if (migrated) return;
        synchronized (MIGRATE_LOCK) {
            if (migrated) return;
            try {
                UserManager um = (UserManager) ce.getSystemService(Context.USER_SERVICE);
                // A missing UserManager is treated as unlocked; while the user is locked, nothing
                // is moved and migrated stays false, so every later call tries again.
                if (um == null || um.isUserUnlocked()) {
                    // Moves the alarm file only when the device-protected copy lacks the alarm
                    // list, so an existing device-protected list is not replaced.
                    if (!dp.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY_ALARMS_JSON)) {
                        dp.moveSharedPreferencesFrom(ce, PREFS);
                    }
                    SharedPreferences dpSnooze = dp.getSharedPreferences(PREFS_SNOOZE, Context.MODE_PRIVATE);
                    // The snooze file is moved only when the device-protected copy holds no
                    // entries at all.
                    if (dpSnooze.getAll().isEmpty()) dp.moveSharedPreferencesFrom(ce, PREFS_SNOOZE);
                    // Set only after both moves; an exception skips this line, leaving the next
                    // call to retry.
                    migrated = true;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public String stateUrl() {
        return prefs.getString(KEY_STATE_URL, null);
    }

    public void setStateUrl(String url) {
        // A null or empty URL is ignored and the previous one kept; apply() writes asynchronously.
        if (url != null && !url.isEmpty()) prefs.edit().putString(KEY_STATE_URL, url).apply();
    }

    // --------------------------------------------------------------- list

    /** Every stored record, keyed by alarm id. */
    public Map<Long, AlarmRecord> all() {
        Map<Long, AlarmRecord> out = new HashMap<>();
        // A missing key reads as an empty array and gives an empty map; malformed JSON throws in
        // the constructor and also yields an empty map. With duplicate ids, the later array entry
        // wins.
        String raw = prefs.getString(KEY_ALARMS_JSON, "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.optJSONObject(i);
                if (j == null) continue;
                AlarmRecord r = AlarmRecord.fromJson(j);
                if (r != null) out.put(r.id, r);
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * Parses the whole stored array on each call.
     */
    public AlarmRecord get(long id) {
        return all().get(id);
    }

    // ----------------------------------------------------------- mutations

    /** Insert-or-replace. The arm step is the caller's responsibility. */
    public void upsert(AlarmRecord r) {
        // Read-modify-write of the full list; the record with the same id is replaced whole, not
        // merged.
        Map<Long, AlarmRecord> all = all();
        all.put(r.id, r);
        persist(all);
    }

    public void remove(long id) {
        Map<Long, AlarmRecord> all = all();
        // Removing an absent id still rewrites the array unchanged.
        all.remove(id);
        persist(all);
    }

    public void clear() {
        // Removes only the alarm list; the stored state URL remains.
        prefs.edit().remove(KEY_ALARMS_JSON).commit();
    }

    private void persist(Map<Long, AlarmRecord> all) {
        JSONArray arr = new JSONArray();
        // Iterates a HashMap, so the stored array order is not stable between writes.
        for (AlarmRecord r : all.values()) arr.put(r.toJson());
        // commit() not apply(): the write is made synchronously.
        prefs.edit().putString(KEY_ALARMS_JSON, arr.toString()).commit();
    }

    // ====================================================================
    //  data class
    // ====================================================================

    public static final class AlarmRecord {
        public long id;
        public String kind = KIND_ALARM;
        public String label = "";
        /** "HH:MM" 24-hour. */
        public String time = "07:00";
        public int daysMask = 0;
        /** yyyy-MM-dd, or null. */
        public String fireDate = null;
        /** epoch ms of the fire moment. */
        public long fireAtMillis = 0L;
        public int snoozeMinutes = 9;
        public int snoozeLimit = 3;
        public boolean vibrate = true;
        public String soundKey = "classic";
        /** absolute URL to a custom sound, or null. */
        public String customSoundUrl = null;
        /** volume ramp duration in seconds, 0..60. */
        public int volumeRampSeconds = 20;
        /** pre-alert lead in minutes (0 = none), 0..30. */
        public int preAlertMinutes = 0;
        /** lead in minutes for a bedtime reminder, 0..1440. */
        public int bedtimeRemindBeforeMinutes = 0;
        /** dismiss challenge: 0 off, else a bitmask in 0..31. */
        public int dismissChallenge = 0;
        /** smart wake window in minutes (0 = off), 0..30. */
        public int smartWakeWindowMinutes = 0;
        /** next ring (epoch ms); 0 when unknown. */
        public long nextFireAtMillis = 0L;
        /** snooze expiry (epoch ms); 0 = none. */
        public long snoozedUntilMillis = 0L;
        /** absolute should-ring URL; also the base for native event posts. */
        public String ringCheckUrl = null;
        /** timer duration in seconds; 0 for alarms. */
        public int durationSeconds = 0;
        /** serialized challenge pool; empty when not set. */
        public String challengePool = "";
        /** epoch ms of the last dismiss. */
        public long lastDismissedAtMillis = 0L;
        /** epoch ms at which the current snooze was set. */
        public long snoozeSetAtMillis = 0L;
        /** yyyy-MM-dd; any other format is dropped on read. */
        public String skipNextDate = null;
        /** whether the scheduler armed this record on the last sync. */
        public boolean armed = true;

        public List<String> daysList() {
            List<String> out = new ArrayList<>();
            String[] keys = new String[]{"mon","tue","wed","thu","fri","sat","sun"};
            // Bit i maps to keys[i], bit 0 Monday through bit 6 Sunday; e.g. mask 31 (bits 0 to 4)
            // gives mon to fri, and bits above 6 are ignored.
            for (int i = 0; i < 7; i++) if ((daysMask & (1 << i)) != 0) out.add(keys[i]);
            return out;
        }

        public boolean isOneShot() {
            // A timer is one-shot whatever its mask; an alarm is one-shot only when no day bit is
            // set.
            return KIND_TIMER.equals(kind) || daysMask == 0;
        }

        public JSONObject toJson() {
            JSONObject j = new JSONObject();
            try {
                j.put("id", id);
                j.put("kind", kind);
                // Null label or time is written as an empty string and null soundKey as "classic",
                // so these keys are always present.
                j.put("label", label == null ? "" : label);
                j.put("time", time == null ? "" : time);
                j.put("daysMask", daysMask);
                // Optional strings are omitted when null, so fromJson reads them back as null.
                if (fireDate != null) j.put("fireDate", fireDate);
                j.put("fireAtMillis", fireAtMillis);
                j.put("snoozeMinutes", snoozeMinutes);
                j.put("snoozeLimit", snoozeLimit);
                j.put("vibrate", vibrate);
                j.put("soundKey", soundKey == null ? "classic" : soundKey);
                if (customSoundUrl != null) j.put("customSoundUrl", customSoundUrl);
                j.put("volumeRampSeconds", volumeRampSeconds);
                j.put("preAlertMinutes", preAlertMinutes);
                j.put("bedtimeRemindBeforeMinutes", bedtimeRemindBeforeMinutes);
                j.put("dismissChallenge", dismissChallenge);
                j.put("smartWakeWindowMinutes", smartWakeWindowMinutes);
                j.put("nextFireAtMillis", nextFireAtMillis);
                j.put("snoozedUntilMillis", snoozedUntilMillis);
                if (ringCheckUrl != null) j.put("ringCheckUrl", ringCheckUrl);
                j.put("durationSeconds", durationSeconds);
                // An empty or null pool is omitted; fromJson turns the missing key into an empty
                // string.
                if (challengePool != null && !challengePool.isEmpty()) j.put("challengePool", challengePool);
                j.put("lastDismissedAtMillis", lastDismissedAtMillis);
                j.put("snoozeSetAtMillis", snoozeSetAtMillis);
                if (skipNextDate != null) j.put("skipNextDate", skipNextDate);
                j.put("armed", armed);
            } catch (JSONException ignored) {
            }
            return j;
        }

        public static AlarmRecord fromJson(JSONObject j) {
            if (j == null) return null;
            AlarmRecord r = new AlarmRecord();
            r.id = j.optLong("id", 0);
            // A missing, zero or negative id rejects the record; all() and the sync code skip null
            // results.
            if (r.id <= 0) return null;
            r.kind = j.optString("kind", KIND_ALARM);
            r.label = j.optString("label", "");
            r.time = j.optString("time", "07:00");
            r.daysMask = j.optInt("daysMask", 0);
            // The has and isNull check keeps a JSON null from being read as a text value; the
            // field becomes Java null instead.
            r.fireDate = (j.has("fireDate") && !j.isNull("fireDate"))
                    ? j.optString("fireDate", null) : null;
            r.fireAtMillis = j.optLong("fireAtMillis", 0L);
            r.snoozeMinutes = j.optInt("snoozeMinutes", 9);
            r.snoozeLimit = j.optInt("snoozeLimit", 0);
            r.vibrate = j.optBoolean("vibrate", true);
            r.soundKey = j.optString("soundKey", "classic");
            r.ringCheckUrl = (j.has("ringCheckUrl") && !j.isNull("ringCheckUrl"))
                    ? j.optString("ringCheckUrl", null) : null;
            r.durationSeconds = j.optInt("durationSeconds", 0);
            r.challengePool = j.optString("challengePool", "");
            r.customSoundUrl = (j.has("customSoundUrl") && !j.isNull("customSoundUrl"))
                    ? j.optString("customSoundUrl", null) : null;
            // Out-of-range values are clamped, not rejected: 90 becomes 60 and -5 becomes 0.
            r.volumeRampSeconds = Math.max(0, Math.min(60, j.optInt("volumeRampSeconds", 20)));
            r.preAlertMinutes = Math.max(0, Math.min(30, j.optInt("preAlertMinutes", 0)));
            r.bedtimeRemindBeforeMinutes = Math.max(0, Math.min(1440, j.optInt("bedtimeRemindBeforeMinutes", 0)));
            // Clamped to 0..31, the five-bit range described on the field.
            r.dismissChallenge = Math.max(0, Math.min(31, j.optInt("dismissChallenge", 0)));
            r.smartWakeWindowMinutes = Math.max(0, Math.min(30, j.optInt("smartWakeWindowMinutes", 0)));
            r.nextFireAtMillis = j.optLong("nextFireAtMillis", 0);
            r.snoozedUntilMillis = j.optLong("snoozedUntilMillis", 0);
            r.lastDismissedAtMillis = j.optLong("lastDismissedAtMillis", 0);
            r.snoozeSetAtMillis = j.optLong("snoozeSetAtMillis", 0);
            String skipDate = (j.has("skipNextDate") && !j.isNull("skipNextDate"))
                    ? j.optString("skipNextDate", null) : null;
            // The pattern checks only the shape of four, two and two digits; it does not check
            // that month or day are valid.
            r.skipNextDate = (skipDate != null && skipDate.matches("^\\d{4}-\\d{2}-\\d{2}$")) ? skipDate : null;
            // A record without the key counts as armed.
            r.armed = j.optBoolean("armed", true);
            return r;
        }
    }
}
