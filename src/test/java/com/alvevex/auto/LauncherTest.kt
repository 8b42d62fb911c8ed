/*
 * Robolectric tests of LauncherActivity on a 360×640 dp screen at xxhdpi, which is 1080×1920 px.
 * setUp installs two fake apps, alpha and beta, through the package manager and LauncherApps
 * shadows, and StartedApps records each package the launcher starts. Each test saves a home
 * layout, launches the activity and drives it by text, touch and semantics actions. It then checks
 * the stores written (home layout, dock, drawer folders, theme preference) or the intents and
 * broadcasts Robolectric recorded.
 */
package com.alvevex.auto

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garravan.app.widgets.DatetimeWidgetProvider
import com.garravan.app.widgets.TasksWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h640dp-xxhdpi", shadows = [LauncherTest.StartedApps::class])
class LauncherTest {
    /** LauncherApps whose startMainActivity records the component, which Robolectric's leaves out. */
    @Implements(LauncherApps::class)
    class StartedApps : ShadowLauncherApps() {
        /**
         * This replaces the real startMainActivity and keeps only the package name, which
         * launched() reads back.
         */
        @Implementation
        fun startMainActivity(component: ComponentName, user: UserHandle, bounds: Rect?, opts: Bundle?) { started += component.packageName }
    }
    companion object { val started = mutableListOf<String>() }

    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val alpha = "com.example.alpha/com.example.alpha.Main"
    private val beta = "com.example.beta/com.example.beta.Main"

    @Before
    fun setUp() {
        AppsRepository.invalidate()
        // started lives in the companion object, so without this clear a launch from an earlier
        // test could be what launched() returns.
        started.clear()
        addApp("com.example.alpha")
        addApp("com.example.beta")
    }

