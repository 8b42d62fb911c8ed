/*
 * No-argument action that calls openGarravan with the key "budilica3".
 */
package com.alvevex.auto

import android.content.Context

internal class OpenBudilica3Action(private val ctx: Context) : () -> Unit {
    override fun invoke() { openGarravan(ctx, "budilica3") }
}
