/*
 * A named cell item carrying an ordered, mutable list of string keys.
 */
package com.alvevex.auto

data class GroupItem(val name: String, val keys: MutableList<String>) : CellItem
