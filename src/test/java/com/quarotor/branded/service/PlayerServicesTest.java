/*
 * Runs StreamService and PodcastService under Robolectric with ShadowMediaPlayer in place of real
 * playback. Media registered for three URLs lets prepare and play succeed, and positions advance
 * with the main looper's clock. Each test sends actions as intents through start(). It then checks
 * the service's player field, the playing flags on BrandedApplication, and the foreground
 * notification's title and single button. That button must point at the matching broadcast
 * receiver with the opposite action. Podcast tests begin with episode one played for sixty seconds
 * so pause, resume and jumps have a known position.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerServicesTest {

    private static final String LIVE = "http://localhost:8000/live";
    private static final String EPISODE_ONE = "http://localhost:8000/one.mp3";
    private static final String EPISODE_TWO = "http://localhost:8000/two.mp3";

    private final BrandedApplication app = BrandedApplication.getContext();

    @Before
    public void setUp() {
        // Durations in milliseconds with no preparation delay: the live stream lasts a day so it
        // never ends in a test, each episode five minutes; ShadowMediaPlayer rejects a data source
        // it has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(86400000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_ONE), new ShadowMediaPlayer.MediaInfo(300000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_TWO), new ShadowMediaPlayer.MediaInfo(300000, 0));
        // Both episodes sit in playlist "news"; their titles are what the podcast notification
        // shows.
        TestSupport.store(new Podcast("one", EPISODE_ONE, "Episode One", "news"), new Podcast("two", EPISODE_TWO, "Episode Two", "news"));
    }

    private static <T extends Service> T start(ServiceController<T> controller, String action) {
        // Actions are sent with the prefix the services match; startCommand calls onStartCommand
        // on the same instance, so a controller can carry several commands in turn.
        controller.withIntent(new Intent("com.quarotor.newstalk955." + action)).startCommand(0, 1);
        // Runs work posted to the main looper, such as prepare completion, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void assertPlaying(String url, MediaPlayer player) {
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
    }

    /** The foreground notification's title and its one button: the word, and the broadcast it sends. */
    private static void assertNotification(Service service, String title, String word, Class<?> receiver, String action) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(word, notification.actions[0].title.toString());
        // The button's PendingIntent is unpacked to its saved intent to check the receiver class
        // and action it broadcasts.
        Intent sent = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(receiver.getName(), sent.getComponent().getClassName());
        assertEquals("com.quarotor.newstalk955." + action, sent.getAction());
    }

    @Test
    public void streamPlaysAndStopsLeavingItsPlayButton() {
        ServiceController<StreamService> controller = Robolectric.buildService(StreamService.class).create();
        StreamService service = start(controller, "ACTION_PLAYER_PLAY");
        // Kept because stopping sets the service's field to null.
        MediaPlayer player = service.player;
        assertPlaying(LIVE, player);
        assertTrue(app.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
        assertNotification(service, "Branded Radio", "Stop", NotificationPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_STOP");

        start(controller, "ACTION_PLAYER_STOP");
        assertFalse(app.isPlaying());
        assertNull(service.player);
        // END is the state ShadowMediaPlayer reaches after release, so stopping the stream frees
        // the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Foreground ends but the notification stays, now offering Play.
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        assertNotification(service, "Branded Radio", "Play", NotificationPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_PLAY");
    }

    private ServiceController<PodcastService> playEpisodeOneForAMinute() {
        // The podcast to play is chosen by URL on the application before the service starts.
        app.setSelectedPodcastURL(EPISODE_ONE);
        ServiceController<PodcastService> controller = Robolectric.buildService(PodcastService.class).create();
        start(controller, "ACTION_PLAYER_PLAY");
        // Advancing the clock sixty seconds puts the player at 60000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        return controller;
    }

    @Test
    public void podcastPausesAndResumesAtTheKeptPosition() {
        ServiceController<PodcastService> controller = playEpisodeOneForAMinute();
        PodcastService service = controller.get();
        MediaPlayer player = service.player;
        assertPlaying(EPISODE_ONE, player);
        assertTrue(app.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        assertNotification(service, "Episode One", "Stop", NotificationPodcastPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_STOP");

        start(controller, "ACTION_PLAYER_STOP");
        // Another minute passes while paused; the position must not advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(player.isPlaying());
        assertFalse(app.isPodcastPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotification(service, "Episode One", "Play", NotificationPodcastPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_PLAY");

        start(controller, "ACTION_PLAYER_PLAY");
        // Podcast stop only pauses, so play resumes the same player at 60000, not 120000.
        assertSame(player, service.player);
        assertPlaying(EPISODE_ONE, player);
        assertEquals(60000, player.getCurrentPosition());
    }

    @Test
    public void playRemoteStartsFromTheStartAndPlayStartsANewlySelectedPodcast() {
        ServiceController<PodcastService> controller = playEpisodeOneForAMinute();
        MediaPlayer first = controller.get().player;

        PodcastService service = start(controller, "ACTION_PLAYER_PLAY_REMOTE");
        // PLAY_REMOTE builds a new player even for the same URL and starts it at 0.
        assertNotSame(first, service.player);
        assertPlaying(EPISODE_ONE, service.player);
        assertEquals(0, service.player.getCurrentPosition());

        app.setSelectedPodcastURL(EPISODE_TWO);
        // PLAY after a new URL is selected switches playback to that episode.
        assertPlaying(EPISODE_TWO, start(controller, "ACTION_PLAYER_PLAY").player);
    }

    @Test
    public void jumpsSeekThirtySecondsAndTheEndClearsPlaying() {
        ServiceController<PodcastService> controller = playEpisodeOneForAMinute();
        MediaPlayer player = controller.get().player;

        start(controller, "ACTION_PLAYER_BACKWARD");
        // Backward takes 60000 to 30000; forward then adds 30000 back.
        assertEquals(30000, player.getCurrentPosition());
        start(controller, "ACTION_PLAYER_FORWARD");
        assertEquals(60000, player.getCurrentPosition());

        // Five more minutes runs past the 300000 ms end, so completion clears the playing flag and
        // the notification offers Play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(app.isPodcastPlaying());
        assertNotification(controller.get(), "Episode One", "Play", NotificationPodcastPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_PLAY");
    }
}
