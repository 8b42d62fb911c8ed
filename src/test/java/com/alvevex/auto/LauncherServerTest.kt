package com.alvevex.auto

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garravan.app.BuildConfig
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.GarravanServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path

/** The tasks panel, calendar and lists pages against the server stand-in (jobs 23 to 25). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h640dp-xxhdpi")
class LauncherServerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: GarravanServer

    @Before
    fun setUp() {
        // The stand-in where the build's garravan.url setting points BuildConfig.GARRAVAN_URL.
        server = GarravanServer.start(Path.of("stubs/server-data.json"), URI(BuildConfig.GARRAVAN_URL).port)
    }

    @After
    fun tearDown() = server.stop()

    private fun start() = ActivityScenario.launch(LauncherActivity::class.java).also { rule.waitForIdle() }

    private fun waitFor(yes: Boolean = true, m: () -> SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(m()).fetchSemanticsNodes().isNotEmpty() == yes }

    private fun shown(text: String, yes: Boolean = true) = waitFor(yes) { hasText(text) }

    /** Nodes level with the one showing text: that list item's row. */
    private fun inRowOf(text: String): SemanticsMatcher {
        val y = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y
        return SemanticsMatcher("in the row of $text") { y in it.boundsInRoot.top..it.boundsInRoot.bottom }
    }

    private fun openedPath() = shadowOf(ctx).nextStartedActivity?.getStringExtra("open_path")

    @Test
    fun tasksPanelListsCompletesAndOpensTasksAndFallsBackToTheCacheOffline() {
        val scenario = start()
        shown("Pay the electricity bill")
        // A task with no due hour (JSON null) shows its due day alone.
        shown("Book the dentist")
        rule.onAllNodesWithText("null", substring = true).assertCountEquals(0)
        rule.onNodeWithText("Pay the electricity bill").performClick()
        rule.onNodeWithText("ZAVRŠI").performClick()
        shown("Pay the electricity bill", yes = false)
        rule.onNodeWithText("Send the quarterly report").performClick()
        rule.onNodeWithText("OTVORI").performClick()
        assertEquals("/task/2", openedPath())

        server.stop()
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        shown("OFFLINE")
        rule.onNodeWithText("Send the quarterly report").assertExists()
    }

    @Test
    fun calendarShowsTheDaySlotsAndASlotOpensItsModal() {
        start()
        rule.onRoot().performTouchInput { swipeRight() }
        shown("Send the quarterly report")
        // A slot in no layer (layer, calendar and colour null) shows with its time alone.
        shown("Lunch")
        rule.onAllNodesWithText("null", substring = true).assertCountEquals(0)
        // Only the primary layer shows at first; its chip toggles the other layer in.
        rule.onNodeWithText("Grandma visiting").assertDoesNotExist()
        rule.onNodeWithText("Family").performClick()
        shown("Grandma visiting")
        // The task's slot (the home page beside it lists the task too) opens the task modal.
        rule.onNodeWithText("09:00–10:00 · Tasks").performClick()
        rule.onNodeWithText("ZAVRŠI").assertExists()
        rule.onNodeWithText("ZATVORI").performClick()
        rule.onNodeWithText("Grandma visiting").performClick()
        rule.onNodeWithText("OTVORI").performClick()
        assertEquals("/calendar2", openedPath())
    }

    @Test
    fun listsPageAddsTogglesAndDeletesAnItem() {
        val scenario = start()
        rule.onRoot().performTouchInput { swipeLeft() }
        shown("Shopping")
        rule.onNodeWithText("Shopping").performClick()
        shown("Milk")
        rule.onNode(hasSetTextAction()).performTextInput("Eggs")
        rule.onNodeWithText("DODAJ").performClick()
        shown("Eggs")
        rule.onNode(hasText("○") and inRowOf("Milk")).performClick()
        waitFor { hasText("✓") and inRowOf("Milk") }
        rule.onNode(hasText("✕") and inRowOf("Bread")).performClick()
        shown("Bread", yes = false)
        // The server's list as the app's client reads it, once the calls have landed.
        rule.waitUntil(10_000) { GarravanClient.listItems(1)?.map { it.text to it.done } == listOf("Eggs" to false, "Milk" to true) }

        // A server that answers 200 with text that is no JSON leaves the cached lists in place.
        server.stop()
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", URI(BuildConfig.GARRAVAN_URL).port), 0)
        busy.createContext("/") { ex -> ex.sendResponseHeaders(200, 6); ex.responseBody.write("<html>".toByteArray()); ex.close() }
        busy.start()
        try {
            scenario.recreate()
            rule.onRoot().performTouchInput { swipeLeft() }
            shown("Shopping")
        } finally {
            busy.stop(0)
        }
    }
}
