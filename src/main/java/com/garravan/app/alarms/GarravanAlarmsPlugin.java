/*
 * Exposes alarm scheduling to JavaScript through Capacitor, and each method builds its own
 * AlarmStore and AlarmScheduler on the plugin context so stored records and armed alarms change
 * together. schedule turns incoming JSON into records with parseRecord, then saves and arms each
 * one; with replaceAll it cancels and removes stored alarms the request left out. The permission
 * methods report on, or open the settings pages for, exact alarms and full-screen intents, which
 * exist only from API 31 and 34. load sets the static sInstance and destroy clears it, so emit can
 * forward events from code that holds no plugin reference.
 */
package com.garravan.app.alarms;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

import org.json.JSONObject;

/**
 * Capacitor plugin for scheduling alarms.
 * Static emit() lets receivers fire JS events while a plugin instance is loaded.
 */
@CapacitorPlugin(name = "GarravanAlarms")
public class GarravanAlarmsPlugin extends Plugin {

  /**
   * Volatile so that a write in load or handleOnDestroy is visible to emit on any thread.
   */
  private static volatile GarravanAlarmsPlugin sInstance;

  @Override
  public void load() {
    super.load();
    sInstance = this;
  }

  @Override
  protected void handleOnDestroy() {
    // Clears only while this object is still the registered instance, so destroying an older
    // instance does not wipe a newer one that has already loaded.
    if (sInstance == this) sInstance = null;
    super.handleOnDestroy();
  }

  /** Safe to call from BroadcastReceiver when the plugin may not exist. */
  public static void emit(String name, JSObject data) {
    // Read once into a local, so a handleOnDestroy that nulls the field between the check and the
    // call cannot cause a NullPointerException. With no instance loaded the event is dropped.
    GarravanAlarmsPlugin p = sInstance;
    if (p == null) return;
    try {
      // The true argument asks Capacitor to keep the event until a listener consumes it. A null
      // payload is sent as an empty object.
      p.notifyListeners(name, data == null ? new JSObject() : data, true);
    } catch (Throwable ignored) {
      // Plugin/bridge already invalid.
    }
  }

