/*
 * Checks the rules that the jobs rest on: how getOutput ranks and names devices, and how artwork
 * is sized, reused, cleared and dropped when a newer track overtakes it. It also covers what the
 * widget shows with no title, how a paused notification behaves, and what the action receiver does
 * with a bare broadcast or with no loaded plugin. Network artwork comes from a local https server
 * that serve builds per call, with its certificate made the default for HttpsURLConnection.
 * andWait joins the loading threads before XdState.art is read.
 */
package com.lanrivia.app;

import static android.media.AudioDeviceInfo.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The rules that the jobs rest on, as the code's comments state them. */
public class RulesTest extends AppHarness {

    @Test
    public void getOutputRules() throws Exception {
        // A USB device outranks wired headphones and is reported with kind usb.
        assertEquals("Dac/usb", output(device(TYPE_WIRED_HEADPHONES, "Jack"), device(TYPE_USB_DEVICE, "Dac")));
        // A wired device beats the speaker and gets a fixed label rather than its port name.
        assertEquals("Wired headphones/wired", output(device(TYPE_BUILTIN_SPEAKER, "S"), device(TYPE_WIRED_HEADSET, "Jack")));
        // Between the A2DP device and the hearing aid, the A2DP device is chosen.
        assertEquals("Buds/bluetooth", output(device(TYPE_BLUETOOTH_A2DP, "Buds"), device(TYPE_HEARING_AID, "Aid")));
        assertEquals("Phone speaker/speaker", output(device(TYPE_BUILTIN_EARPIECE, "Ear")));
        // An earpiece alone, or no device at all, both give the phone speaker.
        assertEquals("Phone speaker/speaker", output());
        ShadowBuild.setModel(""); // what an empty port name falls back to
        // With both the port name and the model empty, the name ends at "Audio device"; a BLE
        // headset counts as bluetooth.
        assertEquals("Audio device/bluetooth", output(device(TYPE_BLE_HEADSET, "")));
    }

    /** Serves body over https on 127.0.0.1 once release opens; gives its URL. */
    static String serve(byte[] body, CountDownLatch release) throws Exception {
        File file = File.createTempFile("art", ".p12");
        // Deleting the fresh temp file frees its unique path for keytool, which refuses an
        // existing empty keystore file.
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keyalg", "RSA", "-alias", "art", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
            "-keystore", file.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(file), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust material, so the self-signed certificate is accepted.
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This becomes the JVM-wide default, so later HttpsURLConnection connections without their
        // own factory accept this server, and it stays set after the test.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                // Each request blocks until release opens, which lets a test hold a response back;
                // a latch of zero answers at once.
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/art.png";
    }

    @Test
    public void artworkOverHttpsKeepsSmallSize() throws Throwable {
        String url = serve(png(120, 60), new CountDownLatch(0));
        andWait(() -> XdState.setArtwork(app, url));
        // A 120 by 60 source stays 120 by 60, where JobsTest saw 600 by 300 turned into 256 by
        // 256.
        assertEquals("120x60", XdState.art.getWidth() + "x" + XdState.art.getHeight());
    }

    @Test
    public void artworkSameSourceKeepsArtAndEmptyClearsIt() throws Throwable {
        String uri = dataUri(300, 300);
        andWait(() -> XdState.setArtwork(app, uri));
        Bitmap art = XdState.art;
        // The same source again starts no load and keeps the same bitmap object, so no andWait is
        // needed.
        XdState.setArtwork(app, uri);
        assertSame(art, XdState.art);
        XdState.setArtwork(app, "");
        assertNull(XdState.art);
    }

    @Test
    public void artworkOvertakenByNewerTrackIsDropped() throws Throwable {
        CountDownLatch release = new CountDownLatch(1);
        String url = serve(png(200, 100), release);
        andWait(() -> {
            // The https response is held until the data URI load has been started, so the older
            // source finishes last.
            XdState.setArtwork(app, url);
            XdState.setArtwork(app, dataUri(10, 20));
            release.countDown();
        });
        // The art is 10 wide, so the held 200 by 100 result arrived after the newer source and was
        // dropped.
        assertEquals(10, XdState.art.getWidth());
    }

    @Test
    public void widgetPlaceholdersAndIcons() throws Throwable {
        XdState.artist = "Band";
        andWait(() -> XdState.setArtwork(app, dataUri(40, 40)));
        View view = widget(placeWidget());
        // Although the artist is set, an empty title makes both lines show placeholders.
        assertEquals("LanriVia Tap to open", text(view, R.id.xd_title) + " " + text(view, R.id.xd_artist));
        assertEquals(R.drawable.ic_xd_play, icon(view, R.id.xd_toggle));
        // The 40-pixel art is shown unscaled.
        assertEquals(40, artWidth(view));
    }

    @Test
    public void pausedNotificationStaysAndCanBeDismissed() throws Exception {
        call("update", "{title:'Song',playing:false}");
        Notification n = runService();
        assertEquals("Play", n.actions[1].title);
        // Paused, the notification is not ongoing and the service leaves the foreground, yet the
        // one notification stays, so the user can dismiss it.
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(1, notifications().size());
    }

    @Test
    public void receiverIgnoresBareBroadcastAndOpensAppWithoutPlugin() {
        // A broadcast carrying only the receiver's action is ignored: no activity starts and no
        // event fires.
        app.sendBroadcast(new Intent(app, XdActionReceiver.class).setAction(XdActionReceiver.ACTION));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        View view = widget(placeWidget());
        // With the activity destroyed, the plugin is gone, so a widget button opens MainActivity
        // instead of sending next.
        activity.destroy();
        view.findViewById(R.id.xd_next).performClick();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // NEW_TASK is required because the activity is started from outside any activity.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(events.isEmpty());
    }
}
