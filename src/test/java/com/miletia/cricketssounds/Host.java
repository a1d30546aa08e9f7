package com.miletia.cricketssounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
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

/**
 * Does the device's part under Robolectric: runs each service intent that the app has started on a
 * new instance of its class, delivers what that posts to the main looper, and repeats until none
 * is left.
 */
final class Host {

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void run() throws ClassNotFoundException {
        // Delivers what the caller's step posted first, so a service started from a receiver is
        // already queued for the loop.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while handling an intent are picked up by later turns. The loop ends
        // only when none is left.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class service = Class.forName(intent.getComponent().getClassName());
            // An IntentService handles its intent on this thread and is destroyed. Any other
            // service gets one start command with startId 1 and stays created.
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<? extends Service>) service, intent).create().startCommand(0, 1);
            }
            // Delivers this service's posts before the next one runs, so broadcasts arrive in the
            // order the services ran.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records, in order, the app's local broadcasts of the given actions. */
    static List<Intent> listen(String... actions) {
        // The list is live. It fills as broadcasts are delivered on the main looper, and the
        // receiver is never unregistered.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // IntentFilter.match fails when the intent has a category the filter lacks. Adding the
        // default category lets intents that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
