/*
 * Exposes launcher functions to the web layer as Capacitor plugin methods: listing launchable apps
 * with optional icons, starting an app by package, opening a link in Gmail or any other viewer,
 * and checking whether this app is the default home app. It can also send the user to the role
 * dialog or settings screen that makes it the default. Each method settles its call once, by
 * resolve or reject. Most catch platform failures and turn them into rejections or fallbacks.
 */
package com.garravan.app.launcher;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * Launcher capacitor bridge: list installed launchable apps, launch an app,
 * open links in Gmail, read "is default launcher" and request the HOME role.
 */
@CapacitorPlugin(name = "GarravanLauncher")
public class GarravanLauncherPlugin extends Plugin {

    @PluginMethod
    public void openInGmail(PluginCall call) {
        // Empty and missing urls are rejected as no_url before any intent is built.
        String url = call.getString("url", "");
        if (url == null || url.isEmpty()) { call.reject("no_url"); return; }
        Context ctx = getContext();
        // Try the Gmail app directly first, then any handler for the link.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Pinning the intent to the Gmail package makes startActivity throw when Gmail is
            // absent or can't open the link, which moves on to the generic viewer below.
            i.setPackage("com.google.android.gm");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve(new JSObject().put("opened", "gmail"));
            return;
        } catch (Throwable ignored) {}
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve(new JSObject().put("opened", "browser"));
        } catch (Throwable t) { call.reject("no_handler"); }
    }

    @PluginMethod
    public void openHomeSettings(PluginCall call) {
        Context ctx = getContext();
        // Prefer the role-request dialog (Android 10+); fall back to the Home apps screen.
        try {
            // The role dialog needs an activity for startActivityForResult; without one, the
            // settings fallback below is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getActivity() != null) {
                RoleManager rm = (RoleManager) ctx.getSystemService(Context.ROLE_SERVICE);
                // When the role is unavailable or already held, execution falls through to the
                // settings screens.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME) && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                    Intent i = rm.createRequestRoleIntent(RoleManager.ROLE_HOME);
                    getActivity().startActivityForResult(i, 54208);
                    // The call resolves as soon as the dialog opens, not when the user makes a
                    // choice.
                    call.resolve();
                    return;
                }
            }
        } catch (Throwable ignored) {}
        // Tries the Home apps screen, then the main settings screen. The call resolves even if
        // neither opens.
        try {
            Intent i = new Intent(Settings.ACTION_HOME_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable t) {
            try {
                Intent i = new Intent(Settings.ACTION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Throwable ignored) {}
        }
        call.resolve();
    }

    @PluginMethod
    public void isDefaultLauncher(PluginCall call) {
        Context ctx = getContext();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = ctx.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        // True only when the activity resolved for the HOME intent belongs to this app's own
        // package.
        boolean isDefault = ri != null && ri.activityInfo != null
                && ctx.getPackageName().equals(ri.activityInfo.packageName);
        call.resolve(new JSObject().put("isDefault", isDefault));
    }

    @PluginMethod
    public void getApps(PluginCall call) {
        Context ctx = getContext();
        PackageManager pm = ctx.getPackageManager();
        Intent q = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(q, 0);
        // Icons are included unless the caller passes icons=false explicitly; a null value also
        // counts as wanted.
        boolean wantIcons = !Boolean.FALSE.equals(call.getBoolean("icons", true));
        JSArray apps = new JSArray();
        for (ResolveInfo ri : list) {
            try {
                String pkg = ri.activityInfo.packageName;
                // The app leaves itself out of its own list.
                if (pkg.equals(ctx.getPackageName())) continue;
                JSONObject o = new JSONObject();
                o.put("label", ri.loadLabel(pm).toString());
                o.put("packageName", pkg);
                if (wantIcons) {
                    String icon = drawableToDataUri(ri.loadIcon(pm));
                    if (icon != null) o.put("icon", icon);
                }
                apps.put(o);
            } catch (Throwable ignored) {}
        }
        call.resolve(new JSObject().put("apps", apps));
    }

    @PluginMethod
    public void launchApp(PluginCall call) {
        Context ctx = getContext();
        String pkg = call.getString("packageName", "");
        try {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            // Returns null for unknown packages, for packages without a launch activity, and for
            // the empty default name, all rejected as cannot_launch.
            if (i == null) { call.reject("cannot_launch"); return; }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve();
        } catch (Throwable t) { call.reject("cannot_launch"); }
    }

    private String drawableToDataUri(Drawable d) {
        try {
            // Icons keep their own size, capped at 96 px per side. Drawables without an intrinsic
            // size get 96. Example: a 192x192 icon renders at 96x96, a 48x48 one at 48x48.
            int w = d.getIntrinsicWidth() > 0 ? Math.min(d.getIntrinsicWidth(), 96) : 96;
            int h = d.getIntrinsicHeight() > 0 ? Math.min(d.getIntrinsicHeight(), 96) : 96;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, w, h);
            d.draw(c);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG ignores the quality argument. The base64 text without line breaks forms a data
            // URI the web layer can use directly as an image source.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) { return null; }
    }
}
