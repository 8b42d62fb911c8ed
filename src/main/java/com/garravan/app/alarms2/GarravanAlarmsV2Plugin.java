package com.garravan.app.alarms2;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin for the v2 alarms: sync, ringing state, stop / snooze and missing permissions.
 * Static emit() lets the service fire JS events while a plugin instance is loaded.
 */
@CapacitorPlugin(name = "GarravanAlarmsV2")
public class GarravanAlarmsV2Plugin extends Plugin {

  private static volatile GarravanAlarmsV2Plugin sInstance;

  @Override
  public void load() {
    super.load();
    sInstance = this;
  }

  @Override
  protected void handleOnDestroy() {
    if (sInstance == this) sInstance = null;
    super.handleOnDestroy();
  }

  /** Safe to call from a service when the plugin may not exist. */
  public static void emit(String name, JSObject data) {
    GarravanAlarmsV2Plugin p = sInstance;
    if (p == null) return;
    try {
      p.notifyListeners(name, data == null ? new JSObject() : data, true);
    } catch (Throwable ignored) {
      // Plugin/bridge already invalid.
    }
  }

  @PluginMethod
  public void sync(PluginCall call) {
    try {
      Alarm2Sync.Result res = Alarm2Sync.apply(getContext(), call.getArray("alarms", new JSArray()),
          Boolean.TRUE.equals(call.getBoolean("confined", false)), call.getString("stateUrl"));
      JSObject ret = new JSObject();
      ret.put("count", res.count);
      ret.put("failed", res.failed);
      ret.put("armed", res.armed);
      call.resolve(ret);
    } catch (Throwable e) {
      call.reject("sync_failed: " + e.getMessage(), asException(e));
    }
  }

  @PluginMethod
  public void ringingState(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("ringing", Alarm2Service.isRinging());
    ret.put("alarmId", Alarm2Service.ringingId());
    call.resolve(ret);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    toService(call, Alarm2Service.ACTION_STOP);
  }

  @PluginMethod
  public void snooze(PluginCall call) {
    toService(call, Alarm2Service.ACTION_SNOOZE);
  }

  @PluginMethod
  public void missingPermissions(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("missing", new JSArray(Alarm2PermissionGate.missing(getContext())));
    call.resolve(ret);
  }

  /** Sends the action to the ringing service for alarmId, else for the alarm ringing now. */
  private void toService(PluginCall call, String action) {
    try {
      // optLong also reads ids that JSON holds as Integer.
      long id = call.getData().optLong("alarmId", 0L);
      if (id <= 0L) id = Alarm2Service.ringingId();
      getContext().startService(new Intent(getContext(), Alarm2Service.class)
          .setAction(action)
          .putExtra(Alarm2Service.EXTRA_ALARM_ID, id));
      JSObject ret = new JSObject();
      ret.put("ok", true);
      ret.put("alarmId", id);
      call.resolve(ret);
    } catch (Throwable e) {
      call.reject(action + " failed: " + e.getMessage(), asException(e));
    }
  }

  private static Exception asException(Throwable t) {
    return t instanceof Exception ? (Exception) t : new RuntimeException(t);
  }
}
