/*
 * Calendar view modes for day, week and month, each with its on-screen label.
 */
package com.alvevex.auto

enum class CalView(val label: String) { DAY("DAN"), WEEK("TJEDAN"), MONTH("MJESEC") }
