package com.lanrivia.app;

import android.app.Notification;
import android.view.View;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start, not part of the test run: MainActivity launched under Robolectric, a placed
 * widget, the track of -Dtitle and -Dartist pushed through the bridge to XdMedia.update as the web
 * layer does, then what the notification and the widget show printed.
 */
public class Start extends AppHarness {

    @Test
    public void start() throws Exception {
        int widgetId = placeWidget();
        JSObject track = new JSObject();
        track.put("title", System.getProperty("title", ""));
        track.put("artist", System.getProperty("artist", ""));
        track.put("playing", true);
        PluginCall update = new PluginCall(track);
        activity.get().call("XdMedia", "update", update);
        System.out.println("XdMedia.update resolved: " + (update.getResult() != null));

        Notification n = runService();
        List<CharSequence> actions = new ArrayList<>();
        for (Notification.Action action : n.actions) actions.add(action.title);
        System.out.println("Notification: title '" + n.extras.getString(Notification.EXTRA_TITLE)
            + "', text '" + n.extras.getString(Notification.EXTRA_TEXT) + "', actions " + actions);
        View widget = widget(widgetId);
        System.out.println("Widget: title '" + text(widget, R.id.xd_title) + "', artist '"
            + text(widget, R.id.xd_artist) + "', art " + name(icon(widget, R.id.xd_art))
            + ", toggle " + name(icon(widget, R.id.xd_toggle)));
    }

    String name(int resource) {
        return resource == 0 ? "bitmap" : app.getResources().getResourceEntryName(resource);
    }
}
