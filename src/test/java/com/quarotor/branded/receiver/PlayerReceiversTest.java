/*
 * Checks that the two notification-button receivers turn each Play or Stop broadcast into a start
 * of the matching service, and that they log lock-screen analytics events. press sends the
 * broadcast explicitly to one receiver. TestSupport then reports the next started service by class
 * and action after running the main looper, and collects the Firebase events from the log.
 */
package com.quarotor.branded.receiver;

import static com.quarotor.branded.TestSupport.analytics;
import static com.quarotor.branded.TestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.model.Podcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerReceiversTest {

    /** Sends the button's broadcast to one receiver, as the player notification does. */
    private static String press(Class<?> receiver, String button) {
        BrandedApplication app = BrandedApplication.getContext();
        // Addressed to the receiver class, like the notification's PendingIntent, so only that
        // receiver gets it.
        app.sendBroadcast(new Intent("com.quarotor.newstalk955.BROADCAST_PLAYER_" + button).setClass(app, receiver));
        return nextStartedService();
    }

    @Test
    public void streamButtonsStartStreamServiceAndLogLockScreenEvents() {
        // Stop maps to ACTION_PLAYER_STOP and logs pause; Play maps to ACTION_PLAYER_PLAY and logs
        // play. Both log the source lock screen.
        assertEquals("StreamService ACTION_PLAYER_STOP", press(NotificationPlayerBroadcastReceiver.class, "STOP"));
        assertEquals("StreamService ACTION_PLAYER_PLAY", press(NotificationPlayerBroadcastReceiver.class, "PLAY"));
        assertEquals(List.of("streaming_player {action=pause, source=lock screen}", "streaming_player {action=play, source=lock screen}"), analytics());
    }

    @Test
    public void podcastButtonsStartPodcastServiceAndLogBothEventsOnlyWithASelectedPodcast() {
        // With no podcast selected, the podcast receiver starts nothing and logs nothing.
        assertNull(press(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY"));
        assertEquals(List.of(), analytics());

        TestSupport.store(new Podcast("one", "http://localhost:8000/one.mp3", "Episode One", "news"));
        // Selects the podcast just stored by its URL, so the receiver now has one to act on and
        // report.
        BrandedApplication.getContext().setSelectedPodcastURL("http://localhost:8000/one.mp3");
        assertEquals("PodcastService ACTION_PLAYER_STOP", press(NotificationPodcastPlayerBroadcastReceiver.class, "STOP"));
        assertEquals("PodcastService ACTION_PLAYER_PLAY", press(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY"));
        // No further start is queued, so each press started the service exactly once.
        assertNull(nextStartedService());
        // Each press logs two events in order: a podcast event with pause or play, then a
        // podcast_player event with the enum's action and the lock screen source.
        assertEquals(List.of("podcast {action=pause, podcast_id=one, podcast_title=Episode One}",
                "podcast_player {action=audio_pause, podcast_id=one, podcast_title=Episode One, source=lock screen}",
                "podcast {action=play, podcast_id=one, podcast_title=Episode One}",
                "podcast_player {action=audio_playback, podcast_id=one, podcast_title=Episode One, source=lock screen}"), analytics());
    }
}
