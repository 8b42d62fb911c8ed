package com.alvevex.auto

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

// Risoluzione difensiva: ogni app assente si scarta da sola.
object DockApps {
    fun resolve(context: Context): List<DockEntry> {
        val pm = context.packageManager
        val candidates = buildList<Intent> {
            add(Intent(Intent.ACTION_DIAL))
            // SMS/chat: l'app SMS di default del telefono.
            Telephony.Sms.getDefaultSmsPackage(context)
                ?.let { pm.getLaunchIntentForPackage(it) }?.let { add(it) }
            add(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")))
            add(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
            add(Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI))
        }
        // Dock order follows candidate order.
        return candidates.mapNotNull { intent ->
            try {
                // A null match means no installed app handles this intent, so the entry is
                // dropped. With several handlers and no default the system chooser resolves; the
                // first handler stands in for it.
                val handlers = pm.queryIntentActivities(intent, 0)
                val info = pm.resolveActivity(intent, 0)
                    ?.takeIf { r -> handlers.any { it.activityInfo.name == r.activityInfo?.name } }
                    ?: handlers.firstOrNull() ?: return@mapNotNull null
                val ai = info.activityInfo ?: return@mapNotNull null
                // Pinning the resolved component opens that activity directly; NEW_TASK lets the
                // launch start from a non-Activity context.
                val launch = Intent(intent)
                    .setComponent(ComponentName(ai.packageName, ai.name))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                DockEntry(
                    label = info.loadLabel(pm).toString(),
                    icon = info.loadIcon(pm).toBitmap(120, 120).asImageBitmap(),
                    intent = launch
                )
            } catch (e: Exception) {
                // Any failure while loading label or icon drops only this entry, not the whole
                // dock.
                null
            }
        }
    }
}
