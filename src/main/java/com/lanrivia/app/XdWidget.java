/*
 * Draws the home screen widget from XdState and wires its clicks. refresh is static so that the
 * plugin, the service and XdState can redraw it after any state change; onUpdate just delegates to
 * it. When no widget is placed, nothing is built.
 */
package com.lanrivia.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Home screen widget: title/artist + prev/play/pause/next buttons.
 */
public class XdWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        refresh(ctx);
    }

    static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(
            new ComponentName(ctx, XdWidget.class)
        );
        if (ids.length == 0) return;

        // An empty title means no track has been pushed yet, so placeholder text is shown instead.
        boolean empty = XdState.title.isEmpty();
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.xd_widget);
        v.setTextViewText(R.id.xd_title, empty ? "LanriVia" : XdState.title);
        v.setTextViewText(R.id.xd_artist, empty ? "Tap to open" : XdState.artist);
        // Without loaded artwork, the launcher icon fills the art slot.
        if (XdState.art != null) v.setImageViewBitmap(R.id.xd_art, XdState.art);
        else v.setImageViewResource(R.id.xd_art, R.mipmap.ic_launcher);
        v.setImageViewResource(
            R.id.xd_toggle,
            XdState.playing ? R.drawable.ic_xd_pause : R.drawable.ic_xd_play
        );

        // Tapping the widget body opens the app.
        v.setOnClickPendingIntent(R.id.xd_root, XdActionReceiver.open(ctx));
        // The buttons send their action to the receiver.
        v.setOnClickPendingIntent(R.id.xd_prev, XdActionReceiver.pending(ctx, "prev", 21));
        v.setOnClickPendingIntent(R.id.xd_toggle, XdActionReceiver.pending(ctx, "toggle", 22));
        v.setOnClickPendingIntent(R.id.xd_next, XdActionReceiver.pending(ctx, "next", 23));

        try {
            // An update failure is ignored, and the widget keeps its previous look.
            mgr.updateAppWidget(ids, v);
        } catch (Exception ignored) {
        }
    }
}
