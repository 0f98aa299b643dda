/*
 * Runs MainActivity as a one-shot program and prints its results instead of asserting anything. It
 * needs a server reachable at whatever URL keys.url names, by default one on this machine.
 */
package com.galrovo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, under Robolectric: starts MainActivity with the keys and language given as the
 * system properties apiKey, appKey and language, waits up to 10 s for the config, and prints what
 * the activity shows and what the SDK logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void launch() throws InterruptedException {
        // Retrofit hands its callbacks to the main looper, as on a device, only on the Dalvik VM.
        System.setProperty("java.vm.name", "Dalvik");
        // A missing property gives a null extra. With no language, MainActivity loads in the
        // device language, and with no keys, init gets nulls.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("apiKey", System.getProperty("apiKey"))
                .putExtra("appKey", System.getProperty("appKey"))
                .putExtra("language", System.getProperty("language"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        try {
            controller.setup();
            // Up to 1000 rounds of 10 ms, about 10 s. The loop ends as soon as the text changes,
            // and each idle runs whatever callback has been posted to the main looper.
            for (int i = 0; i < 1000 && shown(controller).equals("Loading…"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (RuntimeException e) {
            // A runtime failure thrown from init or loadConfig during setup or waiting is printed
            // instead of ending the run, so the lines below still appear.
            System.out.println("The app stopped: " + e);
        }
        System.out.println("The app shows: " + shown(controller));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GalroVo")) {
            System.out.println("GalroVo logged: " + item.msg);
        }
    }

    /**
     * Reads the first child of the content frame, the TextView set in onCreate; any other first
     * child would throw ClassCastException.
     */
    private static String shown(ActivityController<MainActivity> controller) {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
