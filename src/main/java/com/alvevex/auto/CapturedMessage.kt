package com.alvevex.auto

import android.service.notification.StatusBarNotification

/** A captured chat message together with its original StatusBarNotification. */
data class CapturedMessage(
    val app: String,
    val sender: String,
    val text: String,
    val timestampMs: Long,
    val sbn: StatusBarNotification
)
