package com.garravan.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.garravan.app.BridgeTestSupport;
import com.garravan.app.MainActivity;
import com.garravan.app.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTransportControls;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BridgeTestSupport.ShadowServiceWorkerController.class)
public class WidgetsTest {

    private static final String DATA = "{\"counts\":{\"open\":7},"
            + "\"tasks\":[{\"id\":41,\"title\":\"Račun\",\"priority\":3,\"sphere\":\"work\",\"due\":\"danas\",\"overdue\":true},"
            + "{\"id\":42,\"title\":\"Pas\"},{\"id\":43,\"title\":\"Treći\"}],"
            + "\"projects\":[{\"name\":\"Kuća\",\"pct\":40,\"open\":3}],"
            + "\"calendar\":[{\"time\":\"09:00\",\"title\":\"Sastanak\",\"color\":\"#1D4ED8\",\"task\":41},"
            + "{\"time\":\"12:00\",\"title\":\"Ručak\",\"done\":true},{\"time\":\"18:00\",\"title\":\"Trening\"}],"
            + "\"calendar_week\":[{\"day\":\"PON\",\"items\":[{\"time\":\"08:00\",\"title\":\"A\"}]},"
            + "{\"day\":\"UTO\",\"items\":[{\"time\":\"10:00\",\"title\":\"B\",\"now\":true}]}],"
            + "\"calendar_sources\":[{\"name\":\"Posao\"},{\"name\":\"Obitelj\"}],"
            + "\"weather\":{\"code\":0,\"temp\":21,\"daily\":[{\"day\":\"Sri\",\"code\":3,\"max\":22},"
            + "{\"day\":\"Čet\",\"code\":61,\"max\":18},{\"day\":\"Pet\",\"code\":2,\"max\":20}]}}";

