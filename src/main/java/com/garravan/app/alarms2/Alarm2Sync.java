package com.garravan.app.alarms2;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync entry point: stores and arms the alarms of a sync, and fetches or reports state over HTTP.
 */
public final class Alarm2Sync {

    private static final String TAG = "DechaosAlarmsV2";

    private Alarm2Sync() {}

    public static final class Result {
        public int count = 0;
        public int failed = 0;
        public boolean armed = true;
    }

    /**
     * Synchronized so that two syncs in the process never interleave their read-modify-write of
     * the store.
     */
    public static synchronized Result apply(Context ctx, JSONArray alarms, boolean confined, String stateUrl) {
        Alarm2Store store = new Alarm2Store(ctx);
        // An empty or null URL leaves the stored one in place.
        if (stateUrl != null && !stateUrl.isEmpty()) store.setStateUrl(stateUrl);
        Alarm2Scheduler sched = new Alarm2Scheduler(ctx);

        Map<Long, Alarm2Store.AlarmRecord> existing = store.all();
        // Starts as every stored id. Each id seen in this sync is removed, leaving the ids this
        // sync omitted.
        Map<Long, Alarm2Store.AlarmRecord> kept = new HashMap<>(existing);
        long now = System.currentTimeMillis();
        Result result = new Result();

        // A null array arms nothing. In confined mode it then drops every stored alarm.
        if (alarms != null) {
            for (int i = 0; i < alarms.length(); i++) {
                JSONObject a = alarms.optJSONObject(i);
                if (a == null) continue;
                Alarm2Store.AlarmRecord r = Alarm2Store.AlarmRecord.fromJson(a);
                if (r == null) continue;
                Alarm2Store.AlarmRecord cur = existing.get(r.id);
                // The snooze is merged before arming, so the scheduler sees the merged snooze
                // time.
                if (cur != null) keepLocalSnooze(cur, r, now);
                r.armed = sched.arm(r);
                // A record that fails to arm is still stored and counted, with armed false.
                if (!r.armed) { result.failed++; result.armed = false; }
                store.upsert(r);
                kept.remove(r.id);
                result.count++;
            }
        }

        // In confined mode every stored id missing from this sync is cancelled and dropped.
        if (confined) {
            for (Long id : kept.keySet()) {
                sched.cancel(id);
                store.remove(id);
            }
        }

        // Lacking exact-alarm permission clears armed even if every arm call succeeded.
        if (!sched.canScheduleExact()) result.armed = false;
        return result;
    }

    /**
     * Carries a still-running local snooze over into the incoming record, unless the incoming
     * record was dismissed after that snooze was set.
     */
    static void keepLocalSnooze(Alarm2Store.AlarmRecord local,
                                Alarm2Store.AlarmRecord incoming,
                                long nowMillis) {
        long localUntil = local.snoozedUntilMillis;
        // An expired or absent local snooze leaves the incoming record unchanged.
        if (localUntil <= nowMillis) return;
        // An unknown set time is estimated as the end minus the snooze length. For example,
        // 1,000,000 with 9 minutes gives 1,000,000 − 540,000 = 460,000. A snooze length of 0 or
        // less counts as 1 minute.
        long localSnoozeAt = local.snoozeSetAtMillis > 0 ? local.snoozeSetAtMillis
                : localUntil - Math.max(1, local.snoozeMinutes) * 60_000L;
        // An incoming snooze that ends no earlier is kept. Only the local set time is copied.
        if (incoming.snoozedUntilMillis >= localUntil) {
            incoming.snoozeSetAtMillis = localSnoozeAt;
            return;
        }
        // A dismissal after the local snooze was set cancels it. Otherwise the local end wins.
        if (incoming.lastDismissedAtMillis <= localSnoozeAt) {
            incoming.snoozedUntilMillis = localUntil;
            incoming.snoozeSetAtMillis = localSnoozeAt;
        }
    }

    /**
     * Background resync: GETs the native-state URL (the given one, else the stored one)
     * and applies its alarms.
     *
     * <p>Returns the [Result] on success or null on any fetch/network/parse failure.</p>
     */
    public static Result fetchAndApply(Context ctx, String expectedStateUrl) {
        String url = expectedStateUrl;
        if (url == null || url.isEmpty()) url = new Alarm2Store(ctx).stateUrl();
        if (url == null || url.isEmpty()) return null; // no stored URL; nothing to refresh

        try {
            String body = getJson(url, "native-state");
            if (body == null) return null;
            JSONObject j = new JSONObject(body);
            // When "ok" is absent or false, nothing is applied and stored alarms stay untouched.
            if (!j.optBoolean("ok", false)) return null;
            // A full snapshot: absence means deletion in confined mode.
            Result res = apply(ctx, j.optJSONArray("alarms"), true, url);
            Log.i(TAG, "native resync applied count=" + res.count + " armed=" + res.armed);
            return res;
        } catch (Throwable t) {
            Log.w(TAG, "native resync failed", t);
            return null;
        }
    }

    /**
     * GETs url as JSON and returns its body, or null (logged as "what HTTP code") when the status
     * is not 200. Also used by WidgetSync.fetch.
     */
    public static String getJson(String url, String what) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            con.setRequestProperty("Accept", "application/json");
            // Only status 200 is accepted; other 2xx codes count as failure.
            if (con.getResponseCode() != 200) {
                Log.w(TAG, what + " HTTP " + con.getResponseCode());
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null) sb.append(l);
            }
            return sb.toString();
        } finally {
            try { con.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * POSTs a ring lifecycle event to the native-event endpoint derived from the alarm's
     * ring-check URL. Best-effort, fire-and-forget.
     *
     * @param snoozedUntilMs snooze end sent with the event when greater than 0
     */
    public static void postEvent(Context ctx, Alarm2Store.AlarmRecord alarm,
                                 String event, long snoozedUntilMs) {
        if (alarm == null || alarm.ringCheckUrl == null
                || !alarm.ringCheckUrl.contains("/clk2/should-ring/")) return;
        // Every occurrence of the segment is replaced, not just the first.
        final String url = alarm.ringCheckUrl.replace("/clk2/should-ring/", "/api/clk2/native-event/");
        // Runs on its own thread, so the caller never blocks and gets no outcome.
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                JSONObject body = new JSONObject();
                body.put("event", event);
                if (snoozedUntilMs > 0) body.put("snoozed_until_ms", snoozedUntilMs);
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                try (OutputStream os = con.getOutputStream()) { os.write(data); }
                // Reading the status code completes the request. The response body is not read.
                int code = con.getResponseCode();
                Log.i(TAG, "native-event " + event + " id=" + alarm.id + " HTTP " + code);
            } catch (Throwable t) { // best-effort
                Log.w(TAG, "native-event " + event + " failed id=" + alarm.id, t);
            } finally {
                if (con != null) try { con.disconnect(); } catch (Throwable ignored) {}
            }
        }, "alarm2-event").start();
    }
}
