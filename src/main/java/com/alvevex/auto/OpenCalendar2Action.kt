package com.alvevex.auto

import android.content.Context

internal class OpenCalendar2Action(private val ctx: Context) : () -> Unit {
    /**
     * Does the same as OpenCalendar2ActionB: both pass "calendar2" to openGarravan.
     */
    override fun invoke() { openGarravan(ctx, "calendar2") }
}
