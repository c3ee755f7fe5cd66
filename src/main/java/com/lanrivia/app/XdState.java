/*
 * Process-wide snapshot of the current track, written by XdMediaPlugin.update and read by the
 * notification and the widget. The fields are volatile so that readers on other threads see the
 * latest values. setArtwork decodes or downloads the artwork on a new thread; artSrc holds the
 * latest source, and a load that finishes after a newer source was set is dropped. A kept load
 * then refreshes the service and the widget itself.
 */
package com.lanrivia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Snapshot of the current track, kept in the process for the notification
 * and the widget.
 */
final class XdState {

    private XdState() {}

    static volatile String title = "";
    static volatile String artist = "";
    static volatile boolean playing = false;
    static volatile long positionMs = 0;
    static volatile long durationMs = 0;
    static volatile Bitmap art = null;

    private static volatile String artSrc = ""; // to drop stale asynchronous loads

    /** Loads the artwork (data: URI or https URL) in the background. */
    static synchronized void setArtwork(Context ctx, String source) {
        final String src = source == null ? "" : source;
        // The same source is kept without reloading, so repeated updates for one track cost
        // nothing.
        if (src.equals(artSrc)) return;
        artSrc = src;
        // Cleared at once so the old artwork is never shown with a new track while the new one
        // loads.
        art = null;
        if (src.isEmpty()) return;

        new Thread(() -> {
            Bitmap bmp = null;
            try {
                if (src.startsWith("data:")) {
                    // Everything after the first comma is decoded as Base64, e.g.
                    // "data:image/png;base64,<payload>" decodes only <payload>.
                    int comma = src.indexOf(',');
                    byte[] bytes = Base64.decode(
                        src.substring(comma + 1),
                        Base64.DEFAULT
                    );
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } else if (src.startsWith("https://")) {
                    HttpURLConnection conn =
                        (HttpURLConnection) new URL(src).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    try (InputStream in = conn.getInputStream()) {
                        bmp = BitmapFactory.decodeStream(in);
                    } finally {
                        conn.disconnect();
                    }
                }
                // A larger image is scaled to exactly 256×256 without keeping its aspect ratio, so
                // 512×256 becomes 256×256.
                if (bmp != null && (bmp.getWidth() > 256 || bmp.getHeight() > 256)) {
                    bmp = Bitmap.createScaledBitmap(bmp, 256, 256, true);
                }
            } catch (Exception ignored) {
                // Any decode or network failure leaves no artwork.
                bmp = null;
            }
            // Checked under the lock that setArtwork holds, so a newer call cannot slip in between
            // the check and the write.
            synchronized (XdState.class) {
                if (!src.equals(artSrc)) return; // the track changed while loading
                art = bmp;
            }
            XdMediaService.refresh();
            XdWidget.refresh(ctx);
        }).start();
    }
}
