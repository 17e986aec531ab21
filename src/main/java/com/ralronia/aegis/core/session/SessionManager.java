/*
 * Keeps one process-wide registry of live sessions in a concurrent map keyed by a pair of id and
 * offline flag. createSession builds a session through SessionFactory and stores it, getSession
 * looks it up, and removeSession releases a session and drops every key whose id equals its
 * mediaId.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import com.ralronia.aegis.core.localization.Logger;

public class SessionManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile SessionManager instance = null;
    /**
     * A put under an existing key replaces the old session without releasing it.
     */
    ConcurrentHashMap sessions; // key: (id, isOffline)

    private SessionManager() {
        this.sessions = new ConcurrentHashMap<Pair<String, Boolean>, Session>();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Creates a session and stores it under (id, isOffline).
     *
     * @return created session, or null if creation failed
     */
    public Session createSession(Context context, String id, String playbackInfo, String otpParm, String theme, boolean isOffline, boolean playbackRefresh) {
        // The factory takes an online flag, while the map key keeps the offline flag.
        boolean isOnline = !isOffline;
        Session session = null;
        try {
            session = SessionFactory.createSession(context, id, playbackInfo, otpParm, isOnline, SessionFactory.getViewerId(context), theme, playbackRefresh);
            Pair key = new Pair<String, Boolean>(id, isOffline);
            // Reached only when the factory succeeds; on SessionException the map is unchanged and
            // null is returned.
            sessions.put(key, session);
        } catch (Session.SessionException e) {
            Logger.logError("PSManager", Log.getStackTraceString(e));
        }
        return session;
    }

    public Session getSession(String id, boolean isOffline) {
        Pair key = new Pair<String, Boolean>(id, isOffline);
        if (sessions.containsKey(key)) {
            return (Session) sessions.get(key);
        }
        return null;
    }

    /**
     * Gives the SDK session id of this app process; the same id as {@link DeviceIdProvider#getDeviceId()}.
     */
    public String getSessionId() {
        return DeviceIdProvider.getInstance().getDeviceId();
    }

    /**
     * Entries for both the online and offline keys with this id are removed, including ones
     * holding other Session objects. Removing while iterating is allowed because ConcurrentHashMap
     * iterators do not throw ConcurrentModificationException.
     */
    public void removeSession(Session session) {
        String id = session.mediaId;
        session.release();
        Iterator<Pair> iterator = sessions.keySet().iterator();
        Pair pair = null;
        while (iterator.hasNext()) {
            pair = iterator.next();
            if (pair.first.equals(id)) {
                sessions.remove(pair);
            }
        }
    }

}
