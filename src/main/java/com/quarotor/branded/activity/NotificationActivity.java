package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.parsepush.ParseReceiver;

/**
 * Target of the push notifications: hands the tap on to ParseReceiver as Parse's OPEN broadcast,
 * with the push's extras, and finishes without showing anything.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent open = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        // The explicit class delivers the broadcast to ParseReceiver only, whatever else listens
        // for the OPEN action.
        open.setClass(this, ParseReceiver.class);
        if (getIntent().getExtras() != null) {
            open.putExtras(getIntent().getExtras());
        }
        sendBroadcast(open);
        // Never sets a layout, so the tap shows nothing of its own before ParseReceiver acts.
        finish();
    }
}
