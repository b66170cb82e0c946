/*
 * Stand-in for the Android Support Library's LocalBroadcastManager, which no registry serves (see
 * README): only the members this app calls. Broadcasts stay inside the process and reach every
 * registered receiver whose IntentFilter matches, on the main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One per process, made anew when the application context changes. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        for (Registration registration : registrations) {
            if (registration.receiver == receiver) {
                registrations.remove(registration);
            }
        }
    }

    /** Posts the intent to the main thread, where each receiver still registered then gets it. */
    public void sendBroadcast(final Intent intent) {
        // Returns nothing, where the library's returns whether any receiver matched. Receivers are
        // matched here at delivery, not when sendBroadcast is called.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : registrations) {
                    if (registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                            intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
    }
}
