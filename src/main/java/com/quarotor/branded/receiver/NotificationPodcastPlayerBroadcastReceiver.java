/*
 * Turns play and stop taps on the lock-screen podcast notification into PodcastService commands.
 * This happens only while BrandedApplication holds a selected podcast, and each tap logs a podcast
 * event and a podcast player event with origin "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (context != null && intent != null) {

            if (intent.getAction().equals("com.quarotor.newstalk955.BROADCAST_PLAYER_STOP")) {
                // With no selected podcast the tap is dropped: no service command and no
                // analytics.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {

                    Intent i = new Intent(context, PodcastService.class);
                    i.setAction("com.quarotor.newstalk955.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, i);

                    // Two events are logged: a generic podcast "pause" with a null third argument,
                    // and a player event AUDIO_PAUSE, both tagged with the selected podcast.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }

            } else if (intent.getAction().equals("com.quarotor.newstalk955.BROADCAST_PLAYER_PLAY")) {
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {

                    Intent i = new Intent(context, PodcastService.class);
                    i.setAction("com.quarotor.newstalk955.ACTION_PLAYER_PLAY");
                    // startForegroundService lets the command start the service while the app is
                    // in the background.
                    ContextCompat.startForegroundService(context, i);

                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // Play mirrors stop, logging "play" plus AUDIO_PLAYBACK for the same selected
                    // podcast.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
