/*
 * Builds a Bundle of string parameters for each event and logs it through FirebaseAnalytics under
 * one of three event names: streaming_player, podcast or podcast_player. The two podcast events
 * start from podcastBundle, which holds the episode's id and title, and then add the action and
 * either a source or an origin.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/**
 * Player analytics: each call logs one Firebase event, its values cut to 97 characters.
 */
public class Analytics {

    /**
     * Its lowercased name becomes the action value, so AUDIO_PLAYBACK is logged as audio_playback.
     */
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls still share one
     * instance.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", Utility.truncate(action, 97));
        bundle.putString("source", Utility.truncate(source, 97));
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String origin, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("action", Utility.truncate(action, 97));
        // The origin is optional: a null origin leaves the key out instead of storing a null
        // value.
        if (origin != null) {
            bundle.putString("origin", Utility.truncate(origin, 97));
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("action", event.name().toLowerCase());
        bundle.putString("source", Utility.truncate(source, 97));
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", bundle);
    }

    private static Bundle podcastBundle(Podcast podcast) {
        Bundle bundle = new Bundle();
        // Podcast ids and titles longer than 97 characters are logged as their first 97 characters
        // only.
        bundle.putString("podcast_id", Utility.truncate(podcast.getPodcastId(), 97));
        bundle.putString("podcast_title", Utility.truncate(podcast.getTitle(), 97));
        return bundle;
    }
}
