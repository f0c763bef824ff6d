package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.realm.Realm;
import io.realm.RealmObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** What the tests store and read back: models, logged analytics, started services. */
public final class TestSupport {

    public static void store(RealmObject... objects) {
        Realm realm = Realm.getDefaultInstance();
        // Every object is copied in one transaction, so either all are stored or none.
        realm.executeTransaction(r -> List.of(objects).forEach(r::copyToRealm));
        realm.close();
    }

    public static List<String> analytics() {
        // One entry per logged event under that tag, in logging order.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** After the main looper runs, the next started service as "StreamService ACTION_PLAYER_PLAY", or null. */
    public static String nextStartedService() {
        // Runs queued broadcasts first, so the services their receivers start are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Example: "com.quarotor.branded.service.StreamService" with
        // "com.quarotor.newstalk955.ACTION_PLAYER_PLAY" becomes "StreamService
        // ACTION_PLAYER_PLAY". Each call consumes one recorded start.
        return started == null ? null : started.getComponent().getClassName().replaceAll(".*\\.", "") + " " + started.getAction().replace("com.quarotor.newstalk955.", "");
    }
}
