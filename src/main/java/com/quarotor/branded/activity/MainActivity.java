/*
 * Picks the text for the launcher's single TextView from the Parse push payload in the starting
 * intent, if there is one.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher screen. Opened from a push it shows the push's alert, otherwise the app name.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String text = getString(R.string.app_name);
        String pushData = getIntent().getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA);
        if (pushData != null) {
            try {
                // optString keeps the app name when the JSON has no alert key. A malformed payload
                // throws before the assignment, so the app name stays in that case too.
                text = new JSONObject(pushData).optString("alert", text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ((TextView) findViewById(R.id.main_text)).setText(text);
    }
}
