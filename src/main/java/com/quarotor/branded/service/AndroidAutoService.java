/*
 * Exposes the app's live stream and stored podcasts to media browsers such as Android Auto, and
 * turns their transport commands into intents for the playback services. onCreate builds or reuses
 * the app-wide media session, publishes its token and attaches the callback, which must happen
 * before browsing or commands can reach this service. onGetRoot and onLoadChildren build the
 * browse tree from Realm playlists plus a fixed live entry. Commands go through playAndroidAuto,
 * resumeAndroidAuto or stopAndroidAuto, which choose PodcastService or StreamService from the
 * application's current player and then publish a playing or stopped state on the session.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Browse ids known to this service: the root, the browsable podcasts folder and the playable
     * live entry; any other id reaching onLoadChildren or playAndroidAuto is handed on or looked
     * up as a podcast id.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    /**
     * Custom action names that onCustomAction compares against; actions with any other name are
     * ignored there.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /**
     * Points at the same session object stored in the application, so other code holding that
     * session sees the state and callback set here.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;
    private MediaSessionCompat.Token mSessionToken;

    @Override
    public void onCreate() {
        super.onCreate();
        // The session and token must exist before clients connect, because onGetRoot and
        // toggleMediaPlaybackState rely on them.
        setupMediaSession();
    }

    /**
     * Routes session commands to the helper methods; the play and pause handlers record analytics
     * only while the device is in car UI mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");

            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");

            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");

            // Stop is handled exactly like pause and is tracked under the same "pause" event name.
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);

            playAndroidAuto(mediaId);

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");

            // The search query and extras are not used; this just resumes whichever player is
            // current, like onPlay.
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Each jump is delegated to PodcastService through a foreground-service start, whether
            // or not a podcast is the current player; a failed start is printed and swallowed.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent mIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                mIntent.setAction("com.quarotor.newstalk955.ACTION_PLAYER_BACKWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, mIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent mIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                mIntent.setAction("com.quarotor.newstalk955.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, mIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Returning false leaves unhandled buttons to the default handling; only key-down
            // events are acted on, so the matching key-up is ignored rather than toggling twice.
            if (mSession == null || !Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                return false;
            }
            final KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (ke == null || ke.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            final int keyCode = ke.getKeyCode();
            // For example, a play/pause press while the live stream is current and playing takes
            // the first branch and stops the stream; the same press with a podcast current checks
            // isPodcastPlaying instead.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // Play/pause decides from whether the current player is playing, and unlike the
                // other keys it is tracked as a "lock screen" event.
                if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS ? BrandedApplication.getContext().isPodcastPlaying() : BrandedApplication.getContext().isPlaying()) {
                    stopAndroidAuto();
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                }
                else {
                    resumeAndroidAuto();
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                }

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {

                // The stop, play and pause keys map directly to the helpers and, unlike
                // play/pause, record no analytics.
                stopAndroidAuto();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {

                resumeAndroidAuto();

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {

                stopAndroidAuto();
                return true;
            }
            // Any other key code, such as next or previous, is reported as unhandled.
            return false;
        }
    };

    /**
     * Receives media-button broadcasts aimed at the session's receiver component; it only records
     * the key event and stops the broadcast from going further down an ordered delivery.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        /**
         * Holds the last key event seen by this receiver instance and is overwritten on every
         * media-button broadcast.
         */
        private KeyEvent event = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) return;

            try {
                int keyAction = event.getAction();
                System.out.println(keyAction);
            } catch (Exception e) {

            }

            abortBroadcast();
        }
    }

    private void setupMediaSession() {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        PendingIntent mbrIntent = null;

        // FLAG_IMMUTABLE exists only from API 23, so older devices get the plain update-current
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The media session is shared app-wide, so reuse an existing one
        if (BrandedApplication.getContext().getmSession() == null) {
            // The first service to run creates the session with the media-button receiver and
            // stores it in the application; later runs reuse it, so the receiver and pending
            // intent here are only applied once per process.
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, mbrIntent);
            BrandedApplication.getContext().setmSession(mSession);
        }
        else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        // The controller is bound to the session token and kept for callers of this service;
        // nothing in this class sends commands through it.
        mController = new MediaControllerCompat(AndroidAutoService.this, mSession.getSessionToken());

        // Without these flags the session would not receive media buttons or transport controls,
        // and the callback below would never be invoked.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();

        // Publishing the token is what lets MediaBrowserServiceCompat complete connections from
        // browsers such as the car head unit.
        setSessionToken(mSessionToken);

        mSession.setCallback(mMediaSessionCallback);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root id and no extras; the package name, uid and hints are
        // not checked.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaItem>> result) {
        List<MediaItem> mediaItems = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();

        // The playlists are loaded for every parent id, sorted by title in ascending order, though
        // only the root and podcasts branches read them.
        RealmResults<PodcastPlaylist> playlistItems = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        // With two stored playlists the root gets [Podcasts, Listen Live]; with none it gets only
        // [Listen Live], since the folder is hidden when empty.
        if(parentId.equals(ROOT_MEDIA_ID)) {
            if (playlistItems.size() > 0) {
                // PLAYLIST
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(PODCASTS_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                builder.setTitle("Podcasts");
                MediaItem item = new MediaItem(builder.build(), MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);
            }

            // LISTEN LIVE
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            builder.setTitle("Listen Live");
            MediaItem item = new MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE);
            mediaItems.add(item);

            // In the root branch the Realm instance is closed before sending; in the other
            // branches the open instance and the result are handed over without being closed or
            // sent here.
            realm.close();

            result.sendResult(mediaItems);
        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlistItems, mediaItems, this);
        } else {
            // Any id that is neither root nor the podcasts folder is passed on unchanged as the
            // parent whose podcast items are wanted.
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
        }
    }

    private void playAndroidAuto(String mediaId) {
        // The live entry starts StreamService directly, while any other id is treated as a
        // podcastId and looked up in Realm.
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent mIntent = new Intent(AndroidAutoService.this, StreamService.class);
            mIntent.setAction("com.quarotor.newstalk955.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            toggleMediaPlaybackState(true);
        } else {
            Realm realm = Realm.getDefaultInstance();

            Podcast tempPodcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (tempPodcast != null) {
                // Selection goes through the podcast URL on the application; the play intent is
                // only sent if that URL then resolves to a selected podcast.
                BrandedApplication.getContext().setSelectedPodcastURL(tempPodcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent mIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    mIntent.setAction("com.quarotor.newstalk955.ACTION_PLAYER_PLAY_REMOTE");
                    try {
                        ContextCompat.startForegroundService(AndroidAutoService.this, mIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If no podcast matches the id, or it does not resolve, nothing is started and
                    // the session state is left unchanged.
                    toggleMediaPlaybackState(true);
                }
            }

            // The Realm instance is closed on both the found and not-found paths, after the
            // podcast's fields have been read.
            realm.close();
        }
    }

    private void resumeAndroidAuto() {
        // Any current player other than PODCASTS, including one never set, resumes the live
        // stream.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent mIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            mIntent.setAction("com.quarotor.newstalk955.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Intent mIntent = new Intent(AndroidAutoService.this, StreamService.class);
            mIntent.setAction("com.quarotor.newstalk955.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The session is marked as playing even if starting the service threw, since the exception
        // is only printed.
        toggleMediaPlaybackState(true);
    }

    private void stopAndroidAuto() {
        // A stop intent is sent only when the current player is actually playing, so pausing an
        // idle player starts no service.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent mIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            mIntent.setAction("com.quarotor.newstalk955.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent mIntent = new Intent(AndroidAutoService.this, StreamService.class);
            mIntent.setAction("com.quarotor.newstalk955.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The session is always set to stopped, even when no stop intent was sent.
        toggleMediaPlaybackState(false);
    }

    /**
     * Requires mSession to be set by setupMediaSession; the state always reports position 0 at
     * speed 1.
     */
    protected void toggleMediaPlaybackState(boolean playing) {
        PlaybackStateCompat newState;

        if (playing) {
            // While playing, only the stop action is advertised, so controllers display stop
            // rather than pause.
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                    .build();
        }
        else {
            // While stopped, only the play action is advertised.
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1)
                    .build();
        }

        this.mSession.setPlaybackState(newState);
    }
}
