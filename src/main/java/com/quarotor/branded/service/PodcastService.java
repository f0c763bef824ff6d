/*
 * Keeps one MediaPlayer for the podcast selected in BrandedApplication and acts on each start
 * intent by its action. Play resumes or restarts, play-remote always restarts, stop pauses, and
 * backward or forward seek thirty seconds. Each start ends by rebuilding the player notification
 * from the shared podcastPlaying flag, so the notification's button matches whatever state the
 * action left. playerURL records which podcast the player was loaded with, and a later play uses
 * it to tell a resume from a new episode. The static helpers fill the caller's list for media
 * browsing, close the Realm they are given and send the result.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.List;

/**
 * Plays the application's selected podcast, and lists playlists and podcasts for Android Auto.
 * Its callers start it with startForegroundService, so every start goes foreground at once.
 */
public class PodcastService extends Service {

    /**
     * Different from StreamService's id 1, so the notifications of the two players do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Thirty seconds per skip, in milliseconds.
     */
    private static final int JUMP_MS = 30000;

    MediaPlayer player;
    private String playerURL;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication app = BrandedApplication.getContext();
        Podcast podcast = app.getSelectedPodcast();
        // A null intent or an unknown action matches no branch below, and only the notification is
        // refreshed.
        String action = intent == null ? null : intent.getAction();

        if ("com.quarotor.newstalk955.ACTION_PLAYER_PLAY".equals(action)) {
            // Resumes where it paused, unless another podcast is selected now.
            if (player != null && podcast != null && podcast.getPodcastURL().equals(playerURL)) {
                player.start();
                app.setPodcastPlaying(true);
                app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
            } else {
                startPodcast(app, podcast);
            }
        } else if ("com.quarotor.newstalk955.ACTION_PLAYER_PLAY_REMOTE".equals(action)) {
            // Always reloads from the start, even when the same podcast is already loaded.
            startPodcast(app, podcast);
        } else if ("com.quarotor.newstalk955.ACTION_PLAYER_STOP".equals(action)) {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
            // Cleared even when there is no player, so the notification switches to its Play
            // button.
            app.setPodcastPlaying(false);
        } else if ("com.quarotor.newstalk955.ACTION_PLAYER_BACKWARD".equals(action) && player != null) {
            // Clamped at zero: at 12 s in, backward goes to 0 rather than to -18 s.
            player.seekTo(Math.max(0, player.getCurrentPosition() - JUMP_MS));
        } else if ("com.quarotor.newstalk955.ACTION_PLAYER_FORWARD".equals(action) && player != null) {
            // Clamped at the duration: at 50:00 of a 50:20 episode, forward lands on 50:20 rather
            // than on 50:30.
            player.seekTo(Math.min(player.getDuration(), player.getCurrentPosition() + JUMP_MS));
        }

        showNotification(app);
        return START_NOT_STICKY;
    }

    /** Plays the podcast from its start, replacing whatever was loaded. */
    private void startPodcast(BrandedApplication app, Podcast podcast) {
        // Releasing first keeps at most one MediaPlayer alive. playerURL is cleared with it, so a
        // later play cannot try to resume a released player.
        if (player != null) {
            player.release();
            player = null;
            playerURL = null;
        }
        // Cleared before the null check, so with no podcast selected the notification shows Play
        // and no player remains.
        app.setPodcastPlaying(false);
        if (podcast == null) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(podcast.getPodcastURL());
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
            return;
        }
        // Set only after setDataSource succeeds, so it names the URL that is actually loaded.
        playerURL = podcast.getPodcastURL();
        // A stop that comes while the podcast is still preparing keeps it from starting.
        player.setOnPreparedListener(mp -> {
            if (app.isPodcastPlaying()) {
                mp.start();
            }
        });
        // When the episode ends, the flag drops and the notification changes to Play. The finished
        // player stays loaded, so a play for the same podcast calls start on it instead of
        // reloading.
        player.setOnCompletionListener(mp -> {
            app.setPodcastPlaying(false);
            showNotification(app);
        });
        player.prepareAsync();
        // The prepared callback comes later on this thread's looper, so it sees true here unless a
        // stop arrives first.
        app.setPodcastPlaying(true);
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
    }

    private void showNotification(BrandedApplication app) {
        Podcast podcast = app.getSelectedPodcast();
        // Falls back to the app name when no podcast is selected.
        String title = podcast != null ? podcast.getTitle() : getString(R.string.app_name);
        StreamService.showPlayerNotification(this, NOTIFICATION_ID, title, app.isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class);
    }

    /** Sends one browsable item per playlist, in the given order, and closes the Realm. */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaItem> mediaItems, Context context) {
        // Items are appended to the caller's list, so anything it already holds comes first. The
        // Realm is closed only after every playlist's id and title have been read through it.
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(mediaItem(playlist.getId(), playlist.getTitle(), MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /** Sends the playlist's podcasts as playable items, and closes the Realm. */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaItem>> result, Realm realm, String playlistId, List<MediaItem> mediaItems, Context context) {
        // An unknown playlist id gives an empty query and therefore an empty result. Each item's
        // media id is the podcast id, not its URL.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll()) {
            mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    private static MediaItem mediaItem(String mediaId, String title, int flags) {
        return new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }
}
