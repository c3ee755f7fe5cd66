/*
 * Drives each job of the app from where it starts, then checks what the notification, media
 * session, widget and listeners show. The jobs start from a web-layer call through the bridge, a
 * notification or widget button, a media-session command, or Android destroying the activity or
 * removing the task. Each test begins with the harness's launched activity, whose "action" and
 * "output" listeners record into events. The harness's close clears XdState's title, artist and
 * artwork afterwards, so tests that set XdState directly leave the next test clean. Update comes
 * before runService, because runService builds the service from the intent the app started.
 */
package com.lanrivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.AudioDeviceInfo;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** Each thing the app does, run from where it starts: the web layer, a button or Android. */
public class JobsTest extends AppHarness {

    @Test
    public void appStartLoadsPlugin() {
        assertTrue(activity.get().getPlugin("XdMedia") instanceof XdMediaPlugin);
        // With the plugin loaded, dispatch returns true and the action is already in events
        // without idling the main looper, so delivery here is synchronous.
        assertTrue(XdMediaPlugin.dispatch("next"));
        assertEquals(List.of("next"), events);
    }

    @Test
    public void updateShowsNowPlaying() throws Exception {
        int widget = placeWidget();
        // Position and duration arrive in seconds: the checks expect 12.5 s as 12500 ms in XdState
        // and 200 s as 200000 ms in the session metadata.
        assertNotNull(call("update", "{title:'Song',artist:'Band',playing:true,position:12.5,duration:200}"));
        assertEquals(12500, XdState.positionMs);
        Notification n = runService();
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", n.extras.getString(Notification.EXTRA_TEXT));
        // Playing true makes the middle action read Pause; the paused case in RulesTest expects
        // Play.
        assertEquals("Previous Pause Next", n.actions[0].title + " " + n.actions[1].title + " " + n.actions[2].title);
        // While playing, the notification is ongoing; the paused case expects this flag cleared.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Song", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(200_000, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session().getController().getPlaybackState().getState());
        assertEquals("Song", text(widget(widget), R.id.xd_title));
    }

    @Test
    public void artworkReachesNotificationSessionAndWidget() throws Throwable {
        int widget = placeWidget();
        // andWait joins the artwork load that update starts, so XdState.art is set before it is
        // read. A 600 by 300 source comes out 256 by 256, so proportions are not kept here.
        andWait(() -> call("update", "{title:'Song',playing:true,artwork:'" + dataUri(600, 300) + "'}"));
        assertEquals(256, XdState.art.getWidth());
        assertEquals(256, XdState.art.getHeight());
        assertNotNull(runService().getLargeIcon());
        // The session holds the very bitmap that XdState.art holds.
        assertEquals(XdState.art, metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        assertEquals(256, artWidth(widget(widget)));
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        int widget = placeWidget();
        call("update", "{title:'Song',playing:true}");
        runService();
        // Stop resolves, then the checks expect playing off, a stop request for the service, no
        // notification left and the widget toggle back on play.
        assertNotNull(call("stop", "{}"));
        assertFalse(XdState.playing);
        stopService();
        assertTrue(notifications().isEmpty());
        assertEquals(R.drawable.ic_xd_play, icon(widget(widget), R.id.xd_toggle));
    }

    @Test
    public void getOutputGivesBestDevice() throws Exception {
        // The devices are listed speaker, wired, bluetooth, and bluetooth still wins, so rank
        // decides, not list order.
        assertEquals("Buds/bluetooth", output(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker"),
            device(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Jack"), device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Buds")));
    }

    @Test
    public void outputChangesReachListeners() {
        AudioDeviceInfo usb = device(AudioDeviceInfo.TYPE_USB_HEADSET, "Dac");
        shadowOf(audio()).addOutputDevice(usb, true);
        shadowOf(audio()).removeOutputDevice(usb, true);
        // Adding and then removing one device gives two output events; idle first drains the main
        // looper so queued callbacks have run.
        idle();
        assertEquals(List.of("output", "output"), events);
    }

    @Test
    public void notificationButtonsSendActions() throws Exception {
        call("update", "{title:'Song'}");
        // Sending each pending intent in order yields prev, toggle, next, which fixes the three
        // buttons' order.
        for (Notification.Action action : runService().actions) action.actionIntent.send();
        idle();
        assertEquals(List.of("prev", "toggle", "next"), events);
    }

    /** What Android's session service does for a controller's commands. */
    @Test
    public void mediaControlsSendActions() throws Exception {
        call("update", "{title:'Song',playing:true}");
        runService();
        // mCbStub is the session's binder stub that Android's session service calls; invoking it
        // reflectively acts as a controller such as a headset would.
        Object binder = ReflectionHelpers.getField(session().getMediaSession(), "mCbStub");
        for (String command : new String[] {"onPlay", "onPause", "onNext", "onPrevious"}) {
            ReflectionHelpers.callInstanceMethod(binder, command, ClassParameter.from(String.class, "headset"),
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1));
        }
        idle();
        // The session's play and pause map to separate actions, unlike the notification's single
        // toggle, and onPrevious arrives as prev.
        assertEquals(List.of("play", "pause", "next", "prev"), events);
    }

    @Test
    public void widgetShowsTrackAndSendsButtons() throws Exception {
        // XdState is set before the widget is placed, because placing it is what makes Android ask
        // for its first update.
        XdState.title = "Song";
        XdState.artist = "Band";
        XdState.playing = true;
        View view = widget(placeWidget());
        assertEquals("Song Band", text(view, R.id.xd_title) + " " + text(view, R.id.xd_artist));
        assertEquals(R.drawable.ic_xd_pause, icon(view, R.id.xd_toggle));
        // With no artwork loaded, the art view falls back to the launcher icon.
        assertEquals(R.mipmap.ic_launcher, icon(view, R.id.xd_art));
        view.findViewById(R.id.xd_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        for (int button : new int[] {R.id.xd_prev, R.id.xd_toggle, R.id.xd_next}) view.findViewById(button).performClick();
        idle();
        assertEquals(List.of("prev", "toggle", "next"), events);
    }

    /**
     * The end state once the app lets go: not playing, no notification left and the widget showing
     * play.
     */
    void assertReleased(int widget) {
        assertFalse(XdState.playing);
        assertTrue(notifications().isEmpty());
        assertEquals(R.drawable.ic_xd_play, icon(widget(widget), R.id.xd_toggle));
    }

    @Test
    public void destroyReleasesEverything() throws Exception {
        int widget = placeWidget();
        call("update", "{title:'Song',playing:true}");
        runService();
        // Destroying only the activity, with the service still running, must lead to the service
        // stop that stopService asserts.
        activity.destroy();
        stopService();
        assertReleased(widget);
        // A device change after destroy must reach no listener, so events stays empty.
        shadowOf(audio()).addOutputDevice(device(AudioDeviceInfo.TYPE_USB_HEADSET, "Dac"), true);
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void taskRemovalReleasesEverything() throws Exception {
        int widget = placeWidget();
        call("update", "{title:'Song',playing:true}");
        runService();
        // onTaskRemoved makes the service stop itself; the test then destroys it as Android would.
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        assertReleased(widget);
    }
}
