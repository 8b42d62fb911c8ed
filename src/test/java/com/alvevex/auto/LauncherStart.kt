/*
 * The compose rule creates the activity before the test body runs. After idling, the texts are
 * read from the semantics tree. The picture comes from drawing the window's decor view into a
 * bitmap, which native graphics mode renders to real pixels.
 */
package com.alvevex.auto

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The launcher's start command (see README): starts and idles LauncherActivity under Robolectric,
 * prints the texts it shows and saves target/screens/LauncherActivity.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class LauncherStart {
    @get:Rule val rule = createAndroidComposeRule<LauncherActivity>()

    @Test
    fun launcherActivity() {
        rule.waitForIdle()
        // The unmerged tree yields every text node separately. Text holds a list of strings per
        // node, so flatMap gathers them into one list in tree order.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("LauncherActivity shows: " + texts.joinToString(" | "))
        val root = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the file shows the whole window.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val f = File("target/screens/LauncherActivity.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality value of 100 has no effect.
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: " + f.absolutePath)
    }
}
