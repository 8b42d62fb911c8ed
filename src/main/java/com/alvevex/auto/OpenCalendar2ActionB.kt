package com.alvevex.auto

import android.content.Context

internal class OpenCalendar2ActionB(private val ctx: Context) : () -> Unit {
    /**
     * Behaves identically to OpenCalendar2Action; both pass "calendar2" to openGarravan.
     */
    override fun invoke() { openGarravan(ctx, "calendar2") }
}
