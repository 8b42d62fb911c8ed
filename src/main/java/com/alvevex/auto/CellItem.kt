package com.alvevex.auto

// Model ćelije u mreži.
sealed interface CellItem
