/*
 * Drives ParseReceiver through real broadcasts under Robolectric and checks what it posts,
 * broadcasts, logs and starts. Each push is sent with the com.parse.Data extra, and the main
 * looper is run so the receiver has finished before the assertions read the shadow
 * NotificationManager, the started activities and broadcasts, and the logged analytics. The cases
 * cover posting with a group summary, choosing a sound before notification channels existed,
 * pushes while the chat screen shows, image loading, and the tap path from NotificationActivity to
 * MainActivity.
 */
package com.quarotor.branded.parsepush;

import static com.quarotor.branded.TestSupport.analytics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

    /**
     * Robolectric creates a fresh application for each test, so flags such as onChatScreen and
     * saved preferences start over.
     */
    private final BrandedApplication app = BrandedApplication.getContext();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    @After
    public void resetImageLoader() {
        // The image loader is a process-wide singleton that the application's onCreate
        // initialises. Destroying it lets the next test's application initialise it again with its
        // own context.
        ImageLoader.getInstance().destroy();
    }

    /** Sends the push as Parse's push layer does. */
    private void send(String action, String pushData) {
        // Limited to this package, so only the app's own receivers for the action get the push.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("com.parse.Data", pushData));
        // Broadcasts are delivered on the main looper; idling it runs the receiver before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the push and returns the posted notification that is not the summary, or null. */
    private Notification receive(String pushData) {
        // Cleared first, so any notification found afterwards belongs to this push alone.
        notificationManager.cancelAll();
        send("com.parse.push.intent.RECEIVE", pushData);
        return posted();
    }

    private Notification posted() {
        // Skips the group summary, which carries FLAG_GROUP_SUMMARY, and returns the first
        // remaining notification.
        return shadowOf(notificationManager).getAllNotifications().stream()
                .filter(notification -> (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0).findFirst().orElse(null);
    }

    private void assertOpenedMainActivityWith(String pushData) {
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(pushData, main.getStringExtra("com.parse.Data"));
        // The flags are compared exactly, so any extra flag on the start intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
    }

    @Test
    public void pushWithAlertPostsNotificationAndSummaryThatOpenNotificationActivity() {
        String push = "{\"alert\":\"Road closed\",\"title\":\"Traffic\"}";
        Notification notification = receive(push);

        // Two notifications: the push itself and its group summary.
        assertEquals(2, shadowOf(notificationManager).getAllNotifications().size());
        assertNotNull(shadowOf(notificationManager).getNotification(ParseReceiver.NOTIFICATION_ID));
        assertEquals("branded_notification_channel", notification.getChannelId());
        assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, notification.getGroup());
        assertEquals("Traffic", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Road closed", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Reads the intent saved inside the PendingIntent. It must target NotificationActivity and
        // carry the whole payload, which that activity forwards when tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(push, tap.getStringExtra("com.parse.Data"));
    }

    @Test
    public void pushWithoutAlertPostsNothing() {
        // A payload without an alert key posts neither a notification nor a summary.
        assertNull(receive("{\"title\":\"Only a title\"}"));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    /** From API 26 the channel decides the sound, so the push's choice shows on an API 25 device. */
    @Test
    public void soundFollowsThePushAndTheSavedSettingBeforeChannels() {
        // Lowering SDK_INT takes the path for devices without channels, where the notification's
        // own defaults and sound apply.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        // With no sound key the notification only vibrates; sound set to default turns on all
        // defaults.
        assertEquals(Notification.DEFAULT_VIBRATE, receive("{\"alert\":\"a\"}").defaults);
        assertEquals(Notification.DEFAULT_ALL, receive("{\"alert\":\"a\",\"sound\":\"default\"}").defaults);
        Notification bundled = receive("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
        // A named sound maps to the raw resource bundled in the package, addressed by its resource
        // id. With no title in the payload, the app name becomes the title.
        assertEquals(Uri.parse("android.resource://com.quarotor.branded/" + R.raw.push_sound), bundled.sound);
        assertEquals("Branded Radio", bundled.extras.getString(Notification.EXTRA_TITLE));

        // commit writes the preference before the next receive. With PushSounds false, even a
        // named sound is dropped and only vibration remains.
        app.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit().putBoolean("PushSounds", false).commit();
        Notification muted = receive("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
        assertNull(muted.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, muted.defaults);
    }

    @Test
    public void chatPushIsOnlyBroadcastWhileTheChatScreenShows() {
        // The chat link ends in a URL-encoded show name, so Morning%20Show must arrive decoded as
        // Morning Show.
        String chat = "{\"alert\":\"New message\",\"url\":\"app://chat/Morning%20Show\"}";
        app.setOnChatScreen(true);
        // While the chat screen shows, no notification is posted; the message goes out as an
        // ACTION_RESP_MESSAGE broadcast instead.
        assertNull(receive(chat));
        Intent message = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> ParseReceiver.ACTION_RESP_MESSAGE.equals(intent.getAction())).findFirst().get();
        assertEquals("Morning Show", message.getStringExtra("deepLinkShowName"));

        app.setOnChatScreen(false);
        // The same push posts a notification once the flag is cleared.
        assertNotNull(receive(chat));
    }

    @Test
    public void imageBecomesTheBigPictureAndAFailedOneLeavesTheText() throws InterruptedException {
        // A local file URL loads without network access; the path is resolved against the
        // directory the tests run in.
        String image = "file://" + new File("src/main/res/drawable/android_auto_podcasts.png").getAbsolutePath();
        Notification picture = awaitNotification("{\"alert\":\"Photo\",\"media-url\":\"" + image + "\"}");
        assertNotNull(picture.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(picture.getLargeIcon());

        // A missing file makes the load fail, and the notification still appears with big text and
        // no large icon.
        Notification text = awaitNotification("{\"alert\":\"No photo\",\"media-url\":\"file:///no/such/image.png\"}");
        assertEquals("No photo", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(text.getLargeIcon());
    }

    /** The image loader calls back on the main looper once its own thread has loaded the image. */
    private Notification awaitNotification(String pushData) throws InterruptedException {
        Notification notification = receive(pushData);
        // Polls every 20 ms for up to 10 s, idling the main looper each round so the loader's
        // callback can post the notification.
        for (long deadline = System.currentTimeMillis() + 10000; notification == null && System.currentTimeMillis() < deadline; notification = posted()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(notification);
        return notification;
    }

    @Test
    public void tapLogsAnalyticsAndOpensMainActivityWithThePush() {
        // The url is 131 characters (11 of prefix and 120 x's), so the log must show only its
        // first 97.
        String url = "app://chat/" + "x".repeat(120);
        String push = "{\"alert\":\"Join us\",\"url\":\"" + url + "\",\"pushStatusId\":\"42\"}";
        // A tap arrives as Parse's OPEN broadcast, the same one NotificationActivity sends.
        send("com.parse.push.intent.OPEN", push);

        // pushStatusId is logged as alert_id and the alert as message. The chat url adds a
        // live_chat entry event after the tap event.
        assertEquals(List.of("push_notification_tap {alert_id=42, message=Join us, source=push_notification, url=" + url.substring(0, 97) + "}",
                "live_chat {action=entry, origin=message push}"), analytics());
        assertOpenedMainActivityWith(push);
    }

    @Test
    public void tapWithoutPushDataDoesNothing() {
        // With a null payload, nothing is opened and nothing is logged.
        send("com.parse.push.intent.OPEN", null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of(), analytics());
    }

    @Test
    public void tapOnPostedNotificationReachesTheOpenHandler() {
        Notification notification = receive("{\"alert\":\"Road closed\"}");
        // Built from the exact intent saved in the posted notification, as a tap would deliver it.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create().get();
        // Delivers the OPEN broadcast that the activity sent while it was being created.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // With no url and no pushStatusId in the payload, url is logged empty and alert_id is left
        // out.
        assertEquals(List.of("push_notification_tap {message=Road closed, source=push_notification, url=}"), analytics());
        assertOpenedMainActivityWith("{\"alert\":\"Road closed\"}");
    }
}
