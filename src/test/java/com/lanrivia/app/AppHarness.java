package com.lanrivia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The app as Android and the web layer run it: MainActivity launched, the web layer's calls and
 * listeners through the bridge, and Android's side of the service and the widget.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    final Application app = RuntimeEnvironment.getApplication();
    /** The web layer's events: the action, or "output". */
    final List<String> events = new ArrayList<>();
    ActivityController<MainActivity> activity;
    ServiceController<XdMediaService> service;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity.get().getPlugin("XdMedia").addListener("action", d -> events.add(d.optString("action")));
        activity.get().getPlugin("XdMedia").addListener("output", d -> events.add("output"));
    }

    @After
    public void close() {
        if (service != null) service.destroy();
        if (!activity.get().isDestroyed()) activity.destroy();
        XdState.setArtwork(app, "");
        XdState.title = XdState.artist = "";
    }

    /** The web layer's XdMedia.method(json); gives what the call resolved with. */
    JSObject call(String method, String json) throws Exception {
        PluginCall call = new PluginCall(new JSObject(json));
        activity.get().call("XdMedia", method, call);
        return call.getResult();
    }

    /** Runs the action and waits for the threads that it starts, such as an artwork load. */
    static void andWait(ThrowingRunnable action) throws Throwable {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(10_000);
    }

    /** Android runs the service that the app started; gives its foreground notification. */
    Notification runService() {
        service = Robolectric.buildService(XdMediaService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** Android stops the service that the app asked to stop. */
    void stopService() {
        assertEquals(XdMediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    MediaSessionCompat session() {
        return ReflectionHelpers.getField(service.get(), "session");
    }

    MediaMetadataCompat metadata() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mMetadata");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places a widget on the home screen: Android asks it to update. */
    int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(XdWidget.class, R.layout.xd_widget);
    }

    View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The resource that an image view shows, 0 for a bitmap. */
    static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int artWidth(View root) {
        return ((BitmapDrawable) ((ImageView) root.findViewById(R.id.xd_art)).getDrawable()).getBitmap().getWidth();
    }

    AudioManager audio() {
        return app.getSystemService(AudioManager.class);
    }

    static AudioDeviceInfo device(int type, String productName) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mName", productName);
        return device;
    }

    /** getOutput with these output devices, as "name/kind". */
    String output(AudioDeviceInfo... devices) throws Exception {
        shadowOf(audio()).setOutputDevices(List.of(devices));
        JSObject out = call("getOutput", "{}");
        return out.getString("name") + "/" + out.getString("kind");
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static String dataUri(int width, int height) throws Exception {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(width, height));
    }
}
