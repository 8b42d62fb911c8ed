/*
 * Undoes an active-media effect when it leaves composition: it detaches the callback from whatever
 * controller the shared ref holds at that moment, then removes the sessions listener.
 */
package com.alvevex.auto

import android.media.session.MediaController
import android.media.session.MediaSessionManager
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

/** Unregisters the live callback + sessions listener on dispose. */
class ActiveMediaDisposable(
    val bound: Ref.ObjectRef<MediaController?>,
    val cb: ActiveMediaCallback,
    val sessionManager: MediaSessionManager,
    val onSessions: MediaSessionManager.OnActiveSessionsChangedListener,
) : DisposableEffectResult {
    override fun dispose() {
        // If the ref is null, no callback is unregistered.
        bound.element?.unregisterCallback(cb)
        // Any exception from removing the listener is swallowed, so disposal still completes.
        try { sessionManager.removeOnActiveSessionsChangedListener(onSessions) } catch (_: Exception) {}
    }
}
