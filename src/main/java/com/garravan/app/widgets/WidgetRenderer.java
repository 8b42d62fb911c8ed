/*
 * Renders home-screen widgets from one JSON summary stored in shared preferences, either as styled
 * text rows (update and build) or as bitmap cards drawn by WidgetCards (updateTasks, updateCards,
 * updateCalendar). Each path reads the widget's size options, works out how many slots fit, hides
 * every slot, and then fills slots in order from the matching JSON array until either the slots or
 * the data run out. The widget root launches MainActivity with an "open_path" extra, while task
 * rows, task cards and calendar cards that carry a task id point that extra at "/task/<id>". The
 * card calendar also reads the "cal_view" preference to choose between a day list and a week list,
 * and its Day and Week pills broadcast to WidgetActionReceiver. Parse errors are swallowed, so
 * slots filled before the failure stay visible, and the footer shows an empty or tap-to-refresh
 * message whenever nothing was shown.
 */
package com.garravan.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.garravan.app.MainActivity;
import com.garravan.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Crtanje widgeta. Klik na zadatak otvara taj zadatak (deep link /task/<id>).
 */
final class WidgetRenderer {
    private WidgetRenderer() {}

    /**
     * Preferences file and key holding the summary JSON that every render path reads; an absent
     * key reads as "" and is treated as "no data yet".
     */
    static final String PREFS = "garravan_widgets";
    static final String KEY_DATA = "summary_json";

    /**
     * Fourteen fixed row slots in widget_list; this length is the upper bound on maxRows, which
     * keeps every ROW_IDS[shown] access in range.
     */
    private static final int[] ROW_IDS = {
            R.id.row_0, R.id.row_1, R.id.row_2, R.id.row_3, R.id.row_4,
            R.id.row_5, R.id.row_6, R.id.row_7, R.id.row_8, R.id.row_9,
            R.id.row_10, R.id.row_11, R.id.row_12, R.id.row_13
    };

