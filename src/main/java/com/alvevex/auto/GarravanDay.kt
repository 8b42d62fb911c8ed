/*
 * Groups one day's layers and slots into a single value.
 */
package com.alvevex.auto

data class GarravanDay(
    val layers: List<GarravanLayer>,
    val slots: List<GarravanSlot>
)
