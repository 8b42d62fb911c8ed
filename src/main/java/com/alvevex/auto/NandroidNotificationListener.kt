/*
 * Collects incoming chat notifications from WhatsApp, WhatsApp Business and Viber into a shared
 * in-memory buffer that holds at most 20 messages, and can reply through a notification's own
 * inline reply action. onNotificationPosted pulls a sender and text out of the extras, then add
 * stores them under the buffer's lock. getRecent reads the same companion-level buffer, so every
 * listener instance and caller sees one history. Separately, any posted or removed notification
 * carrying a media session, and each listener connect, asks refreshClockWidget for a throttled
 * update broadcast to DatetimeWidgetProvider.
 */
package com.alvevex.auto

import android.app.Notification
import android.app.RemoteInput
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.garravan.app.widgets.DatetimeWidgetProvider

class NandroidNotificationListener : NotificationListenerService() {

    /**
     * Time of the last widget refresh in milliseconds; starting at 0 lets the first request
     * through the throttle.
     */
    private var lastWidgetRefresh = 0L

    override fun onListenerConnected() {
        refreshClockWidget()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (isMedia(sbn)) refreshClockWidget()
    }

    private fun isMedia(sbn: StatusBarNotification): Boolean =
        runCatching { sbn.notification.extras?.containsKey(Notification.EXTRA_MEDIA_SESSION) == true }
            .getOrDefault(false)

    private fun refreshClockWidget() {
        val now = System.currentTimeMillis()
        // Throttle: after a refresh at 10000, a request at 12000 returns (2000 < 3000), and one at
        // 13000 proceeds. The timestamp is set before the broadcast, so a failed attempt still
        // blocks retries for 3 seconds.
        if (now - lastWidgetRefresh < 3_000L) return
        lastWidgetRefresh = now
        // Failures from the widget manager or the broadcast are swallowed; the returns inside the
        // lambda leave refreshClockWidget.
        runCatching {
            val manager = AppWidgetManager.getInstance(this)
            val ids = manager.getAppWidgetIds(
                ComponentName(this, DatetimeWidgetProvider::class.java)
            ) ?: return
            if (ids.isEmpty()) return
            val intent = Intent(this, DatetimeWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            sendBroadcast(intent)
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (isMedia(sbn)) refreshClockWidget()
        if (sbn.packageName !in WATCH) return
        val extras = sbn.notification.extras ?: return
        val app = appName(sbn.packageName)
        // API 33 and later use the typed getter; older releases fall back to the deprecated
        // untyped one.
        val msgs: Array<out Parcelable>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            extras.getParcelableArray(Notification.EXTRA_MESSAGES, Bundle::class.java)
        else
            @Suppress("DEPRECATION") extras.getParcelableArray(Notification.EXTRA_MESSAGES)

        if (msgs != null && msgs.isNotEmpty()) {
            // Only the last entry of the messaging-style array is captured; if it is not a Bundle,
            // the notification is ignored.
            val b = msgs.last() as? Bundle ?: return
            // When the entry has no sender, the notification title is used; with neither, nothing
            // is stored.
            val sender = b.getCharSequence("sender")?.toString() ?: extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return
            val text   = b.getCharSequence("text")?.toString() ?: return
            add(CapturedMessage(app, sender, text, System.currentTimeMillis(), sbn))
        } else {
            // Notifications without a message array use the title as sender and the main text as
            // body.
            val sender = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return
            val text   = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: return
            add(CapturedMessage(app, sender, text, System.currentTimeMillis(), sbn))
        }
    }

    private fun add(msg: CapturedMessage) {
        synchronized(buffer) {
            buffer.addLast(msg)
            // Keeps a FIFO of 20: adding a 21st message drops the oldest.
            if (buffer.size > 20) buffer.removeFirst()
        }
        Log.d(TAG, "${msg.app}/${msg.sender}: ${msg.text.take(60)}")
    }

    companion object {
        private const val TAG = "NandroidNL"
        private val WATCH = setOf("com.whatsapp", "com.whatsapp.w4b", "com.viber.voip")

        /**
         * Shared by all instances and guarded by synchronized in both add and getRecent.
         */
        private val buffer = ArrayDeque<CapturedMessage>(20)

        // Latest captured messages, newest first
        fun getRecent(limit: Int = 5): List<CapturedMessage> =
            synchronized(buffer) { buffer.toList().takeLast(limit).reversed() }

        /**
         * Uses the first action that has remote inputs and fills only the first input's result key
         * with the reply. It returns false when no such action exists or the send throws.
         */
        fun replyTo(context: Context, sbn: StatusBarNotification, replyText: String): Boolean {
            val action = sbn.notification.actions
                ?.firstOrNull { it.remoteInputs?.isNotEmpty() == true }
                ?: return false
            val ri = action.remoteInputs[0]
            return try {
                val intent = Intent()
                val results = Bundle().also { it.putCharSequence(ri.resultKey, replyText) }
                RemoteInput.addResultsToIntent(action.remoteInputs, intent, results)
                action.actionIntent.send(context, 0, intent)
                Log.d(TAG, "Reply sent to ${sbn.packageName}")
                true
            } catch (e: Exception) { Log.e(TAG, "Reply failed", e); false }
        }

        /**
         * Unknown packages keep their package name as the displayed app.
         */
        private fun appName(pkg: String) = when (pkg) {
            "com.whatsapp", "com.whatsapp.w4b" -> "WhatsApp"
            "com.viber.voip"                   -> "Viber"
            else                               -> pkg
        }
    }
}
