package com.garravan.app.widgets;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;

import com.alvevex.auto.NandroidNotificationListener;

import java.util.List;

/** Shared MediaSession source for media widget actions and rendering. */
final class WidgetMedia {
    private WidgetMedia() {}

    /**
     * Prefers the first session that is playing, paused or buffering, else the first session.
     * Returns null when there are none or the lookup throws, e.g. when notification access is not
     * granted.
     */
    static MediaController active(Context c) {
        try {
            MediaSessionManager mgr =
                (MediaSessionManager) c.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (mgr == null) return null;
            List<MediaController> sessions =
                mgr.getActiveSessions(new ComponentName(c, NandroidNotificationListener.class));
            if (sessions == null || sessions.isEmpty()) return null;
            for (MediaController mc : sessions) {
                PlaybackState ps = mc.getPlaybackState();
                if (ps != null && (ps.getState() == PlaybackState.STATE_PLAYING
                        || ps.getState() == PlaybackState.STATE_PAUSED
                        || ps.getState() == PlaybackState.STATE_BUFFERING)) return mc;
            }
            return sessions.get(0);
        } catch (Throwable t) { return null; }
    }

    /**
     * True when any enabled listener belongs to this package. If reading the setting throws,
     * access is reported as granted.
     */
    static boolean hasNotificationAccess(Context c) {
        try {
            String flat = Settings.Secure.getString(c.getContentResolver(),
                "enabled_notification_listeners");
            if (flat == null || flat.isEmpty()) return false;
            String pkg = c.getPackageName();
            for (String s : flat.split(":")) {
                ComponentName cn = ComponentName.unflattenFromString(s);
                if (cn != null && pkg.equals(cn.getPackageName())) return true;
            }
            return false;
        } catch (Throwable t) { return true; }
    }

    static boolean isPlaying(MediaController mc) {
        try {
            PlaybackState ps = mc.getPlaybackState();
            // Only STATE_PLAYING counts. Buffering or paused sessions show the play icon and
            // toggle to play.
            return ps != null && ps.getState() == PlaybackState.STATE_PLAYING;
        } catch (Throwable t) { return false; }
    }
}
