/*
 * Keeps every alarm as one JSON array string in private SharedPreferences and rebuilds a map keyed
 * by id on each read. Every read parses the whole string. upsert and remove read that map, change
 * one entry and write the whole array back with a synchronous commit. AlarmRecord holds one
 * alarm's fields and converts itself to and from a JSONObject, dropping any entry without a
 * positive id.
 */
package com.garravan.app.alarms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed SharedPreferences store for the alarm registry.
 *
 * Layout (single JSONArray under key KEY_ALARMS_JSON):
 *   [
 *     { "id": 12345, "kind": "clock", "label": "Jutro", "time": "07:00",
 *       "daysMask": 31, "fireAtMillis": 0,
 *       "snoozeMinutes": 9, "vibrate": true, "soundKey": "classic" },
 *     { "id": 67890, "kind": "timer", "label": "Kuhanje jaja",
 *       "time": "", "daysMask": 0,
 *       "fireAtMillis": 1714232400000, "snoozeMinutes": 9,
 *       "vibrate": true, "soundKey": "classic" }
 *   ]
 *
 * `daysMask` is a 7-bit field with bit0 = Mon … bit6 = Sun. A value of 0
 * means a one-shot alarm (no repeat). `fireAtMillis` is the absolute
 * epoch-ms of the next scheduled fire, pushed down via GarravanAlarms.schedule.
 */
public final class AlarmStore {

    public static final String KIND_CLOCK = "clock";
    public static final String KIND_TIMER = "timer";

    private static final String PREFS = "garravan_alarms_v1";
    private static final String KEY_ALARMS_JSON = "alarms_json";

    private final SharedPreferences prefs;

    public AlarmStore(Context ctx) {
        // The application context keeps the store from holding a reference to a short-lived
        // component.
        this.prefs = ctx.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Map<Long, AlarmRecord> all() {
        Map<Long, AlarmRecord> out = new HashMap<>();
        // A missing key reads as an empty array. An invalid array string makes the constructor
        // throw and yields an empty map. Non-object entries and entries without a positive id are
        // skipped, and a repeated id keeps the later entry.
        String raw = prefs.getString(KEY_ALARMS_JSON, "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                AlarmRecord r = AlarmRecord.fromJson(o);
                if (r != null) out.put(r.id, r);
            }
        } catch (JSONException ignored) {}
        return out;
    }

    public AlarmRecord get(long id) {
        return all().get(id);
    }

    public void upsert(AlarmRecord record) {
        Map<Long, AlarmRecord> map = all();
        // put replaces any record with the same id, so upsert both adds and edits.
        map.put(record.id, record);
        persist(map);
    }

    public void remove(long id) {
        Map<Long, AlarmRecord> map = all();
        map.remove(id);
        persist(map);
    }

    public void clear() {
        // commit writes synchronously, so the removal is stored when clear returns.
        prefs.edit().remove(KEY_ALARMS_JSON).commit();
    }

    private void persist(Map<Long, AlarmRecord> map) {
        JSONArray arr = new JSONArray();
        for (AlarmRecord r : map.values()) arr.put(r.toJson());
        // Array order follows HashMap iteration, not insertion order, and commit is synchronous
        // like clear.
        prefs.edit().putString(KEY_ALARMS_JSON, arr.toString()).commit();
    }

    public static final class AlarmRecord {
        public long id;
        public String kind = KIND_CLOCK;
        public String label = "";
        public String time = "07:00";
        public int daysMask = 0;
        public String fireDate = null;     // optional date string
        public long fireAtMillis = 0L;
        public int snoozeMinutes = 9;
        public boolean vibrate = true;
        public String soundKey = "classic";
        public String customSoundUrl = null;
        public int volumeRampSeconds = 0;

        /**
         * Walks bits 0 to 6 of daysMask; 31 (binary 11111) gives mon to fri, and higher bits are
         * ignored.
         */
        public List<String> daysList() {
            List<String> out = new ArrayList<>();
            String[] names = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
            for (int i = 0; i < 7; i++) {
                if ((daysMask & (1 << i)) != 0) out.add(names[i]);
            }
            return out;
        }

        public boolean isOneShot() {
            // Timers are one-shot whatever their mask; clock alarms are one-shot only when no
            // weekday bit is set.
            return KIND_TIMER.equals(kind) || daysMask == 0;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("kind", kind);
                // Null label and time are written as "" and a null soundKey as "classic", while
                // fireDate is left out entirely when null.
                o.put("label", label == null ? "" : label);
                o.put("time", time == null ? "" : time);
                o.put("daysMask", daysMask);
                if (fireDate != null) o.put("fireDate", fireDate);
                o.put("fireAtMillis", fireAtMillis);
                o.put("snoozeMinutes", snoozeMinutes);
                o.put("vibrate", vibrate);
                o.put("soundKey", soundKey == null ? "classic" : soundKey);
            } catch (JSONException ignored) {}
            return o;
        }

        public static AlarmRecord fromJson(JSONObject o) {
            if (o == null) return null;
            AlarmRecord r = new AlarmRecord();
            r.id              = o.optLong("id", 0);
            // A missing or non-positive id rejects the whole entry, so all() only holds records
            // with positive ids.
            if (r.id <= 0) return null;
            r.kind            = o.optString("kind", KIND_CLOCK);
            r.label           = o.optString("label", "");
            r.time            = o.optString("time", "07:00");
            r.daysMask        = o.optInt("daysMask", 0);
            // fireDate stays null when the key is absent or JSON null, which matches toJson
            // omitting it when null.
            r.fireDate        = o.has("fireDate") && !o.isNull("fireDate") ? o.optString("fireDate", null) : null;
            r.fireAtMillis    = o.optLong("fireAtMillis", 0);
            r.snoozeMinutes   = o.optInt("snoozeMinutes", 9);
            r.vibrate         = o.optBoolean("vibrate", true);
            r.soundKey        = o.optString("soundKey", "classic");
            return r;
        }
    }
}
