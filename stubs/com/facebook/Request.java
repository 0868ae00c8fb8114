// Stand-in for com.facebook.Request (Facebook SDK for Android 3.x): a Graph API request. The Graph API is
// not reached: with an open session, GET "me" answers the signed-in user and POST "me/feed" keeps the post
// (its parameters plus its new "id") in this stand-in's feed, which a test reads with takeFeedForTest.
// Anything else, or no open session, answers a FacebookRequestError and no graph object.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {
    private static final List<Bundle> sFeed = new ArrayList<Bundle>();
    private static int sPostCount = 0;

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters != null ? new Bundle(parameters) : new Bundle();
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted((GraphUser) response.getGraphObject(), response);
                }
            }
        });
    }

    public RequestAsyncTask executeAsync() {
        return new RequestAsyncTask(this).execute();
    }

    // Runs the request and hands the response to the callback.
    void run() {
        Response response;
        if (mSession == null || !mSession.isOpened()) {
            response = new Response(null, new FacebookRequestError(190, "OAuthException",
                    "An active access token must be used to query information about the current user."));
        } else if (mHttpMethod == HttpMethod.GET && "me".equals(mGraphPath)) {
            final JSONObject user = new JSONObject(Collections.singletonMap("id", mSession.mUserId));
            response = new Response(new GraphUser() {
                @Override
                public JSONObject getInnerJSONObject() {
                    return user;
                }
            }, null);
        } else if (mHttpMethod == HttpMethod.POST && "me/feed".equals(mGraphPath)) {
            String id = mSession.mUserId + "_" + (++sPostCount);
            Bundle post = new Bundle(mParameters);
            post.putString("id", id);
            sFeed.add(post);
            final JSONObject created = new JSONObject(Collections.singletonMap("id", id));
            response = new Response(new GraphObject() {
                @Override
                public JSONObject getInnerJSONObject() {
                    return created;
                }
            }, null);
        } else {
            response = new Response(null, new FacebookRequestError(100, "GraphMethodException",
                    "Unsupported " + mHttpMethod + " request to " + mGraphPath));
        }
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
    }

    /** Test only: the posts kept by POST "me/feed" since the last call, oldest first; clears the feed. */
    public static List<Bundle> takeFeedForTest() {
        List<Bundle> feed = new ArrayList<Bundle>(sFeed);
        sFeed.clear();
        return feed;
    }
}
