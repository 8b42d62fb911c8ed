/*
 * Copies a media controller's title and playing status into two Compose states, so whatever reads
 * them recomposes on each session change.
 */
package com.alvevex.auto

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import androidx.compose.runtime.MutableState

/** Live MediaController callback feeding the active-media header state. */
class ActiveMediaCallback(
    val titleState: MutableState<String?>,
    val playingState: MutableState<Boolean>,
) : MediaController.Callback() {
    override fun onMetadataChanged(metadata: MediaMetadata?) {
        // A null metadata or a missing title both clear the title state to null.
        titleState.value = metadata?.getText(MediaMetadata.METADATA_KEY_TITLE)?.toString()
    }

    override fun onPlaybackStateChanged(state: PlaybackState?) {
        // A null state, paused, buffering or any other state all count as not playing.
        playingState.value = state?.state == PlaybackState.STATE_PLAYING
    }
}
