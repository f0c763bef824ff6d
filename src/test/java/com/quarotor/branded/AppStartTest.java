/*
 * Checks under Robolectric that the package's launch intent resolves to MainActivity. The activity
 * must show the app name for a plain launch and the push alert when the intent carries Parse push
 * data.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Builds and fully sets up a fresh activity for the intent, then reads its main text.
     */
    private static String shownText(Intent intent) {
        return ((TextView) Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.main_text)).getText().toString();
    }

    @Test
    public void launcherShowsAppNameOrThePushAlert() {
        Intent launch = BrandedApplication.getContext().getPackageManager().getLaunchIntentForPackage("com.quarotor.branded");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Branded Radio", shownText(launch));
        // com.parse.Data is the value of ParsePushBroadcastReceiver.KEY_PUSH_DATA, the extra
        // MainActivity reads. putExtra adds it to the same launch intent.
        assertEquals("Storm warning", shownText(launch.putExtra("com.parse.Data", "{\"alert\":\"Storm warning\"}")));
    }
}
