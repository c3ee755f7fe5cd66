/*
 * Foreground service that keeps the playback notification and a MediaSession in step with XdState.
 * The static instance is set in onCreate and cleared in onDestroy, so refresh only redraws while
 * the service exists; show rebuilds the session metadata, the playback state and the notification
 * from XdState on every call. Session callbacks and notification buttons both end up in
 * XdMediaPlugin.dispatch. While paused, the notification is detached from the service so it can be
 * dismissed; onDestroy releases the session and cancels the notification.
 */
package com.lanrivia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

/**
 * Foreground service that shows the playback notification and owns the
 * MediaSession (lock screen, headset buttons, notification media style).
 */
public class XdMediaService extends Service {

    private static final String CHANNEL = "playback";
    /**
     * The same id is used by startForeground, the fallback notify and cancel, so all of them
     * address one notification.
     */
    private static final int ID = 41;

    private static XdMediaService instance;

    private MediaSessionCompat session;

    /** Refreshes the notification with the current app state. */
    static boolean refresh() {
        XdMediaService inst = instance;
        if (inst == null) return false;
        inst.show();
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26; IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Playback",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        session = new MediaSessionCompat(this, "LanriVia");
        // Lock screen and headset controls arrive here; dispatch's result is ignored, so with no
        // plugin loaded these presses do nothing, unlike the notification buttons.
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { XdMediaPlugin.dispatch("play"); }
            @Override public void onPause() { XdMediaPlugin.dispatch("pause"); }
            @Override public void onSkipToNext() { XdMediaPlugin.dispatch("next"); }
            @Override public void onSkipToPrevious() { XdMediaPlugin.dispatch("prev"); }
        });
        session.setActive(true);
        // Set last, so refresh cannot reach show before the session exists.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        show();
        // If the process is killed, the system does not recreate the service; it comes back only
        // when update starts it again.
        return START_NOT_STICKY;
    }

    private void show() {
        boolean playing = XdState.playing;

        session.setMetadata(new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, XdState.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, XdState.artist)
            .putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION,
                XdState.durationMs > 0 ? XdState.durationMs : -1L
            )
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, XdState.art)
            .build());

        // A speed of 0 while paused keeps controllers from advancing the position; 1 while playing
        // lets them extrapolate from positionMs.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            )
            .setState(
                playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                XdState.positionMs, // frozen position while paused
                playing ? 1f : 0f
            )
            .build());

        // The compact view indices 0, 1, 2 refer to the actions in the order they are added (prev,
        // toggle, next), so reordering the actions also changes the compact view.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_xd_note)
            .setContentTitle(XdState.title)
            .setContentText(XdState.artist)
            .setLargeIcon(XdState.art)
            .setContentIntent(XdActionReceiver.open(this))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .addAction(
                R.drawable.ic_xd_prev, "Previous",
                XdActionReceiver.pending(this, "prev", 1)
            )
            .addAction(
                playing ? R.drawable.ic_xd_pause : R.drawable.ic_xd_play,
                playing ? "Pause" : "Play",
                XdActionReceiver.pending(this, "toggle", 2)
            )
            .addAction(
                R.drawable.ic_xd_next, "Next",
                XdActionReceiver.pending(this, "next", 3)
            )
            .setStyle(new MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2))
            .build();

        try {
            // Runs on every show, paused or not, because a service launched with
            // startForegroundService must call startForeground; the media playback type applies
            // from API 29, and 0 is passed below that.
            ServiceCompat.startForeground(
                this, ID, notification,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0
            );
            // DETACH leaves the notification visible but no longer tied to the service, so the
            // user can swipe it away while paused.
            if (!playing) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        } catch (Exception e) {
            // If the system refuses to promote the service, still show the notification.
            getSystemService(NotificationManager.class).notify(ID, notification);
        }
    }

    /** Task removed from recents: release everything. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // stopSelf leads to onDestroy, which releases the session and cancels the notification.
        // Cleared before the widget refresh so it shows the play icon, as in handleOnDestroy.
        XdState.playing = false;
        // Leads to onDestroy, which releases the session and cancels the notification.
        stopSelf();
        XdWidget.refresh(this);
    }

    @Override
    public void onDestroy() {
        instance = null;
        session.setActive(false);
        session.release();
        // Needed because a detached notification would otherwise stay visible after the service
        // ends.
        getSystemService(NotificationManager.class).cancel(ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
