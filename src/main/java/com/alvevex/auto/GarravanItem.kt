/*
 * One list item with done state, position, and optional quantity and note.
 */
package com.alvevex.auto

data class GarravanItem(val id: Int, val text: String, val done: Boolean, val position: Int, val qty: String?, val note: String?)
