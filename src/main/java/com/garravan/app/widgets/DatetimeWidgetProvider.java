package com.garravan.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.garravan.app.MainActivity;
import com.garravan.app.R;
import com.alvevex.auto.NandroidNotificationListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Time / Date and Weather widget, optionally followed by media control.
 */
public class DatetimeWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            render(context, appWidgetManager, id);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int id, Bundle newOptions) {
        render(context, appWidgetManager, id);
    }

    /**
     * Builds the whole widget for one id from its current size, the cached summary and the active
     * media session, then pushes it in a single update.
     */
    static void render(Context context, AppWidgetManager mgr, int id) {
        Bundle opts = mgr.getAppWidgetOptions(id);
        int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
        // The height the widget is currently stretched to; it gates the optional rows.
        int maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        // A missing or zero max height falls back to the min height, and to 120 when neither is
        // set.
        if (maxH <= 0) maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);

        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_datetime);

        // Width steps pick the clock size. For example, minW 300 gives 46sp, and minW 400 or more
        // gives 54sp.
        float clockSp = minW < 240 ? 38f : minW < 320 ? 46f : minW < 400 ? 50f : 54f;
        v.setTextViewTextSize(R.id.widget_clock, TypedValue.COMPLEX_UNIT_SP, clockSp);
        v.setTextViewTextSize(R.id.widget_date, TypedValue.COMPLEX_UNIT_SP, minW < 200 ? 12f : 14f);

        // The header and the date line are shown only when the current height has room.
        boolean showHeader = maxH >= 92;
        // With maxH 100 the header and date show, but the media row, which needs 110, stays
        // hidden.
        boolean showDate   = maxH >= 74;
        v.setViewVisibility(R.id.widget_header, showHeader ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.widget_date,   showDate   ? View.VISIBLE : View.GONE);

        v.setOnClickPendingIntent(R.id.widget_root, openBudilica(context));

        // Weather from the sync cache.
        String json = context.getSharedPreferences("garravan_widgets", Context.MODE_PRIVATE)
            .getString("summary_json", "");
        JSONObject s = null;
        try {
            // An empty or unparsable cache leaves s null, which hides both the weather column and
            // the forecast.
            if (!json.isEmpty()) s = new JSONObject(json);
        } catch (Throwable ignore) {}
        JSONObject wx = s == null ? null : s.optJSONObject("weather");
        if (wx != null) {
            // current — icon and temperature
            v.setTextViewText(R.id.widget_weather_now,
                wxEmoji(wx.optInt("code")) + " " + wx.optInt("temp") + "°");
            // 3-day forecast strip after today (weekday + icon + high °)
            StringBuilder fc = new StringBuilder();
            JSONArray daily = wx.optJSONArray("daily");
            // Index 0 is today and is skipped. At most entries 1 to 3 are shown, and null entries
            // are dropped without adding a separator.
            for (int i = 1; daily != null && i < daily.length() && i <= 3; i++) {
                JSONObject d = daily.optJSONObject(i);
                if (d == null) continue;
                if (fc.length() > 0) fc.append("   ");
                fc.append(d.optString("day")).append(" ").append(wxEmoji(d.optInt("code")))
                  .append(d.optInt("max")).append("°");
            }
            v.setTextViewText(R.id.widget_weather_fc, fc.toString());
            // Show weather + forecast whenever data exists.
            v.setViewVisibility(R.id.weather_col,    View.VISIBLE);
            v.setViewVisibility(R.id.widget_weather_fc, View.VISIBLE);
        } else {
            v.setViewVisibility(R.id.weather_col,    View.GONE);
            v.setViewVisibility(R.id.widget_weather_fc, View.GONE);
        }

        // Media row: title and transport buttons, shown only when there is room.
        MediaController mc = WidgetMedia.active(context);
        // Needs both a media session and at least 110 of height. Otherwise the row is hidden.
        if (mc != null && maxH >= 110) {
            MediaMetadata md = mc.getMetadata();
            String title = md != null ? md.getString(MediaMetadata.METADATA_KEY_TITLE) : null;
            String artist = md != null ? md.getString(MediaMetadata.METADATA_KEY_ARTIST) : null;
            // Without a title the fallback label is used. The artist is appended only when it is
            // non-empty.
            String label = (title != null && !title.isEmpty()) ? title : "▶ Media";
            if (artist != null && !artist.isEmpty()) label += " — " + artist;
            v.setTextViewText(R.id.media_title, label);
            v.setImageViewResource(R.id.media_pp,
                WidgetMedia.isPlaying(mc) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            // Buttons: rewind / previous / play-pause / next / fast-forward.
            v.setOnClickPendingIntent(R.id.media_rew,  mediaPI(context, "seekback"));
            v.setOnClickPendingIntent(R.id.media_prev, mediaPI(context, "prev"));
            v.setOnClickPendingIntent(R.id.media_pp,   mediaPI(context, "playpause"));
            v.setOnClickPendingIntent(R.id.media_next, mediaPI(context, "next"));
            v.setOnClickPendingIntent(R.id.media_ff,   mediaPI(context, "seekforward"));
            // Black title text.
            v.setTextViewTextSize(R.id.media_title, TypedValue.COMPLEX_UNIT_SP, 16f);
            v.setTextColor(R.id.media_title, 0xFF000000);
            v.setViewVisibility(R.id.media_buttons, View.VISIBLE);
            v.setViewVisibility(R.id.media_row, View.VISIBLE);
        } else {
            // No playback source found (or not enough room): hide.
            v.setViewVisibility(R.id.media_row, View.GONE);
        }

        mgr.updateAppWidget(id, v);
    }

    private static PendingIntent openBudilica(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.putExtra("open_path", "/budilica3");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT means every widget shares one
        // PendingIntent, whose extras are replaced by the latest render.
        return PendingIntent.getActivity(c, 2001, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent notificationAccessPI(Context c) {
        // Android 11+ has a direct per-app notification-listener detail page.
        Intent i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                    new ComponentName(c, NandroidNotificationListener.class).flattenToString())
            : null;
        // Falls back to the general listener settings screen, then to the app's details page,
        // whenever the previous intent has no handler.
        if (i == null || i.resolveActivity(c.getPackageManager()) == null)
            i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        if (i.resolveActivity(c.getPackageManager()) == null)
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + c.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, 2002, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent mediaPI(Context c, String cmd) {
        Intent i = new Intent(c, MediaActionReceiver.class)
            .setAction(MediaActionReceiver.ACTION)
            .putExtra("cmd", cmd);
        // Each command gets its own request code. The intents differ only by an extra, so a shared
        // code would collapse all five buttons into one PendingIntent.
        return PendingIntent.getBroadcast(c, ("media_" + cmd).hashCode(),
            i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String wxEmoji(int c) {
        // optInt yields 0 for a missing code, so it shows the same icon as code 0. Values up to 2,
        // including negatives, take the second icon. Unmatched codes get the last one.
        if (c == 0) return "\u2600";
        if (c <= 2) return "\ud83c\udf24";
        if (c == 3) return "\u2601";
        if (c == 45 || c == 48) return "\ud83c\udf2b";
        if (c >= 51 && c <= 67) return "\ud83c\udf27";
        if (c >= 71 && c <= 77) return "\ud83c\udf28";
        if (c >= 80 && c <= 82) return "\ud83c\udf27";
        if (c == 85 || c == 86) return "\ud83c\udf28";
        if (c >= 95) return "\u26c8";
        return "\ud83c\udf21";
    }
}