    /** An installed app with a launcher activity, as LauncherApps lists it (labelled by its package). */
    private fun addApp(pkg: String) {
        val info = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; exported = true
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        val component = ComponentName(pkg, info.name)
        // The component is registered with a MAIN/LAUNCHER filter, so package manager queries for
        // launcher activities find it as well.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(component)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(
            component, android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        // LauncherActivityInfoInternal and IncrementalStatesInfo are hidden platform classes. They
        // are loaded by name, and the internal object is built by reflection from the activity
        // info, a null incremental state and the current user.
        val internalClass = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val internal = ReflectionHelpers.callConstructor(
            internalClass, ClassParameter.from(ActivityInfo::class.java, info),
            ClassParameter.from(Class.forName("android.content.pm.IncrementalStatesInfo"), null),
            ClassParameter.from(UserHandle::class.java, Process.myUserHandle()),
        )
        // The public LauncherActivityInfo wraps that internal object and is added under the
        // current user, which is the list LauncherApps reports.
        val lai = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java, ClassParameter.from(Context::class.java, ctx), ClassParameter.from(internalClass, internal),
        )
        shadowOf(ctx.getSystemService(LauncherApps::class.java)!!).addActivity(Process.myUserHandle(), lai)
    }

    private var scenario: ActivityScenario<LauncherActivity>? = null

    @After
    fun tearDown() { scenario?.close() }

    private fun start(layout: Map<Int, CellItem> = emptyMap()): ActivityScenario<LauncherActivity> {
        // The layout is stored before launch so the activity finds it when it starts. The default
        // empty map gives an empty grid.
        HomeLayoutStore.save(ctx, layout)
        return ActivityScenario.launch(LauncherActivity::class.java).also { scenario = it; rule.waitForIdle() }
    }

    private fun center(text: String) = rule.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.center

    /** Home grid cell width: the screen less the grid's 10dp side paddings (xxhdpi), in five. */
    private fun cellW() = (rule.onRoot().fetchSemanticsNode().size.width - 60f) / 5f

    /** Long-presses at from until the drag starts, then moves to the point to() gives and lifts. */
    private fun drag(from: Offset, to: () -> Offset) {
        rule.onRoot().performTouchInput { down(from) }
        // One second on the test clock passes the long-press timeout, so the drag has begun before
        // the pointer moves.
        rule.mainClock.advanceTimeBy(1_000)
        // to() runs only now, after the drag has started, so it can find nodes that appear only
        // during a drag, such as the UKLONI target.
        val target = to()
        rule.onRoot().performTouchInput { moveTo(target); up() }
        rule.waitForIdle()
    }

    private fun launched(): String? = started.lastOrNull()

    @Test
    fun pagerShowsCalendarHomeAndLists() {
        start()
        rule.onNodeWithText("ZADACI").assertExists()
        // A swipe right shows the calendar page before home. The two swipes left then pass home
        // again and reach the lists page.
        rule.onRoot().performTouchInput { swipeRight() }
        rule.onNodeWithText(CalView.DAY.label).assertExists()
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.onNodeWithText("LISTE").assertExists()
    }

    @Test
    fun tapOnHomeAppLaunchesIt() {
        start(mapOf(0 to AppItem(alpha)))
        rule.onNodeWithText("example.alpha", substring = true).performTouchInput { click() }
        assertEquals("com.example.alpha", launched())
    }

    @Test
    fun dragMovesRemovesAndGroups() {
        // The grid has five columns, so cell 0 starts the first row and cells 5 and 6 start the
        // second.
        start(mapOf(0 to ShortcutItem("Link", "https://example.com"), 5 to AppItem(alpha), 6 to AppItem(beta)))
        val link = center("Link")
        // One cell width is (1080 − 60) / 5 = 204 px, since each 10 dp side padding is 30 px at
        // xxhdpi. The link therefore moves from cell 0 to cell 1.
        drag(link) { link + Offset(cellW(), 0f) }
        assertEquals(ShortcutItem("Link", "https://example.com"), HomeLayoutStore.load(ctx)[1])
        // Alpha onto Beta makes a group of both.
        drag(center("example.alpha")) { center("example.beta") }
        // The group takes the cell of the app it was dropped on and lists that app first, then the
        // dragged one. The dragged app's cell 5 is freed.
        assertEquals(GroupItem("Folder", mutableListOf(beta, alpha)), HomeLayoutStore.load(ctx)[6])
        assertEquals(null, HomeLayoutStore.load(ctx)[5])
        // The link onto the remove target is gone.
        drag(center("Link")) { center("UKLONI") }
        assertEquals(setOf(6), HomeLayoutStore.load(ctx).keys)
    }

    @Test
    fun dockSlotOverrideAndReset() {
        start()
        // Long-pressing the first + node opens the picker titled DOCK 1. Choosing beta there
        // stores beta for slot 0.
        rule.onAllNodesWithText("+")[0].performTouchInput { longClick() }
        rule.onNodeWithText("DOCK 1").assertExists()
        rule.onAllNodes(hasClickAction() and hasText("example.beta", substring = true))[0].performClick()
        assertEquals(mapOf(0 to beta), DockStore.load(ctx))
        // Long-pressing the docked icon and choosing ZADANO removes the override, so the dock
        // store is empty again.
        rule.onNodeWithContentDescription("example.beta", substring = true).performTouchInput { longClick() }
        rule.onNodeWithText("ZADANO").performClick()
        assertEquals(emptyMap<Int, String>(), DockStore.load(ctx))
    }

    @Test
    fun drawerSearchLaunchFolderAndDragOut() {
        start()
        // The apps bar's bounds are read before the drawer opens. The drag-out later drops 60 px
        // above its top edge.
        val bar = rule.onNodeWithText("APLIKACIJE").fetchSemanticsNode().boundsInRoot
        rule.onNodeWithText("APLIKACIJE").performClick()
        rule.onNodeWithText("TRAŽI").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("bet")
        rule.onAllNodes(hasClickAction() and hasText("example.alpha", substring = true)).assertCountEquals(0)
        rule.onNode(hasClickAction() and hasText("example.beta", substring = true)).performClick()
        assertEquals("com.example.beta", launched())
        // Launching from the drawer closes it, so the drawer's ODABERI button is gone.
        rule.onNodeWithText("ODABERI").assertDoesNotExist()

        rule.onNodeWithText("APLIKACIJE").performClick()
        rule.onNodeWithText("ODABERI").performClick()
        rule.onNode(hasClickAction() and hasText("example.alpha", substring = true)).performClick()
        rule.onNode(hasClickAction() and hasText("example.beta", substring = true)).performClick()
        // The button counts the two selected apps. The folder keeps them in selection order, alpha
        // then beta, unlike the home group above.
        rule.onNodeWithText("NOVA MAPA (2)").performClick()
        assertEquals(listOf(DrawerFolder("Folder", mutableListOf(alpha, beta))), DrawerStore.load(ctx))
        rule.onNode(hasClickAction() and hasText("Folder")).performClick()
        rule.onNodeWithText("OBRIŠI").performClick()
        assertEquals(emptyList<DrawerFolder>(), DrawerStore.load(ctx))
        // An app dragged out of the drawer lands on the home grid, and the drawer closes.
        drag(center("example.alpha")) { Offset(60f, bar.top - 60f) }
        assertEquals(listOf(AppItem(alpha)), HomeLayoutStore.load(ctx).values.toList())
        rule.onNodeWithText("ODABERI").assertDoesNotExist()
    }

    @Test
    fun widgetIsBoundConfiguredPlacedAndRemoved() {
        // A configure component is set, so placing this widget runs a configuration request after
        // the bind request.
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(ctx, TasksWidgetProvider::class.java)
            configure = ComponentName(ctx.packageName, "com.example.Configure")
            minWidth = 300; minHeight = 100
            providerInfo = ActivityInfo().apply { nonLocalizedLabel = "Zadaci"; applicationInfo = ctx.applicationInfo }
        }
        shadowOf(AppWidgetManager.getInstance(ctx)).addInstalledProvider(info)
        addWidgetInLastRow(start())
        val (cell, placed) = HomeLayoutStore.load(ctx).entries.single()
        // The span matches defaultSpan for five columns and is wider than one cell. In the second
        // case below it would therefore reach cell + 1, where the app sits, so the widget is not
        // placed.
        assertEquals(LauncherWidgets.defaultSpan(info, 5), (placed as WidgetItem).w to placed.h)
        assertTrue(placed.w > 1)
        rule.onNodeWithContentDescription("Widget").performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText("UKLONI").performClick()
        assertTrue(HomeLayoutStore.load(ctx).isEmpty())
        // A span that would cover the app in the next cell is not placed.
        scenario?.close()
        addWidgetInLastRow(start(mapOf(cell + 1 to AppItem(alpha))))
        assertEquals(mapOf(cell + 1 to AppItem(alpha)), HomeLayoutStore.load(ctx))
    }

    /** Long-presses an empty cell of the grid's last row, just above the apps bar, and adds "Zadaci" there. */
    private fun addWidgetInLastRow(scenario: ActivityScenario<LauncherActivity>) {
        val bar = rule.onNodeWithText("APLIKACIJE").fetchSemanticsNode().boundsInRoot
        // x = 60 px lies in the first 204 px column, and 60 px above the bar's top lies inside the
        // last grid row.
        rule.onRoot().performTouchInput { longClick(Offset(60f, bar.top - 60f)) }
        rule.onNodeWithText("Zadaci").performClick()
        // The system asks the user to allow the bind, then the widget's configuration runs.
        for (action in listOf(AppWidgetManager.ACTION_APPWIDGET_BIND, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivityForResult
                // Each request must be the next activity started for a result, bind before
                // configure, and is answered RESULT_OK with an empty intent.
                assertEquals(action, started.intent.action)
                shadowOf(it).callOnActivityResult(started.requestCode, Activity.RESULT_OK, Intent())
            }
            // Idling lets the launcher handle the bind result and start the configure request
            // before the next round looks for it.
            rule.waitForIdle()
        }
    }

    @Test
    fun clockLongTapTogglesThemeAndPersistsIt() {
        start()
        val now = Calendar.getInstance()
        // The expected text is computed through Lcars.stardate from today's year and day of year.
        // It is matched as a substring of the clock's text.
        val stardate = Lcars.stardate(now.get(Calendar.YEAR), now.get(Calendar.DAY_OF_YEAR))
        rule.onNodeWithText(stardate, substring = true).performTouchInput { longClick() }
        // This read defaults to true, so getting false shows that the long tap both turned the
        // dark theme off and stored it.
        assertEquals(false, ctx.getSharedPreferences("lcars_launcher", Context.MODE_PRIVATE).getBoolean(DARK_THEME_KEY, true))
        rule.onNodeWithText(stardate, substring = true).performClick()
        assertEquals("/budilica3", shadowOf(ctx).nextStartedActivity.getStringExtra("open_path"))
    }

    @Test
    fun mediaHeaderFollowsThePlayingSession() {
        // A controller on a new session gets a title and a playing state. It is added to the
        // session manager before launch, so the header finds it at start.
        val controller = MediaController(ctx, MediaSession(ctx, "player").sessionToken)
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Pjesma").build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(ctx.getSystemService(MediaSessionManager::class.java)!!).addController(controller)
        start()
        rule.onNodeWithText("Pjesma").assertExists()
        // The header shows ⏸ while playing. After the paused state and a new title arrive through
        // the controller's callbacks, ▶ and the new title appear.
        rule.onNodeWithText("⏸").assertExists()
        shadowOf(controller).executeOnPlaybackStateChanged(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 0f).build())
        shadowOf(controller).executeOnMetadataChanged(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Druga").build())
        rule.onNodeWithText("Druga").assertExists()
        rule.onNodeWithText("▶").assertExists()
    }

    @Test
    fun notificationListenerRefreshesDatetimeWidgetAndKeepsChats() {
        // Widget id 7 is bound to the date-time provider, so the update broadcast can be checked
        // for exactly that id.
        shadowOf(AppWidgetManager.getInstance(ctx)).addBoundWidget(
            7, AppWidgetProviderInfo().apply { provider = ComponentName(ctx, DatetimeWidgetProvider::class.java) },
        )
        val listener = Robolectric.setupService(NandroidNotificationListener::class.java)
        // This notification carries only a media session entry in its extras. Posting it must
        // yield exactly one APPWIDGET_UPDATE broadcast, which single() enforces, aimed at the
        // date-time provider with the id array [7].
        val media = Notification().apply { extras.putString(Notification.EXTRA_MEDIA_SESSION, "token") }
        listener.onNotificationPosted(sbn("com.spotify.music", media))
        val update = shadowOf(ctx).broadcastIntents.single { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals(DatetimeWidgetProvider::class.java.name, update.component?.className)
        assertTrue(update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.contentEquals(intArrayOf(7)))

        // For a chat notification, the recent entry holds the app's display name derived from the
        // package, the title as sender, and the content text.
        val chat = Notification.Builder(ctx, "chat").setContentTitle("Ana").setContentText("Stižem").build()
        listener.onNotificationPosted(sbn("com.whatsapp", chat))
        val recent = NandroidNotificationListener.getRecent().first()
        assertEquals(listOf("WhatsApp", "Ana", "Stižem"), listOf(recent.app, recent.sender, recent.text))
    }

    /**
     * The arguments after the notification id are: no tag, uid 0, initial pid 0, the notification,
     * the current user, no override group key, and the current time as post time.
     */
    private fun sbn(pkg: String, n: Notification) =
        StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
}
