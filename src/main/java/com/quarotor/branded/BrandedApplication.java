/*
 * Sets up Realm, Parse, the image loader and the notification channel once at process start, and
 * keeps the single application instance that other classes reach through the static getContext.
 * Services write the playing flags, the current player type and the selected podcast here, and the
 * notification code and receivers read them back. These fields are the one place where the live
 * stream and podcast players share state. getContext returns null until onCreate has run.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The app's start: connects Realm, Parse and the image loader, creates the notification channel,
 * and holds the player state that the receivers and services share.
 */
public class BrandedApplication extends Application {

    /**
     * Which player started last. StreamService sets LISTENLIVE and PodcastService sets PODCASTS;
     * it is null until one of them runs.
     */
    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Assigned in onCreate and not cleared afterwards.
     */
    private static BrandedApplication context;

    private boolean onChatScreen;
    private boolean playing;
    /**
     * Written by PodcastService, separately from playing, which StreamService writes.
     */
    private boolean podcastPlaying;
    private PlayerType currentPlayer;
    private MediaSessionCompat mSession;
    private Podcast selectedPodcast;

    public static BrandedApplication getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        Realm.init(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Every notification of the app names this channel; from API 26 one on a missing channel
        // is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("branded_notification_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /** Selects the stored podcast with this URL, or none when no podcast has it. */
    public void setSelectedPodcastURL(String url) {
        // Opens and closes its own Realm instance. findFirst takes the first match, so if two
        // stored podcasts share a URL, only one of them is selected.
        Realm realm = Realm.getDefaultInstance();
        selectedPodcast = realm.where(Podcast.class).equalTo("podcastURL", url).findFirst();
        realm.close();
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }
}
