/* Stand-in for androidx.localbroadcastmanager.content.LocalBroadcastManager (stubs/): in-process
 * broadcasts. sendBroadcast matches the intent against the registered IntentFilters and delivers it
 * later on the main looper (asynchronously, in registration order); receivers unregistered before
 * delivery are skipped. Unregistering an unknown receiver does nothing. One manager per application. */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library, this manager has no sendBroadcastSync, and it checks each intent against
 * every registration rather than only those filed under the intent's action. getInstance also
 * replaces the current manager whenever a different application context arrives, where the library
 * keeps its first instance for the life of the process.
 */
public final class LocalBroadcastManager {

    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private static final class Delivery {
        final Intent intent;
        final List<Registration> targets;

        Delivery(Intent intent, List<Registration> targets) {
            this.intent = intent;
            this.targets = targets;
        }
    }

    private final Context appContext;
    private final Handler mainHandler;
    private final Map<BroadcastReceiver, List<Registration>> byReceiver = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Delivery> pending = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            // When there is no application context, the given context is used instead; the library
            // passes getApplicationContext() through without this check.
            if (app == null) {
                app = context;
            }
            // one manager per application (a new application, as in a new test, starts afresh)
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            Registration r = new Registration(receiver, filter);
            List<Registration> list = byReceiver.get(receiver);
            if (list == null) {
                list = new ArrayList<>(1);
                byReceiver.put(receiver, list);
            }
            list.add(r);
            registrations.add(r);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            List<Registration> list = byReceiver.remove(receiver);
            if (list == null) {
                return;
            }
            for (Registration r : list) {
                r.dead = true;
                registrations.remove(r);
            }
        }
    }

    /**
     * Queues {@code intent} for every receiver whose filter matches it.
     *
     * @return whether any receiver matched
     */
    public boolean sendBroadcast(Intent intent) {
        List<Registration> targets = new ArrayList<>();
        synchronized (registrations) {
            String action = intent.getAction();
            String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            for (Registration r : registrations) {
                int match = r.filter.match(action, type, scheme, data, intent.getCategories(),
                        "LocalBroadcastManager");
                if (match >= 0) {
                    targets.add(r);
                }
            }
            if (targets.isEmpty()) {
                return false;
            }
            pending.add(new Delivery(intent, targets));
        }
        mainHandler.post(this::deliverPending);
        return true;
    }

    private void deliverPending() {
        while (true) {
            Delivery[] deliveries;
            synchronized (registrations) {
                if (pending.isEmpty()) {
                    return;
                }
                deliveries = pending.toArray(new Delivery[0]);
                pending.clear();
            }
            for (Delivery d : deliveries) {
                for (Registration r : d.targets) {
                    if (!r.dead) {
                        r.receiver.onReceive(appContext, d.intent);
                    }
                }
            }
        }
    }
}
