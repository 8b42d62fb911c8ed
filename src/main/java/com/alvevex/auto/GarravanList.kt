package com.alvevex.auto

// Una lista (tabella temporanea).
data class GarravanList(
    val id: Int,
    val name: String,
    val kind: String,
    val items: Int,       // voci totali
    val open: Int,        // task aperti totali
    val openUrl: String   // URL per aprire la lista
)
