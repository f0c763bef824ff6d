package com.quarotor.branded;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the Android host here: `mvn test -Dtest=Start`. Robolectric
 * creates BrandedApplication from the manifest; this launches the launcher activity and prints
 * what it shows. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws ClassNotFoundException {
        Intent launch = BrandedApplication.getContext().getPackageManager().getLaunchIntentForPackage("com.quarotor.branded");
        // The class comes from the launch intent, so this follows whatever activity the manifest
        // names as launcher.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println(activity.getApplication().getClass().getName() + " started " + activity.getClass().getName()
                + ", showing: " + ((TextView) activity.findViewById(R.id.main_text)).getText());
    }
}
