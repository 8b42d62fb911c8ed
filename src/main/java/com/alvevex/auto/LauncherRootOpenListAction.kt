package com.alvevex.auto

import android.content.Context

// Oeffnet Garravan in der Ansicht "liste".
class LauncherRootOpenListAction(private val ctx: Context) : Function0<Unit> {
    /**
     * The view name is a literal and must match what openGarravan accepts.
     */
    override fun invoke() { openGarravan(ctx, "liste") }
}
