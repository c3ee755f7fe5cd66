/*
 * Creates the PendingIntents behind the notification and widget buttons and receives their
 * broadcasts, passing each action name to XdMediaPlugin.dispatch; when no plugin instance is
 * loaded, it launches the app instead.
 */
package com.lanrivia.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Internal broadcast receiver for notification / widget buttons.
 */
public class XdActionReceiver extends BroadcastReceiver {

    static final String ACTION = "com.lanrivia.app.ACTION";
    static final String EXTRA = "action";

    /**
     * Each button needs its own requestCode (1–3 for the notification, 21–23 for the widget)
     * because PendingIntent matching ignores extras, so with a shared code FLAG_UPDATE_CURRENT
     * would overwrite one button's action with another's.
     */
    static PendingIntent pending(Context ctx, String what, int requestCode) {
        Intent it = new Intent(ctx, XdActionReceiver.class)
            .setAction(ACTION)
            .putExtra(EXTRA, what);
        return PendingIntent.getBroadcast(
            ctx, requestCode, it,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * One fixed request code serves both the notification body and the widget body; SINGLE_TOP
     * reuses an activity already on top instead of stacking a new one.
     */
    static PendingIntent open(Context ctx) {
        Intent it = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
            ctx, 10, it,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getStringExtra(EXTRA);
        if (action == null) return;
        // A receiver's context has no task of its own, so NEW_TASK is required to start the
        // activity from here.
        if (!XdMediaPlugin.dispatch(action)) {
            // Plugin not loaded: just open the app.
            ctx.startActivity(
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
        }
    }
}
