// Stand-in for com.facebook.Session (Facebook SDK for Android 3.x): the Facebook sign-in session. Sign-in is
// not rebuilt: nobody is signed in, there is no cached token and a login never opens. Only a test's own
// call, openForTest, opens an active session.
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static Session sActiveSession = null;

    final String mUserId;
    private final List<String> mPermissions;
    private SessionState mState;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session(String userId, List<String> permissions, SessionState state) {
        mUserId = userId;
        mPermissions = new ArrayList<String>(permissions);
        mState = state;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static Session openActiveSessionFromCache(Context context) {
        // No token was ever saved.
        return null;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
            StatusCallback callback) {
        Session session = new Session(null, permissions, SessionState.CLOSED_LOGIN_FAILED);
        if (callback != null) {
            callback.call(session, session.mState, new FacebookException("Log in attempt failed: nobody can sign in"));
        }
        return session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    /** Test only: opens the active session of the user userId with the granted permissions. */
    public static Session openForTest(String userId, List<String> permissions) {
        sActiveSession = new Session(userId, permissions, SessionState.OPENED);
        return sActiveSession;
    }

    /** Test only: closes the active session; afterwards nobody is signed in. */
    public static void closeForTest() {
        if (sActiveSession != null) {
            sActiveSession.mState = SessionState.CLOSED;
            sActiveSession = null;
        }
    }
}
