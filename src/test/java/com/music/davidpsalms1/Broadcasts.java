/*
 * Collects intents sent through LocalBroadcastManager for a fixed set of actions, in arrival
 * order, for tests to inspect. listen() registers a new recorder. Every query first idles the main
 * looper, because local broadcasts are dispatched there later, and without this a test would see
 * only what had already been delivered.
 */
package com.music.davidpsalms1;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, as an app's receiver would get them. */
final class Broadcasts extends BroadcastReceiver {
    private final List<Intent> received = new ArrayList<>();

    static Broadcasts listen(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent filter rejects any intent whose categories it does not all list, so DEFAULT is
        // added for intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received so far, after the main looper has delivered what is queued. */
    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** The last broadcast of that action, or null. */
    Intent last(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        // Searches from the end so that the newest of repeated broadcasts is returned.
        for (int i = received.size() - 1; i >= 0; --i) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }
}