  @PluginMethod
  public void schedule(PluginCall call) {
    try {
      JSArray arr = call.getArray("alarms", new JSArray());
      // Boolean.TRUE.equals turns null into false instead of failing on unboxing, and an absent
      // key takes the default true.
      boolean replaceAll = Boolean.TRUE.equals(call.getBoolean("replaceAll", true));
      AlarmStore store = new AlarmStore(getContext());
      AlarmScheduler scheduler = new AlarmScheduler(getContext());
      // Stored alarms keyed by id, used as a leftover set: the loop removes every id the request
      // contains, so what remains are alarms the caller did not send.
      Map<Long, AlarmStore.AlarmRecord> existing = store.all();

      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.optJSONObject(i);
        if (o == null) continue;
        // Entries that are not objects, or whose id is missing or not positive, are skipped
        // without failing the call.
        AlarmStore.AlarmRecord rec = parseRecord(o);
        if (rec == null) continue;
        store.upsert(rec);
        scheduler.arm(rec);
        existing.remove(rec.id);
      }

      // Example: with stored ids {1,2,3} and request ids {2,4}, the leftover set is {1,3}, so
      // alarms 1 and 3 are cancelled and removed while 2 and 4 stay armed. With replaceAll false,
      // all four remain.
      if (replaceAll) {
        for (Long staleId : existing.keySet()) {
          scheduler.cancel(staleId);
          store.remove(staleId);
        }
      }

      JSObject ret = new JSObject();
      ret.put("ok", true);
      // count is the length of the input array and includes entries skipped as invalid, so it is
      // not the number of alarms armed.
      ret.put("count", arr.length());
      call.resolve(ret);
    } catch (Throwable e) {
      call.reject("schedule_failed: " + e.getMessage(), asException(e));
    }
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    try {
      // optLong, as parseRecord reads it: PluginCall.getLong gives null for a number that fits an int.
      long id = call.getData().optLong("id", 0);
      // Zero is the optLong fallback for an absent or unparsable id, so it also covers the missing
      // case.
      if (id <= 0) {
        call.reject("missing_id");
        return;
      }
      // The armed alarm is cancelled before its stored record is removed.
      new AlarmScheduler(getContext()).cancel(id);
      new AlarmStore(getContext()).remove(id);
      JSObject ret = new JSObject();
      ret.put("ok", true);
      call.resolve(ret);
    } catch (Throwable e) {
      call.reject("cancel_failed: " + e.getMessage(), asException(e));
    }
  }

  @PluginMethod
  public void cancelAll(PluginCall call) {
    try {
      AlarmStore store = new AlarmStore(getContext());
      AlarmScheduler scheduler = new AlarmScheduler(getContext());
      // The ids to cancel come from the store, so they are read before clear empties it.
      for (Long id : store.all().keySet()) {
        scheduler.cancel(id);
      }
      store.clear();
      JSObject ret = new JSObject();
      ret.put("ok", true);
      call.resolve(ret);
    } catch (Throwable e) {
      call.reject("cancelAll_failed: " + e.getMessage(), asException(e));
    }
  }

  @PluginMethod
  public void permissionsStatus(PluginCall call) {
    try {
      JSObject ret = new JSObject();
      // Below API 34 there is no full-screen intent permission to check, so not_required is
      // reported. The same applies to exact alarms below API 31.
      String fullScreen = "not_required";
      if (Build.VERSION.SDK_INT >= 34) {
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        fullScreen = (nm != null && nm.canUseFullScreenIntent()) ? "granted" : "denied";
      }
      ret.put("fullScreenIntent", fullScreen);
      String exactAlarm = "not_required";
      if (Build.VERSION.SDK_INT >= 31) {
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        exactAlarm = (am != null && am.canScheduleExactAlarms()) ? "granted" : "denied";
      }
      ret.put("exactAlarm", exactAlarm);
      call.resolve(ret);
    } catch (Throwable e) {
      call.reject("permissionsStatus_failed: " + e.getMessage(), asException(e));
    }
  }

  @PluginMethod
  @SuppressLint("InlinedApi")
  public void requestFullScreenIntentPermission(PluginCall call) {
    try {
      if (Build.VERSION.SDK_INT < 34) {
        JSObject ret = new JSObject();
        ret.put("opened", false);
        ret.put("reason", "not_required");
        call.resolve(ret);
        return;
      }
      // Opens this app's full-screen intent settings page. FLAG_ACTIVITY_NEW_TASK lets
      // startActivity work when the plugin context is not an Activity.
      Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
          .setData(Uri.parse("package:" + getContext().getPackageName()))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      JSObject ret = new JSObject();
      ret.put("opened", true);
      call.resolve(ret);
    } catch (Throwable e) {
      // If opening the specific page fails, for example because no activity handles that action,
      // the app details page is opened instead and the result includes fallback true. The call is
      // rejected only when that also fails.
      try {
        Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:" + getContext().getPackageName()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(fallback);
        JSObject ret = new JSObject();
        ret.put("opened", true);
        ret.put("fallback", true);
        call.resolve(ret);
      } catch (Throwable e2) {
        call.reject("requestFullScreenIntentPermission_failed: " + e2.getMessage(), asException(e2));
      }
    }
  }

  @PluginMethod
  @SuppressLint("InlinedApi")
  public void requestExactAlarmPermission(PluginCall call) {
    try {
      if (Build.VERSION.SDK_INT < 31) {
        JSObject ret = new JSObject();
        ret.put("opened", false);
        ret.put("reason", "not_required");
        call.resolve(ret);
        return;
      }
      // Follows the same flow as requestFullScreenIntentPermission, but uses the exact-alarm
      // settings page and the API 31 threshold.
      Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
          .setData(Uri.parse("package:" + getContext().getPackageName()))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      JSObject ret = new JSObject();
      ret.put("opened", true);
      call.resolve(ret);
    } catch (Throwable e) {
      try {
        Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:" + getContext().getPackageName()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(fallback);
        JSObject ret = new JSObject();
        ret.put("opened", true);
        ret.put("fallback", true);
        call.resolve(ret);
      } catch (Throwable e2) {
        call.reject("requestExactAlarmPermission_failed: " + e2.getMessage(), asException(e2));
      }
    }
  }

  @PluginMethod
  public void list(PluginCall call) {
    try {
      JSObject ret = new JSObject();
      JSArray arr = new JSArray();
      // Each stored record is serialized with its own toJson, in the order of the map the store
      // returns.
      for (AlarmStore.AlarmRecord r : new AlarmStore(getContext()).all().values()) {
        arr.put(r.toJson());
      }
      ret.put("alarms", arr);
      call.resolve(ret);
    } catch (Throwable e) {
      call.reject("list_failed: " + e.getMessage(), asException(e));
    }
  }

  /**
   * PluginCall.reject takes an Exception, so an Error such as OutOfMemoryError is wrapped in a
   * RuntimeException.
   */
  private static Exception asException(Throwable t) {
    return t instanceof Exception ? (Exception) t : new RuntimeException(t);
  }

  private static AlarmStore.AlarmRecord parseRecord(JSONObject o) {
    AlarmStore.AlarmRecord r = new AlarmStore.AlarmRecord();
    r.id = o.optLong("id", 0);
    // A missing, zero or negative id returns null, and schedule skips that entry.
    if (r.id <= 0) return null;
    r.kind = o.optString("kind", "clock");
    r.label = o.optString("label", "");
    r.time = o.optString("time", "07:00");
    r.daysMask = o.optInt("daysMask", 0);
    // fireDate and customSoundUrl are set only when present and not JSON null, and an empty string
    // becomes null. Otherwise the record keeps its default value.
    if (o.has("fireDate") && !o.isNull("fireDate")) {
      String fireDate = o.optString("fireDate", null);
      r.fireDate = fireDate == null || fireDate.isEmpty() ? null : fireDate;
    }
    r.fireAtMillis = o.optLong("fireAtMillis", 0);
    r.snoozeMinutes = o.optInt("snoozeMinutes", 9);
    r.vibrate = o.optBoolean("vibrate", true);
    r.soundKey = o.optString("soundKey", "classic");
    if (o.has("customSoundUrl") && !o.isNull("customSoundUrl")) {
      String customSoundUrl = o.optString("customSoundUrl", null);
      r.customSoundUrl = customSoundUrl == null || customSoundUrl.isEmpty() ? null : customSoundUrl;
    }
    // Clamped to 0..60 seconds: 90 becomes 60 and -5 becomes 0.
    r.volumeRampSeconds = Math.max(0, Math.min(60, o.optInt("volumeRampSeconds", 0)));
    return r;
  }
}