    private final Context ctx = ApplicationProvider.getApplicationContext();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));

    @Test
    public void setDataThroughBridgeRedrawsPlacedWidgets() throws Exception {
        int tasks = widgets.createWidget(TasksWidgetProvider.class, R.layout.widget_cards);
        int projects = widgets.createWidget(ProjectsWidgetProvider.class, R.layout.widget_cards);
        int cal = widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar);
        int clock = widgets.createWidget(DatetimeWidgetProvider.class, R.layout.widget_datetime);
        assertEquals(ctx.getString(R.string.widget_empty), text(tasks, R.id.widget_footer));

        MainActivity a = BridgeTestSupport.startMain(null).get();
        String js = BridgeTestSupport.call(a, "GarravanWidgets", "setData",
                new JSONObject().put("json", DATA).toString());
        assertTrue(js, js.contains("\"success\":true"));

        // Tasks: the header from the layout, counts.open, as many cards as the default height holds.
        assertEquals("🗒 ZADACI", text(tasks, R.id.widget_title));
        assertEquals("7", text(tasks, R.id.widget_count));
        assertEquals(0xFFC2410C, ((TextView) view(tasks, R.id.widget_count)).getCurrentTextColor());
        assertEquals("", text(tasks, R.id.widget_footer));
        assertCards(tasks, WidgetCards.taskCard(ctx, 200, "Račun", 3, "work", "danas", true),
                WidgetCards.taskCard(ctx, 200, "Pas", 2, "personal", "", false));

        assertEquals("🚀 PROJEKTI", text(projects, R.id.widget_title));
        assertEquals("1", text(projects, R.id.widget_count));
        assertCards(projects, WidgetCards.projectCard(ctx, 200, "Kuća", 40, 3));

        assertEquals("📆 Posao · Obitelj", text(cal, R.id.widget_footer));
        assertCards(cal, WidgetCards.calendarCard(ctx, 200, "09:00", "Sastanak", "#1D4ED8", false, false, null),
                WidgetCards.calendarCard(ctx, 200, "12:00", "Ručak", "", true, false, null));

        assertEquals(View.VISIBLE, view(clock, R.id.weather_col).getVisibility());
        assertEquals("☀ 21°", text(clock, R.id.widget_weather_now));
        assertEquals("Čet 🌧18°   Pet 🌤20°", text(clock, R.id.widget_weather_fc));
        assertEquals(View.GONE, view(clock, R.id.media_row).getVisibility());
    }

    @Test
    public void calendarPillsSwitchDayAndWeek() {
        WidgetSync.store(ctx, DATA);
        int cal = widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar);
        assertEquals(0xFFFFFFFF, ((TextView) view(cal, R.id.cal_day)).getCurrentTextColor());

        click(cal, R.id.cal_week);
        assertEquals(0xFFFFFFFF, ((TextView) view(cal, R.id.cal_week)).getCurrentTextColor());
        assertEquals(0xFF8A8478, ((TextView) view(cal, R.id.cal_day)).getCurrentTextColor());
        assertCards(cal, WidgetCards.calendarCard(ctx, 200, "08:00", "A", "", false, false, "PON"),
                WidgetCards.calendarCard(ctx, 200, "10:00", "B", "", false, true, "UTO"));

        click(cal, R.id.cal_day);
        assertEquals(0xFFFFFFFF, ((TextView) view(cal, R.id.cal_day)).getCurrentTextColor());
        assertCards(cal, WidgetCards.calendarCard(ctx, 200, "09:00", "Sastanak", "#1D4ED8", false, false, null),
                WidgetCards.calendarCard(ctx, 200, "12:00", "Ručak", "", true, false, null));

        // The card list of the calendar kind draws the events as calendar cards too.
        int cards = widgets.createWidget(ProjectsWidgetProvider.class, R.layout.widget_cards);
        WidgetRenderer.updateCards(ctx, AppWidgetManager.getInstance(ctx), cards, "calendar");
        assertCards(cards, WidgetCards.calendarCard(ctx, 200, "09:00", "Sastanak", "#1D4ED8", false, false, null),
                WidgetCards.calendarCard(ctx, 200, "12:00", "Ručak", "", true, false, null));
    }

    @Test
    public void cardTapOpensTaskAndEmptyListShowsEmptyState() {
        WidgetSync.store(ctx, DATA);
        int tasks = widgets.createWidget(TasksWidgetProvider.class, R.layout.widget_cards);
        view(tasks, R.id.card_1).performClick();
        Intent started = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/task/42", started.getStringExtra("open_path"));

        WidgetSync.store(ctx, "{\"counts\":{\"open\":0},\"tasks\":[]}");
        WidgetSync.schedule(ctx);
        assertEquals("0", text(tasks, R.id.widget_count));
        assertEquals(ctx.getString(R.string.widget_tap_refresh), text(tasks, R.id.widget_footer));
        assertEquals(View.GONE, view(tasks, R.id.card_0).getVisibility());
    }

    @Test
    public void mediaRowShowsTheSessionAndRedrawsOnItsButtons() {
        MediaController mc = new MediaController(ctx, new MediaSession(ctx, "player").getSessionToken());
        shadowOf(mc).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 5000, 1f).build());
        shadowOf(mc).setMetadata(song("Pjesma"));
        shadowOf((MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(mc);

        int clock = widgets.createWidget(DatetimeWidgetProvider.class, R.layout.widget_datetime);
        assertEquals(View.VISIBLE, view(clock, R.id.media_row).getVisibility());
        assertEquals("Pjesma — Bend", text(clock, R.id.media_title));
        // The next track's title shows once MediaActionReceiver has run and redrawn the widget.
        shadowOf(mc).setMetadata(song("Druga"));
        click(clock, R.id.media_next);
        assertEquals("Druga — Bend", text(clock, R.id.media_title));

        // Fast-forward 10 s after the session's last update at 5 s seeks from 15 s to 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        click(clock, R.id.media_ff);
        assertEquals(45_000L, ((ShadowTransportControls) Shadow.extract(mc.getTransportControls())).getSeekToPositionMs());
    }

    private static MediaMetadata song(String title) {
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Bend").build();
    }

    @Test
    public void fetchStoresSummaryAndRedraws() throws Exception {
        int tasks = widgets.createWidget(TasksWidgetProvider.class, R.layout.widget_cards);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/summary", ex -> {
            byte[] body = DATA.getBytes(StandardCharsets.UTF_8);
            int code = "application/json".equals(ex.getRequestHeaders().getFirst("Accept")) ? 200 : 406;
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertFalse(WidgetSync.fetch(ctx, ""));
            assertFalse(WidgetSync.fetch(ctx, base + "/missing"));
            assertEquals("", stored());
            assertTrue(WidgetSync.fetch(ctx, base + "/summary"));
        } finally {
            server.stop(0);
        }
        assertEquals(DATA, stored());
        assertEquals("7", text(tasks, R.id.widget_count));
    }

    private String stored() {
        return ctx.getSharedPreferences(WidgetRenderer.PREFS, Context.MODE_PRIVATE)
                .getString(WidgetRenderer.KEY_DATA, "");
    }

    private View view(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    /** Clicks a view; its broadcast reaches the manifest's receiver as the looper runs. */
    private void click(int widget, int id) {
        view(widget, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The widget shows exactly these card bitmaps, then no more cards. */
    private void assertCards(int widget, Bitmap... expected) {
        int[] ids = {R.id.card_0, R.id.card_1, R.id.card_2};
        for (int i = 0; i < ids.length; i++) {
            ImageView card = (ImageView) view(widget, ids[i]);
            if (i >= expected.length) {
                assertEquals("card " + i, View.GONE, card.getVisibility());
                continue;
            }
            assertEquals("card " + i, View.VISIBLE, card.getVisibility());
            assertTrue("card " + i, expected[i].sameAs(((BitmapDrawable) card.getDrawable()).getBitmap()));
        }
    }
}
