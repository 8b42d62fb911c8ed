package com.alvevex.auto

// Una fascia oraria: evento del livello o time-block di un task reale (taskId).
// layerId/calendar/color: appartenenza al livello; i default valgono per i
// payload che non li portano.
data class GarravanSlot(
    val start: String,
    val end: String,
    val title: String,
    val source: String,
    val taskId: Int?,
    val done: Boolean,
    val isNow: Boolean,
    val isPast: Boolean,
    val layerId: String? = null,
    val calendar: String? = null,
    val color: String? = null, // colore del livello
    val priority: Int = 2,
)
