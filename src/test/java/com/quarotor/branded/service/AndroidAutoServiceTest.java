/*
 * Drives AndroidAutoService under Robolectric as a car client would. It browses the media tree
 * through onGetRoot and onLoadChildren, and sends commands through the media session callback read
 * from the service's private field. Each test then checks which player service was started, as the
 * "Service ACTION" string or null from TestSupport.nextStartedService. It also checks the
 * session's playback state and the analytics lines logged. Player choice and playing flags live on
 * the BrandedApplication instance, so tests set them directly to steer which branch the service
 * takes.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.TestSupport.analytics;
import static com.quarotor.branded.TestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.UiModeManager;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.ResultRecorder;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    /**
     * The same application object the service reads, so setting its current player or playing
     * flags here changes the service's next decision.
     */
    private final BrandedApplication app = BrandedApplication.getContext();
    private AndroidAutoService service;
    private MediaSessionCompat.Callback session;

    @Before
    public void setUp() {
        // create() runs onCreate, so the media session and its callback exist before the field is
        // read below.
        service = Robolectric.buildService(AndroidAutoService.class).create().get();
        // The car's commands reach the service through the callback on its media session.
        session = ReflectionHelpers.getField(service, "mMediaSessionCallback");
    }

    /**
     * Two playlists, stored weekend first, and three podcasts: morning holds ep-1 and ep-3,
     * weekend holds ep-2.
     */
    private static void storePlaylists() {
        TestSupport.store(new PodcastPlaylist("weekend", "Weekend Edition"), new PodcastPlaylist("morning", "Morning Show"),
                new Podcast("ep-1", "http://localhost:8000/ep1.mp3", "Monday", "morning"),
                new Podcast("ep-2", "http://localhost:8000/ep2.mp3", "Saturday", "weekend"),
                new Podcast("ep-3", "http://localhost:8000/ep3.mp3", "Tuesday", "morning"));
    }

    /** The children of a parent id, each as "id title flag". */
    private List<String> children(String parentId) {
        // sent is read right after the call, so the service must send its result before
        // onLoadChildren returns.
        ResultRecorder<List<MediaItem>> result = new ResultRecorder<>();
        service.onLoadChildren(parentId, result);
        List<String> items = new ArrayList<>();
        for (MediaItem item : result.sent) {
            // Builds strings such as "ep-1 Monday playable".
            items.add(item.getMediaId() + " " + item.getDescription().getTitle() + " " + (item.isBrowsable() ? "browsable" : "playable"));
            // Only the root's items must carry an icon bitmap.
            if (parentId.equals("rootMediaId")) {
                assertNotNull(item.getDescription().getIconBitmap());
            }
        }
        return items;
    }

    private int playbackState() {
        return service.mController.getPlaybackState().getState();
    }

    private String press(int keyCode) {
        // Wraps a key-down event in an ACTION_MEDIA_BUTTON intent, as a head unit or headset would
        // send it, and returns the one service this press started, or null.
        session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        return nextStartedService();
    }

    @Test
    public void rootListsListenLiveAndPodcastsOnlyWhenPlaylistsAreStored() {
        assertEquals("rootMediaId", service.onGetRoot("com.example.car", 1000, null).getRootId());
        // With nothing stored, the root offers only the live stream.
        assertEquals(List.of("listenLiveMediaId Listen Live playable"), children("rootMediaId"));

        storePlaylists();
        // Once playlists exist, a browsable Podcasts node is listed ahead of Listen Live.
        assertEquals(List.of("podcastsMediaId Podcasts browsable", "listenLiveMediaId Listen Live playable"), children("rootMediaId"));
    }

    @Test
    public void podcastsListPlaylistsByTitleAndAPlaylistItsPodcasts() {
        storePlaylists();
        // Sorted by title, so Morning Show comes first although weekend was stored first.
        assertEquals(List.of("morning Morning Show browsable", "weekend Weekend Edition browsable"), children("podcastsMediaId"));
        // Only morning's episodes appear; ep-2 belongs to weekend.
        assertEquals(List.of("ep-1 Monday playable", "ep-3 Tuesday playable"), children("morning"));
        // An unknown parent gives an empty list rather than an error.
        assertEquals(List.of(), children("no-such-playlist"));
    }

    @Test
    public void playFromMediaIdStartsTheLiveStreamOrTheChosenPodcast() {
        storePlaylists();
        session.onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals("StreamService ACTION_PLAYER_PLAY", nextStartedService());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());

        session.onPlayFromMediaId("ep-2", null);
        // A podcast id is started with PLAY_REMOTE and also becomes the application's selected
        // podcast.
        assertEquals("PodcastService ACTION_PLAYER_PLAY_REMOTE", nextStartedService());
        assertEquals("Saturday", app.getSelectedPodcast().getTitle());

        session.onPlayFromMediaId("no-such-podcast", null);
        // An id matching no podcast starts nothing.
        assertNull(nextStartedService());
    }

    @Test
    public void transportFollowsTheCurrentPlayerAndTheSessionStateFollowsIt() {
        session.onPlayFromSearch("news", null);
        assertEquals("StreamService ACTION_PLAYER_PLAY", nextStartedService());
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        // With PODCASTS as current player, onPlay goes to PodcastService instead of the stream.
        session.onPlay();
        assertEquals("PodcastService ACTION_PLAYER_PLAY", nextStartedService());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());

        session.onPause();
        // Pausing while no podcast is flagged playing starts no service, yet the session still
        // reports STOPPED.
        assertNull(nextStartedService());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playbackState());
        app.setPodcastPlaying(true);
        session.onPause();
        assertEquals("PodcastService ACTION_PLAYER_STOP", nextStartedService());
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        app.setPlaying(true);
        session.onStop();
        assertEquals("StreamService ACTION_PLAYER_STOP", nextStartedService());

        // The jump actions go to PodcastService even though the current player is LISTENLIVE at
        // this point.
        session.onCustomAction("jumpBack30", null);
        assertEquals("PodcastService ACTION_PLAYER_BACKWARD", nextStartedService());
        session.onCustomAction("jumpForward30", null);
        assertEquals("PodcastService ACTION_PLAYER_FORWARD", nextStartedService());
        session.onCustomAction("shuffle", null);
        // An unknown custom action starts nothing.
        assertNull(nextStartedService());
    }

    @Test
    public void mediaButtonsPlayPauseAndStop() {
        // Before anything is flagged playing, play/pause starts the live stream.
        assertEquals("StreamService ACTION_PLAYER_PLAY", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        app.setPlaying(true);
        // The playing flag is never cleared here, so play/pause, pause and stop all see a playing
        // stream and each sends stop.
        assertEquals("StreamService ACTION_PLAYER_STOP", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("StreamService ACTION_PLAYER_STOP", press(KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals("StreamService ACTION_PLAYER_STOP", press(KeyEvent.KEYCODE_MEDIA_STOP));
        // PLAY sends play even while the stream is flagged playing.
        assertEquals("StreamService ACTION_PLAYER_PLAY", press(KeyEvent.KEYCODE_MEDIA_PLAY));
        app.setPlaying(false);
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        app.setPodcastPlaying(true);
        assertEquals("PodcastService ACTION_PLAYER_STOP", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Six presses log only three events, and media buttons log with source lock screen
        // although car mode is off.
        assertEquals(List.of("streaming_player {action=play, source=lock screen}", "streaming_player {action=pause, source=lock screen}",
                "streaming_player {action=pause, source=lock screen}"), analytics());
    }

    @Test
    public void analyticsAreLoggedOnlyInCarMode() {
        session.onPlay();
        // Outside car mode a session command logs nothing.
        assertEquals(List.of(), analytics());

        // Switches the UI mode Robolectric reports to car, which the service checks on each
        // command.
        service.getSystemService(UiModeManager.class).enableCarMode(0);
        session.onPlay();
        session.onStop();
        // onStop is logged with action pause.
        assertEquals(List.of("streaming_player {action=play, source=android auto}", "streaming_player {action=pause, source=android auto}"), analytics());
    }
}
