package com.alvevex.auto

// Tipi PURI. Nessuna I/O, nessun import Android.
data class GarravanLayer(
    val id: String,
    val name: String,
    val color: String,
    val kind: String,
    val primary: Boolean, // il livello da mostrare al primo caricamento
)
