/*
 * Turns play and stop taps on the lock-screen player notification into StreamService commands and
 * logs each tap as a Firebase streaming event with origin "lock screen". Other actions are
 * ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (context != null && intent != null) {

            if (intent.getAction().equals("com.quarotor.newstalk955.BROADCAST_PLAYER_STOP")) {

                Intent i = new Intent(context, StreamService.class);
                i.setAction("com.quarotor.newstalk955.ACTION_PLAYER_STOP");
                // startForegroundService lets the command start the service while the app is in
                // the background.
                ContextCompat.startForegroundService(context, i);

                // A stop tap is recorded as "pause".
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);

            } else if (intent.getAction().equals("com.quarotor.newstalk955.BROADCAST_PLAYER_PLAY")) {

                Intent i = new Intent(context, StreamService.class);
                i.setAction("com.quarotor.newstalk955.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, i);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
