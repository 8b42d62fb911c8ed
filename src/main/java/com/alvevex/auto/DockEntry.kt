/*
 * Holds one dock slot's label, icon bitmap and the intent it launches.
 */
package com.alvevex.auto

import android.content.Intent
import androidx.compose.ui.graphics.ImageBitmap

data class DockEntry(val label: String, val icon: ImageBitmap, val intent: Intent)
