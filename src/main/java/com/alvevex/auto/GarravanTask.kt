package com.alvevex.auto

// Un task del giorno (id reale usato per aprire).
// waiting: attesa su terzi. gravity/gravityPct: peso della voce, facoltativo.
data class GarravanTask(
    val id: Int,
    val title: String,
    val dueLabel: String?, // data di scadenza, se presente
    val dueH: String?,     // orario, se presente
    val priority: Int,
    val isOverdue: Boolean,
    val category: String,
    val waiting: Boolean = false,
    val gravity: Int? = null,
    val gravityPct: Int? = null,
)
