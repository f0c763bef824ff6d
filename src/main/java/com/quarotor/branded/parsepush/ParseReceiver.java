/*
 * Handles Parse push broadcasts for the app: an incoming push is either forwarded as an in-app
 * broadcast or shown as a system notification, and a tapped push is logged to Firebase Analytics
 * before MainActivity opens. onPushReceive parses the KEY_PUSH_DATA JSON and picks the path. A
 * chat link that arrives while BrandedApplication reports the chat screen open becomes an
 * ACTION_RESP_MESSAGE broadcast. Any other push hands its title, alert, optional downloaded image
 * and sound flags to generateNotification, which posts a group summary plus one child
 * notification. The stored "PushSounds" preference decides whether the payload's sound choice is
 * honoured.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

    /**
     * Fixed id for the group summary, so each new summary replaces the last one, while child
     * notifications get random ids.
     */
    public static final int NOTIFICATION_ID = 888888;
    /**
     * Action of the broadcast sent instead of a notification when a chat push arrives while the
     * chat screen is showing.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";
    /**
     * Shared by the summary and every child notification so Android nests them under one group.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.newstalk955.NOTIFICATION_GROUP";

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // Without a push data string nothing happens: no analytics event and no activity start.
        if (intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null) {

            try {
                JSONObject json = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));

                // optString returns an empty string, not null, for an absent key, so the block
                // below runs for every parsed payload and may log empty values.
                String url = json.optString("url");
                String message = json.optString("alert");
                String alertId = json.optString("pushStatusId");

                if (url != null && message != null) {
                    Bundle bundle = new Bundle();
                    // Message and url go through Utility.truncate with 97 before they are stored
                    // as event parameters.
                    bundle.putString("message", Utility.truncate(message, 97));
                    bundle.putString("url", Utility.truncate(url, 97));
                    bundle.putString("source", "push_notification");

                    // alert_id is added only when the payload carries a non-empty pushStatusId.
                    if (alertId != null && !alertId.isEmpty())
                        bundle.putString("alert_id", alertId);

                    FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", bundle);

                    // Chat deep links also log a live_chat entry event with origin "message push".
                    if (url.startsWith("app://chat")) {
                        //analytics for live chat
                        Bundle bundle_lc = new Bundle();
                        bundle_lc.putString("action", "entry");
                        bundle_lc.putString("origin", "message push");
                        FirebaseAnalytics.getInstance(context).logEvent("live_chat", bundle_lc);
                    }
                }

                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                // All push extras are copied so MainActivity can read the payload itself. NEW_TASK
                // is needed because a receiver context has no task of its own, and CLEAR_TOP
                // reuses an existing MainActivity by removing the activities above it.
                Intent mainActivity = new Intent(context, MainActivity.class);

                if (intent.getExtras() != null) {
                    mainActivity.putExtras(intent.getExtras());
                }
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mainActivity);

            } catch (JSONException e) {
                // Malformed JSON skips both the analytics and the navigation.
                e.printStackTrace();
            }
        }
    }

    /**
     * super is not called, so the only output is the broadcast or notification built here.
     */
    @Override
    protected void onPushReceive(final Context context, final Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null) {

            try {
                JSONObject json = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));

                System.out.println("PUSH RECEIVED");

                // App-wide flag read from the application singleton; it decides whether a chat
                // push is suppressed.
                boolean isInChat = BrandedApplication.getContext().isOnChatScreen();

                String url = json.optString("url");
                // The notification is skipped only when all three hold: a url exists, it is a chat
                // link, and the chat screen is open.
                if (url != null && url.startsWith("app://chat") && isInChat) {
                    //this is a chat message, don't show notification, but send broadcast
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(ACTION_RESP_MESSAGE);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    String deep = url.split("app://")[1];
                    String[] deepItems = deep.split("/");

                    if (deepItems.length > 1 && !deepItems[1].isEmpty()) {
                        try {
                            responseIntent.putExtra("deepLinkShowName", URLDecoder.decode(deepItems[1], "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // Only receivers registered for ACTION_RESP_MESSAGE see this; no notification
                    // is posted on this path.
                    context.sendBroadcast(responseIntent);

                } else {

                    //show notification with title/message
                    String title = null;
                    // The title is optional and is later replaced by the app name. Without an
                    // "alert" the message stays null and no notification is posted.
                    String message = null;

                    if (json.has("title")) {
                        title = json.getString("title");
                    }

                    if (json.has("alert")) {
                        message = json.getString("alert");
                    }

                    // With no "sound" key the result is vibrate only. "push-sound.wav" sets
                    // pushSound true and defaultSound false, which selects the bundled raw sound.
                    // Any other value sets both true, which selects DEFAULT_ALL.
                    boolean pushSound = false;
                    boolean defaultSound = true;

                    if (json.has("sound")) {
                        pushSound = true;
                        defaultSound = !json.getString("sound").equals("push-sound.wav");
                    }

                    if (json.has("media-url")) {
                        // The image is decoded as full-colour ARGB_8888 and cached on disk for
                        // reuse.
                        DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisk(true).build();
                        String imageUrl = json.getString("media-url");
                        // The anonymous listener below can only capture effectively final locals,
                        // so the values are copied here.
                        String finalMessage = message;
                        String finalTitle = title;
                        boolean finalPushSound = pushSound;
                        boolean finalDefaultSound = defaultSound;
                        // loadImage is asynchronous, so the notification is posted later from one
                        // of these callbacks rather than before onPushReceive returns.
                        ImageLoader.getInstance().loadImage(imageUrl, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // A loaded bitmap gives a picture notification and a null one
                                // gives a text-only notification. Either way nothing is posted
                                // when the alert was missing.
                                if (loadedImage != null) {
                                    if (finalMessage != null) {
                                        generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalPushSound, finalDefaultSound);
                                    }
                                } else {
                                    if (finalMessage != null) {
                                        generateNotification(context, intent, finalTitle, finalMessage, null, finalPushSound, finalDefaultSound);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // A failed download falls back to the text-only path, so the push
                                // is still shown.
                                onLoadingComplete(imageUri, view, null);
                            }
                        });
                    } else {
                        if (message != null) {
                            // With no media-url the notification is posted at once.
                            generateNotification(context, intent, title, message, null, pushSound, defaultSound);
                        }
                    }
                }

            } catch (JSONException e) {
                // On a JSON error nothing is broadcast or posted.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a group summary and a child notification with the same content, tap target, style and
     * sound settings, then posts both.
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap notificationImage, boolean pushSound, boolean defaultSound) {
        Random rand = new Random();

        Intent notiActivity = new Intent(context, NotificationActivity.class);

        // The push extras are copied so NotificationActivity receives the same payload.
        if (intent.getExtras() != null)
            notiActivity.putExtras(intent.getExtras());

        // Setting the package limits the intent to this app's NotificationActivity.
        notiActivity.setPackage(context.getPackageName());

        // The request code falls in 999..9997 (nextInt(8999) gives 0..8998). A random code makes a
        // match with an earlier PendingIntent unlikely, so FLAG_UPDATE_CURRENT rarely overwrites
        // another notification's extras.
        int notificationInitialRequestIndex = rand.nextInt(8999) + 999;

        PendingIntent appPendingIntent;

        // FLAG_IMMUTABLE exists from API 23 on, and newer Android versions require an explicit
        // mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            appPendingIntent = PendingIntent.getActivity(context, notificationInitialRequestIndex, notiActivity, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            appPendingIntent = PendingIntent.getActivity(context, notificationInitialRequestIndex, notiActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String notificationTitle;
        // A push without a title shows the app name.
        if (title == null) {
            notificationTitle = context.getResources().getString(R.string.app_name);
        } else {
            notificationTitle = title;
        }

        // setGroupSummary(true) marks this as the bundle header that Android shows above the
        // grouped children.
        NotificationCompat.Builder notificationGroupSummaryBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(notificationTitle)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(appPendingIntent)
                .setAutoCancel(true);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(notificationTitle)
                .setContentText(message)
                .setContentIntent(appPendingIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        if (notificationImage != null) {
            notificationGroupSummaryBuilder.setLargeIcon(notificationImage);
            // bigLargeIcon(null) hides the large icon while expanded, so the picture is not shown
            // twice.
            notificationGroupSummaryBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(notificationImage).bigLargeIcon(null));

            notificationBuilder.setLargeIcon(notificationImage);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(notificationImage).bigLargeIcon(null));
        } else {
            // Without an image, BigTextStyle lets the full alert text show when expanded.
            notificationGroupSummaryBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }


        // Sounds are on by default; a stored "PushSounds" value overrides this only when the key
        // exists.
        boolean pushOption = true;
        SharedPreferences prefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("PushSounds")) {
                pushOption = prefs.getBoolean("PushSounds", false);
            }
        }

        if (pushOption) {
            // Payload sound rules apply only while the preference is on; otherwise the result is
            // always vibrate only.
            if (pushSound && !defaultSound) {

                // Refers to the raw sound resource by its generated id.
                notificationGroupSummaryBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));

            } else if (pushSound && defaultSound) {

                // DEFAULT_ALL uses the system default sound, vibration and lights.
                notificationGroupSummaryBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

            } else {

                notificationGroupSummaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

            }
        } else {

            // With push sounds turned off by the user, every push only vibrates whatever the
            // payload asks for.
            notificationGroupSummaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        }

        // The child id falls in 1000..9998 and is random, so each push adds a new notification; a
        // repeated id replaces the earlier one.
        int notiRequestIndex = rand.nextInt(8999) + 1000;

        // The summary is posted only from API 24, where notification bundling exists, and its
        // fixed id keeps a single summary that shows the latest push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.notify(NOTIFICATION_ID, notificationGroupSummaryBuilder.build());
        }

        notificationManager.notify(notiRequestIndex, notificationBuilder.build());
    }

}
