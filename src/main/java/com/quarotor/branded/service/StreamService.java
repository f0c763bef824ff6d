package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream from the stream_url setting. Its callers start it with
 * startForegroundService, so every start goes foreground at once with the player notification.
 */
public class StreamService extends Service {

    private static final int NOTIFICATION_ID = 1;

    MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication app = BrandedApplication.getContext();
        String action = intent == null ? null : intent.getAction();

        if ("com.quarotor.newstalk955.ACTION_PLAYER_PLAY".equals(action)) {
            // Play while a player exists, playing or still preparing, only refreshes the
            // notification.
            if (player == null) {
                player = new MediaPlayer();
                try {
                    player.setDataSource(getString(R.string.stream_url));
                    // Playback begins only once the stream is prepared, on the prepared callback.
                    player.setOnPreparedListener(MediaPlayer::start);
                    player.prepareAsync();
                    // Marked playing when requested, before any audio is heard.
                    app.setPlaying(true);
                    app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
                } catch (IOException e) {
                    e.printStackTrace();
                    player.release();
                    player = null;
                }
            }
        } else if ("com.quarotor.newstalk955.ACTION_PLAYER_STOP".equals(action)) {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            // Cleared even when no player exists, so Stop always leaves the state stopped.
            app.setPlaying(false);
        }

        showPlayerNotification(this, NOTIFICATION_ID, getString(R.string.app_name), app.isPlaying(), NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    /**
     * Goes foreground with a player notification whose one button, Stop while playing and Play
     * while stopped, is sent to the given receiver only. When stopped the service leaves
     * foreground and keeps the notification, so the lock screen can resume.
     */
    static void showPlayerNotification(Service service, int notificationId, String title, boolean playing, Class<? extends BroadcastReceiver> receiver) {
        Intent button = new Intent(service, receiver);
        // The button sends the opposite of the current state: playing sends STOP, stopped sends
        // PLAY.
        button.setAction(playing ? "com.quarotor.newstalk955.BROADCAST_PLAYER_STOP" : "com.quarotor.newstalk955.BROADCAST_PLAYER_PLAY");
        // Different actions make these distinct PendingIntents. From API 31 one of the mutability
        // flags must be given.
        PendingIntent buttonIntent = PendingIntent.getBroadcast(service, 0, button, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Must equal the channel created in BrandedApplication.onCreate; from API 26 a
        // notification on any other id is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setOngoing(playing)
                .addAction(0, playing ? "Stop" : "Play", buttonIntent);

        // Always called first, even when stopping, so every start command meets the foreground
        // requirement.
        service.startForeground(notificationId, builder.build());
        if (!playing) {
            // DETACH leaves foreground but keeps the notification showing.
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
