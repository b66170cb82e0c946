package com.lansarex.hasdev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start: hands each service start that the app makes
 * to that service, runs the main looper, and records the local broadcasts it listens for.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set to true to print each recorded broadcast with its extras.
     */
    boolean print = false;

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With the default category added, intents that carry it still match, not only intents
        // with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println(intent.getAction() + " " + intent.getExtras());
                }
            }
        }, filter);
    }

    /** Runs started services and the main looper until the condition holds, 20 s at most. */
    void runUntil(BooleanSupplier condition) throws Exception {
        // Wall-clock limit, since background workers run on real threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; heard " + broadcasts);
            }
            // Local broadcasts are delivered on the main looper, so nothing is recorded until it
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService calls, so each one is built and started here.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                @SuppressWarnings("unchecked")
                Class<Service> service = (Class<Service>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
            // Gives background threads time before the condition is checked again.
            Thread.sleep(5);
        }
    }

    /** The count-th broadcast of the action, once heard. */
    Intent await(String action, int count) throws Exception {
        runUntil(() -> heard(action).size() >= count);
        // count is 1-based: 2 returns the second broadcast.
        return heard(action).get(count - 1);
    }

    Intent await(String action) throws Exception {
        return await(action, 1);
    }

    List<Intent> heard(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                result.add(intent);
            }
        }
        return result;
    }
}
