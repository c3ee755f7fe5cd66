/*
 * Bridges the web UI and the native playback surfaces. update copies the track sent from the web
 * into XdState, refreshes the running XdMediaService or starts it, and then redraws the widget;
 * stop clears the playing flag and tears the service down. The static instance, set in load and
 * cleared in handleOnDestroy, is how the receiver and the media session reach the web side through
 * dispatch. Audio output changes are also reported as "output" events, and getOutput picks the
 * highest-ranked output device.
 */
package com.lanrivia.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "XdMedia")
public class XdMediaPlugin extends Plugin {

    /**
     * Static because the receiver and the media session have no reference to the plugin; a null
     * value makes dispatch return false.
     */
    private static XdMediaPlugin instance;
    private AudioManager audio;

    /** Notified when audio outputs change. */
    private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            // The event carries no data, so the web side only learns that the outputs changed and
            // must call getOutput for the details.
            notifyListeners("output", new JSObject());
        }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            notifyListeners("output", new JSObject());
        }
    };

    @Override
    public void load() {
        instance = this;
        audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // A null handler delivers the callbacks on the main looper; the callback must be
        // unregistered in handleOnDestroy, or it would keep firing after the plugin is gone.
        audio.registerAudioDeviceCallback(deviceCallback, null);
    }

    /** Priority of an output device for picking the "best" playback target. */
    private static int rank(int type) {
        // Higher wins: Bluetooth/BLE/hearing aid 4, USB 3, wired 2, built-in speaker 1; any other
        // type gets 0 and loses even to the speaker.
        switch (type) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_HEARING_AID:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return 4;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return 3;
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return 2;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return 1;
            default:
                return 0;
        }
    }

    /** Current preferred output (name + kind). */
    @PluginMethod
    public void getOutput(PluginCall call) {
        AudioDeviceInfo best = null;
        for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            // The strict comparison keeps the first device among equal ranks. Example: outputs
            // [speaker 1, A2DP 4, USB 3] give best = A2DP, so r = 4 and kind = "bluetooth".
            if (best == null || rank(d.getType()) > rank(best.getType())) best = d;
        }
        // With no output devices r becomes 1. A best device of unlisted type gives r = 0; both end
        // up as kind "speaker".
        int r = best == null ? 1 : rank(best.getType());
        String kind = r == 4 ? "bluetooth" : r == 3 ? "usb" : r == 2 ? "wired" : "speaker";

        CharSequence product = best == null ? null : best.getProductName();
        String name;
        // Rank 0–1 is always "Phone speaker" and wired is always the generic name, with its
        // product name ignored; Bluetooth and USB use the product name when it is non-empty, else
        // "Audio device".
        if (r <= 1) name = "Phone speaker";
        else if (product != null && product.length() > 0 && r != 2) name = product.toString();
        else if (r == 2) name = "Wired headphones";
        else name = "Audio device";

        JSObject res = new JSObject();
        res.put("name", name);
        res.put("kind", kind);
        call.resolve(res);
    }

    /** Plugin destroyed: stop playback state, service and refresh the widget. */
    @Override
    protected void handleOnDestroy() {
        // Cleared first so a button broadcast arriving during teardown falls back to opening the
        // app.
        instance = null;
        audio.unregisterAudioDeviceCallback(deviceCallback);
        XdState.playing = false;
        Context ctx = getContext();
        ctx.stopService(new Intent(ctx, XdMediaService.class));
        XdWidget.refresh(ctx);
    }

    /** Forwards a button press (notification/widget/media session) to the web UI. */
    static boolean dispatch(String action) {
        XdMediaPlugin inst = instance;
        if (inst == null) return false;
        JSObject data = new JSObject();
        data.put("action", action);
        inst.notifyListeners("action", data);
        return true;
    }

    /** Pushes the current track from the web UI. */
    @PluginMethod
    public void update(PluginCall call) {
        Context ctx = getContext();
        // Missing keys default to empty text, false and 0. Position and duration arrive in seconds
        // and are truncated to milliseconds, e.g. 12.3456 becomes 12345.
        XdState.title = call.getString("title", "");
        XdState.artist = call.getString("artist", "");
        // Boolean.TRUE.equals treats a null result as false.
        XdState.playing = Boolean.TRUE.equals(call.getBoolean("playing", false));
        XdState.positionMs = (long) (call.getDouble("position", 0d) * 1000d);
        XdState.durationMs = (long) (call.getDouble("duration", 0d) * 1000d);
        // Returns at once; a changed image loads on its own thread, which refreshes the
        // notification and widget when it finishes.
        XdState.setArtwork(ctx, call.getString("artwork", ""));

        // false means the service is not running; starting it runs onStartCommand, which shows the
        // notification from the state just written.
        if (!XdMediaService.refresh()) {
            try {
                ContextCompat.startForegroundService(
                    ctx, new Intent(ctx, XdMediaService.class)
                );
            } catch (Exception ignored) {
                // Background start not allowed: the widget still updates below.
            }
        }
        XdWidget.refresh(ctx);
        call.resolve();
    }

    /** Clears the notification, widget and native state. */
    @PluginMethod
    public void stop(PluginCall call) {
        // Cleared before the widget refresh so the widget shows the play icon.
        XdState.playing = false;
        getContext().stopService(new Intent(getContext(), XdMediaService.class));
        XdWidget.refresh(getContext());
        call.resolve();
    }
}