    /**
     * Widget size comes from the host's options bundle in dp. A missing max height reads as 0, so
     * it falls back to the min height, with defaults of 140 wide by 110 high.
     */
    static void update(Context ctx, AppWidgetManager mgr, int id, String kind) {
        Bundle opts = mgr.getAppWidgetOptions(id);
        int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 140);
        int maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        if (maxH <= 0) maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        mgr.updateAppWidget(id, build(ctx, kind, minW, maxH));
    }

    static RemoteViews build(Context ctx, String kind, int minW, int maxH) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_list);

        // Veličina teksta prati širinu widgeta.
        float rowSp = minW < 170 ? 13f : minW < 240 ? 15f : minW < 300 ? 17f : 20f;
        float titleSp = minW < 170 ? 12f : minW < 240 ? 14f : minW < 300 ? 16f : 19f;
        // Row height is estimated as text size plus 8, e.g. 15 sp gives 23.
        int rowDp = (int) (rowSp + 8);
        // Reserves 46 for the header and divides the rest by the row height, clamped to 1..14.
        // Example: maxH 200 and minW 200 give rowSp 15, so (200-46)/23 = 6 rows; a tiny maxH
        // yields zero or less and is raised to 1.
        int maxRows = Math.max(1, Math.min(ROW_IDS.length,
                (maxH - 46) / Math.max(20, rowDp)));

        v.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, titleSp);
        // The count is drawn two sp larger than the title, e.g. 14 gives 16.
        v.setTextViewTextSize(R.id.widget_count, TypedValue.COMPLEX_UNIT_SP, titleSp + 2);

        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An empty string here means nothing has been stored yet; the footer message at the end
        // depends on this.
        String json = p.getString(KEY_DATA, "");

        // Paleta/raspored po vrsti — zadaci=amber, projekti=lav, kalendar=blue.
        String title, open;
        int rail, accent, muted, ink;
        // Any kind other than "projects" or "calendar", including "tasks", falls through to the
        // task palette. The palette sets the rail drawable, title, colours and the path the root
        // tap opens.
        switch (kind) {
            case "projects": rail = R.drawable.widget_rail_lav; title = "🚀 PROJEKTI";
                accent = 0xFF6D28D9; muted = 0xFF8A8478; open = "/today10"; break;
            case "calendar": rail = R.drawable.widget_rail_blue; title = "📅 DANAS";
                accent = 0xFF1D4ED8; muted = 0xFF8A8478; open = "/kalendar"; break;
            default: rail = R.drawable.widget_rail_amber; title = "🗒 ZADACI";
                accent = 0xFFC2410C; muted = 0xFF8A8478; open = "/today10"; }
        ink = 0xFF14120E;

        v.setInt(R.id.widget_rail, "setBackgroundResource", rail);
        v.setTextColor(R.id.widget_title, ink);
        v.setTextColor(R.id.widget_count, accent);
        v.setInt(R.id.widget_icon, "setColorFilter", accent);
        v.setTextColor(R.id.widget_footer, muted);
        v.setTextViewText(R.id.widget_title, title);
        // Count and footer are cleared first because a RemoteViews update replaces the previous
        // values and the data below may not set them.
        v.setTextViewText(R.id.widget_count, "");
        v.setTextViewText(R.id.widget_footer, "");

        // Every slot starts hidden, so slots beyond the number of filled entries stay invisible
        // when the list shrinks.
        for (int rid : ROW_IDS) v.setViewVisibility(rid, View.GONE);

        int shown = 0;
        try {
            // Empty JSON parses as an empty object, so all optJSONArray lookups return null and no
            // rows are drawn.
            JSONObject o = json.isEmpty() ? new JSONObject() : new JSONObject(json);
            if ("projects".equals(kind)) {
                JSONArray a = o.optJSONArray("projects");
                int total = a == null ? 0 : a.length();
                // The loop stops at the earlier of the array end or maxRows. Because shown++ runs
                // only after setRow, an exception inside leaves shown equal to the number of rows
                // actually filled.
                for (int i = 0; a != null && i < total && shown < maxRows; i++, shown++) {
                    JSONObject pr = a.getJSONObject(i);
                    setRow(v, shown, pr.optString("name") + "  —  " + pr.optInt("pct") + "%",
                            rowSp, 0xFF2A6220);
                }
                // Projects and calendar show the full array length as the count, even when fewer
                // rows fit.
                v.setTextViewText(R.id.widget_count, String.valueOf(total));
            } else if ("calendar".equals(kind)) {
                JSONArray a = o.optJSONArray("calendar");
                int total = a == null ? 0 : a.length();
                for (int i = 0; a != null && i < total && shown < maxRows; i++, shown++) {
                    JSONObject ev = a.getJSONObject(i);
                    String line = ev.optString("time") + "   " + ev.optString("title");
                    boolean done = ev.optBoolean("done");
                    if (done) line = "✓ " + line;
                    setRow(v, shown, line, rowSp, done ? 0xFF9A948A : 0xFF2A6220);
                }
                v.setTextViewText(R.id.widget_count, String.valueOf(total));
            } else {
                // zadaci
                JSONObject counts = o.optJSONObject("counts");
                // Tasks take their count from counts.open rather than from the array length, and
                // the count stays blank when counts is missing.
                if (counts != null) v.setTextViewText(R.id.widget_count, String.valueOf(counts.optInt("open")));
                JSONArray a = o.optJSONArray("tasks");
                int total = a == null ? 0 : a.length();
                for (int i = 0; a != null && i < total && shown < maxRows; i++, shown++) {
                    JSONObject tk = a.getJSONObject(i);
                    boolean late = tk.optBoolean("overdue");
                    String due = tk.optString("due", "");
                    String line = (late ? "⚠ " : "• ") + tk.optString("title");
                    if (!due.isEmpty()) line += "   · " + due;
                    setRow(v, shown, line, rowSp, late ? 0xFFDC2626 : 0xFF2A6220);
                    // Only task rows get their own click target; an id of 0 or missing leaves the
                    // row falling through to the root click.
                    int nid = tk.optInt("id", 0);
                    if (nid > 0) v.setOnClickPendingIntent(ROW_IDS[shown], taskIntent(ctx, nid));
                }
            }
        } catch (Throwable ignored) {}

        // With no rows, an empty store shows widget_empty. Stored data that yields no rows, such
        // as an empty array or a parse failure on the first entry, shows widget_tap_refresh
        // instead.
        if (shown == 0) {
            v.setTextViewText(R.id.widget_footer, ctx.getString(
                    json.isEmpty() ? R.string.widget_empty : R.string.widget_tap_refresh));
        }
        v.setOnClickPendingIntent(R.id.widget_root, openApp(ctx, open, kind));
        return v;
    }

    /**
     * Callers guarantee i < ROW_IDS.length through the maxRows cap; the size is set per row
     * because it scales with widget width.
     */
    private static void setRow(RemoteViews v, int i, String text, float sp, int color) {
        v.setTextViewText(ROW_IDS[i], text);
        v.setTextViewTextSize(ROW_IDS[i], TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(ROW_IDS[i], color);
        v.setViewVisibility(ROW_IDS[i], View.VISIBLE);
    }

    /**
     * The request code differs per kind because PendingIntent matching ignores extras. With a
     * shared code, FLAG_UPDATE_CURRENT would overwrite one widget's open_path with another's.
     */
    private static PendingIntent openApp(Context ctx, String path, String kind) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.putExtra("open_path", path);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int rc = 2102;
        if ("projects".equals(kind)) rc = 2103; else if ("calendar".equals(kind)) rc = 2104;
        return PendingIntent.getActivity(ctx, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Deep link u otvaranje zadatka po id-u. */
    private static PendingIntent taskIntent(Context ctx, int id) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.putExtra("open_path", "/task/" + id);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Maps each positive id into 30000..49999 (e.g. id 42 gives 30042), so different tasks get
        // separate PendingIntents whose open_path extras are not overwritten by
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(ctx, 30000 + (id % 20000), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ===== Izvedbe s karticama =====

    private static final int[] CARD_IDS = {
            R.id.card_0, R.id.card_1, R.id.card_2, R.id.card_3, R.id.card_4,
            R.id.card_5, R.id.card_6, R.id.card_7, R.id.card_8, R.id.card_9,
            R.id.card_10, R.id.card_11, R.id.card_12, R.id.card_13
    };

    /** Zadaci s karticama — klik na karticu otvara taj zadatak. */
    static void updateTasks(Context ctx, AppWidgetManager mgr, int id) {
        // Same size lookup as update, but with defaults of 180 wide and 220 high for card layouts.
        Bundle opts = mgr.getAppWidgetOptions(id);
        int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        int maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        if (maxH <= 0) maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 220);
        // Širina kartice u pikselima, najmanje 200.
        int zoneW = Math.max(200, (int) (minW * ctx.getResources().getDisplayMetrics().density));

        // Card bitmaps are rendered to zoneW pixels: minW in dp times display density, at least
        // 200. For example, 180 dp at density 2.75 gives 495 px.
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_cards);
        for (int r : CARD_IDS) v.setViewVisibility(r, View.GONE);
        v.setTextViewText(R.id.widget_count, "");
        v.setTextViewText(R.id.widget_footer, "");
        v.setOnClickPendingIntent(R.id.widget_root, openApp(ctx, "/today10", "tasks"));

        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = p.getString(KEY_DATA, "");
        // Reserves 34 for the header and budgets 80 per task card, clamped to 1..14; a maxH of 220
        // gives 186/80 = 2 cards.
        int maxCards = Math.max(1, Math.min(CARD_IDS.length, (maxH - 34) / 80));
        int shown = 0;
        try {
            JSONObject o = json.isEmpty() ? new JSONObject() : new JSONObject(json);
            JSONObject counts = o.optJSONObject("counts");
            if (counts != null) v.setTextViewText(R.id.widget_count, String.valueOf(counts.optInt("open")));
            JSONArray a = o.optJSONArray("tasks");
            int total = a == null ? 0 : a.length();
            for (int i = 0; a != null && i < total && shown < maxCards; i++, shown++) {
                JSONObject tk = a.getJSONObject(i);
                // Missing fields fall back to priority 2, sphere "personal" and an empty due
                // string before the card bitmap is drawn.
                Bitmap bmp = WidgetCards.taskCard(ctx, zoneW,
                        tk.optString("title"), tk.optInt("priority", 2),
                        tk.optString("sphere", "personal"), tk.optString("due", ""),
                        tk.optBoolean("overdue"));
                v.setImageViewBitmap(CARD_IDS[shown], bmp);
                v.setViewVisibility(CARD_IDS[shown], View.VISIBLE);
                int nid = tk.optInt("id", 0);
                // As with list rows, only cards with a positive id get a per-card click; the
                // others rely on the root click.
                if (nid > 0) v.setOnClickPendingIntent(CARD_IDS[shown], taskIntent(ctx, nid));
            }
        } catch (Throwable ignored) {}
        if (shown == 0) v.setTextViewText(R.id.widget_footer, ctx.getString(
                json.isEmpty() ? R.string.widget_empty : R.string.widget_tap_refresh));
        mgr.updateAppWidget(id, v);
    }

    /** Projekti (kind=projects) ili kalendar — kartice kao kod zadataka.
     *  Klik otvara aplikaciju na odgovarajućoj stranici. */
    static void updateCards(Context ctx, AppWidgetManager mgr, int id, String kind) {
        Bundle opts = mgr.getAppWidgetOptions(id);
        int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        int maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        if (maxH <= 0) maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 220);
        // Projects and calendar cards share this width calculation with the task cards.
        int zoneW = Math.max(200, (int) (minW * ctx.getResources().getDisplayMetrics().density));

        boolean proj = "projects".equals(kind);
        String title = proj ? "🚀 PROJEKTI" : "📅 DANAS";
        int accent = proj ? 0xFF6D28D9 : 0xFF1D4ED8;
        String open = proj ? "/today10" : "/kalendar";
        // Picks the JSON array to read; any kind other than "projects" reads "calendar".
        String key = proj ? "projects" : "calendar";

        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_cards);
        for (int r : CARD_IDS) v.setViewVisibility(r, View.GONE);
        v.setTextViewText(R.id.widget_title, title);
        v.setTextColor(R.id.widget_title, 0xFF14120E);
        v.setTextColor(R.id.widget_count, accent);
        v.setInt(R.id.widget_icon, "setColorFilter", accent);
        v.setTextViewText(R.id.widget_count, "");
        v.setTextViewText(R.id.widget_footer, "");
        v.setOnClickPendingIntent(R.id.widget_root, openApp(ctx, open, kind));

        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = p.getString(KEY_DATA, "");
        // Budgets 74 per card after 34 for the header, so a maxH of 220 fits 2 cards.
        int maxCards = Math.max(1, Math.min(CARD_IDS.length, (maxH - 34) / 74));
        int shown = 0;
        try {
            JSONObject o = json.isEmpty() ? new JSONObject() : new JSONObject(json);
            JSONArray a = o.optJSONArray(key);
            int total = a == null ? 0 : a.length();
            // The count is set only when the array exists, so a missing array leaves it blank.
            if (a != null) v.setTextViewText(R.id.widget_count, String.valueOf(total));
            for (int i = 0; a != null && i < total && shown < maxCards; i++, shown++) {
                JSONObject it = a.getJSONObject(i);
                // Calendar events take calendar cards (the loop's shown++ counts the card).
                if (!proj) { addCalCard(ctx, v, zoneW, shown, it, null); continue; }
                // Project cards get no per-card click; the root click opens the projects path for
                // the whole widget.
                Bitmap bmp = WidgetCards.projectCard(ctx, zoneW,
                        it.optString("name"), it.optInt("pct"), it.optInt("open"));
                v.setImageViewBitmap(CARD_IDS[shown], bmp);
                v.setViewVisibility(CARD_IDS[shown], View.VISIBLE);
            }
        } catch (Throwable ignored) {}
        if (shown == 0) v.setTextViewText(R.id.widget_footer, ctx.getString(
                json.isEmpty() ? R.string.widget_empty : R.string.widget_tap_refresh));
        mgr.updateAppWidget(id, v);
    }

    /** Kalendar s karticama i prekidačem Dan | Tjedan. Klik na karticu
     *  s povezanim zadatkom otvara taj zadatak. */
    static void updateCalendar(Context ctx, AppWidgetManager mgr, int id) {
        Bundle opts = mgr.getAppWidgetOptions(id);
        int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        int maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        if (maxH <= 0) maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 240);
        int zoneW = Math.max(200, (int) (minW * ctx.getResources().getDisplayMetrics().density));

        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The view mode persists in preferences under "cal_view"; any value other than "week", or
        // no value, means day view.
        boolean week = "week".equals(p.getString("cal_view", "day"));
        String json = p.getString(KEY_DATA, "");

        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_calendar);
        for (int r : CARD_IDS) v.setViewVisibility(r, View.GONE);
        v.setTextViewText(R.id.widget_footer, "");
        // The root opens the calendar page; cards linked to a task override this for their own
        // area.
        v.setOnClickPendingIntent(R.id.widget_root, openApp(ctx, "/kalendar", "calendar"));

        // Prekidač Dan | Tjedan: aktivna pilula ima bijela slova.
        v.setInt(R.id.cal_day, "setBackgroundResource",
                week ? R.drawable.widget_pill_off : R.drawable.widget_pill_on);
        // The active pill gets the "on" background and white text, the inactive one the "off"
        // background and muted text.
        v.setTextColor(R.id.cal_day, week ? 0xFF8A8478 : 0xFFFFFFFF);
        v.setInt(R.id.cal_week, "setBackgroundResource",
                week ? R.drawable.widget_pill_on : R.drawable.widget_pill_off);
        v.setTextColor(R.id.cal_week, week ? 0xFFFFFFFF : 0xFF8A8478);
        v.setOnClickPendingIntent(R.id.cal_day, calActionPI(ctx, "day"));
        v.setOnClickPendingIntent(R.id.cal_week, calActionPI(ctx, "week"));

        // Reserves 74 for the header and pill row and budgets 70 per card, so a maxH of 240 fits
        // (240-74)/70 = 2 cards.
        int maxCards = Math.max(1, Math.min(CARD_IDS.length, (maxH - 74) / 70));
        int shown = 0;
        try {
            JSONObject o = json.isEmpty() ? new JSONObject() : new JSONObject(json);
            if (week) {
                // calendar_week: [{day, items:[...]}]
                JSONArray days = o.optJSONArray("calendar_week");
                // Both loops check shown against maxCards, so filling stops partway through a day
                // once the budget is used. Every card in a group is labelled with that group's
                // day.
                for (int d = 0; days != null && d < days.length() && shown < maxCards; d++) {
                    JSONObject g = days.getJSONObject(d);
                    String dayLabel = g.optString("day");
                    JSONArray items = g.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length() && shown < maxCards; i++)
                        shown = addCalCard(ctx, v, zoneW, shown, items.getJSONObject(i), dayLabel);
                }
            } else {
                JSONArray a = o.optJSONArray("calendar");
                for (int i = 0; a != null && i < a.length() && shown < maxCards; i++)
                    shown = addCalCard(ctx, v, zoneW, shown, a.getJSONObject(i), null);
            }
            // Stopka: nazivi izvora kalendara (najviše 6).
            JSONArray src = o.optJSONArray("calendar_sources");
            // Source names are joined with " · " after a calendar glyph, and at most six are
            // shown.
            if (src != null && src.length() > 0) {
                StringBuilder sb = new StringBuilder("📆 ");
                for (int i = 0; i < src.length() && i < 6; i++) {
                    if (i > 0) sb.append(" · ");
                    sb.append(src.getJSONObject(i).optString("name"));
                }
                v.setTextViewText(R.id.widget_footer, sb.toString());
            }
        } catch (Throwable ignored) {}
        // Runs after the sources footer, so it replaces that footer when no card was placed. These
        // messages are inline strings, not resources, and depend on the selected view.
        if (shown == 0) v.setTextViewText(R.id.widget_footer,
                json.isEmpty() ? ctx.getString(R.string.widget_empty)
                        : (week ? "Nema ničeg ovaj tjedan" : "Nema ničeg danas"));
        mgr.updateAppWidget(id, v);
    }

    /** Postavlja karticu na mjesto i i vraća sljedeći slobodni indeks. */
    private static int addCalCard(Context ctx, RemoteViews v, int zoneW, int i,
                                  JSONObject it, String groupDay) {
        // A null groupDay marks a day-view or single-list card; week view passes the group's day
        // label.
        Bitmap bmp = WidgetCards.calendarCard(ctx, zoneW,
                it.optString("time"), it.optString("title"),
                it.optString("color"), it.optBoolean("done"),
                it.optBoolean("now"), groupDay);
        v.setImageViewBitmap(CARD_IDS[i], bmp);
        v.setViewVisibility(CARD_IDS[i], View.VISIBLE);
        // Calendar items link a task through the "task" key, not "id". Index i must be below
        // CARD_IDS.length, which every caller ensures through its maxCards cap.
        int nid = it.optInt("task", 0);
        if (nid > 0) v.setOnClickPendingIntent(CARD_IDS[i], taskIntent(ctx, nid));
        // Returning the next free index lets updateCalendar chain placements. updateCards ignores
        // the return value because its loop advances shown itself.
        return i + 1;
    }

    /** PendingIntent akcije prekidača Dan|Tjedan; requestCode ovisi o prikazu. */
    private static PendingIntent calActionPI(Context ctx, String view) {
        Intent i = new Intent(ctx, WidgetActionReceiver.class)
                .setAction("com.garravan.app.widgets.ACTION")
                .putExtra("view", view);
        // The request code is derived from the view name so the Day and Week pills keep separate
        // PendingIntents, each with its own "view" extra.
        return PendingIntent.getBroadcast(ctx, ("cal_" + view).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
