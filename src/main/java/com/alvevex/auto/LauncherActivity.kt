/*
 * Starts the launcher by setting the activity's Compose content to LcarsScreen when it is created.
 */
package com.alvevex.auto

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class LauncherActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LcarsScreen() }
    }
}
