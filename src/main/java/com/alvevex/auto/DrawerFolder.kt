/*
 * A named folder holding an ordered, mutable list of string keys.
 */
package com.alvevex.auto

data class DrawerFolder(val name: String, val keys: MutableList<String>)
