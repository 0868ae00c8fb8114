/*
 * Shares posts to Facebook with the Facebook Android SDK in two ways: a direct Graph API POST to
 * me/feed, or a share dialog that is native when possible and web otherwise. setContext must run
 * first, since it stores the activity context, the UiLifecycleHelper and a main-looper Handler
 * that both public entry points use. Each entry point posts a Runnable to that handler, reuses an
 * open or cached session, and otherwise logs in, confirms the user with a me request, then shares.
 * The Object passed in must be a String array of title, caption, description, link, picture URL
 * and, for the direct post, message.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class GSFacebook {


	private static final boolean DEBUG   = false;
	/**
	 * onActivityResult and sharePostByFacebookNative both dereference this, so setContext must
	 * have run before either.
	 */
	public static UiLifecycleHelper uiHelper;
	static Context mContext = null;
	/**
	 * Only this read permission is asked at login; the direct post separately requires
	 * publish_actions.
	 */
	static final String[] FB_PERMISSIONS = {
		"user_friends"
	};
	private static Handler mMainHandler = null;

	public static void setContext (Context context)	{
		mContext = context;
		// The cast requires an Activity; any other Context throws ClassCastException here.
		uiHelper = new UiLifecycleHelper((Activity)context, null);
		// Posting to this handler moves the share work onto the main thread whatever thread calls
		// in.
		mMainHandler = new Handler(context.getMainLooper());
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The helper matches the result to the dialog call tracked in sharePostByFacebookNative
		// and then calls onError or onComplete below.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() { 
		    @Override
		    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		        Log.e("Activity", String.format("Error: %s", error.toString()));
		    }

		    @Override
		    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
		    	boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
		        if (didComplete) {
		        	String postId = FacebookDialog.getNativeDialogPostId(data);
		            // Our Open Graph post was successfully published
		        }
		    }
		});
	}
	

	private static void goSharePostByFacebookConnection(String[] strings) {
		// Needs at least six entries, index 5 being the message; a shorter array throws before any
		// request is built.
		String facebookPostTitleString = strings[0];
		String facebookPostCaption = strings[1];		
		String facebookPostDescString = strings[2];		
		String facebookPostUrlString = strings[3];		
		String facebookPostPicUrlString = strings[4];
		String facebookPostMsgString = strings[5];

		// Used as is: callers have already checked that it is open and holds publish_actions.
		Session session = Session.getActiveSession();
   
		Bundle postParams = new Bundle();
		
        postParams.putString("name", facebookPostTitleString);
        postParams.putString("caption", facebookPostCaption);
        postParams.putString("description", facebookPostDescString);
        postParams.putString("link", facebookPostUrlString);
        postParams.putString("picture", facebookPostPicUrlString);
        postParams.putString("message", facebookPostMsgString);
        Request.Callback callback= new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                   // a failed request carries no graph object
                   GraphObject graphObject = response.getGraphObject();
                   if (graphObject != null) {
                       // The reply's JSON should carry the new post's id; a missing id raises
                       // JSONException, which is only logged.
                       JSONObject graphResponse = graphObject.getInnerJSONObject();
                       try {
                            String postId = graphResponse.getString("id");
                            Log(Log.DEBUG, "Facebook Post Id = "+ postId);
                       }
                       catch (JSONException e) {
                           Log(Log.DEBUG, "JSON error "+ e.getMessage());
                       }
                   }
                   FacebookRequestError error = response.getError();
                   if (error != null) {
                       Log(Log.DEBUG, "Post Error");
                   }
            }
        };   
        // Sends the six fields as parameters of a POST to the user's feed under the given session.
        Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

        RequestAsyncTask task = new RequestAsyncTask(request);
        // The request runs on an AsyncTask, so this method returns before the post completes and
        // the callback fires later.
        task.execute();   
	}
	
	static  void facebookSharePostByFacebookConnection(Session session, String[] strings) {
		// Without publish_actions nothing is posted and only a log call notes it.
		if (!session.getPermissions().contains("publish_actions")) {
			Log(Log.DEBUG, "Facebook沒這權限");
			return;
		}
		
		goSharePostByFacebookConnection(strings);
	}

	public static void sharePostByFacebookConnection(Object obj) {
		// The cast runs on the caller's thread before posting, so a non-String[] argument throws
		// to the caller.
		final String[] strings = (String[])obj;

		Runnable myRunnable = new Runnable() {
		    public void run() {
		    	// The active session is tried first, then one restored from the token cache; a
		    	// login starts only when neither is open.
		    	Session session = Session.getActiveSession();
		    	if (session == null) {
		    		session = Session.openActiveSessionFromCache(mContext);
		    	}
		    	
				if ( session != null && session.isOpened() ) {
				    facebookSharePostByFacebookConnection(session, strings);
				}
				else {
					Session.openActiveSession((Activity) mContext, true, Arrays.asList(FB_PERMISSIONS), new Session.StatusCallback() {
						@Override
						public void call(final Session session, SessionState state, Exception exception) {
							// Acts only once the state is opened; other states and the exception
							// argument are ignored.
							if (session.isOpened()) {
								// The me request confirms login produced a user before sharing; a
								// null user drops the share with just a log call.
								Request.newMeRequest(session, new Request.GraphUserCallback() {
									@Override
									public void onCompleted(GraphUser user, Response response) {
										if (user != null) {
					           	            facebookSharePostByFacebookConnection(session, strings);
										}	
										else {
										    Log(Log.DEBUG, "FB_PostLoginBack LoginFail");
										}
									}
								}).executeAsync();
							}
						}
					});
				}
		    }
		};
		
		mMainHandler.post(myRunnable);		
	}
	private static void sharePostByFacebookNative(String[] strings) {
		String facebookPostTitleString = strings[0];
		String facebookPostCaption = strings[1];		
		String facebookPostDescString = strings[2];		
		String facebookPostUrlString = strings[3];		
		String facebookPostPicUrlString = strings[4];
		
		// Uses only the first five entries, so the message at index 5 is not needed for dialogs.
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder((Activity)mContext)
        .setName(facebookPostTitleString)
        .setCaption(facebookPostCaption)
        .setDescription(facebookPostDescString)
        .setLink(facebookPostUrlString)
        .setPicture(facebookPostPicUrlString)
        .build();
		// The call returned by present() is tracked so the later activity result reaches the
		// callback in onActivityResult.
		uiHelper.trackPendingDialogCall(shareDialog.present());
	}

	private static void sharePostByFacebookWeb(String[] strings) {
		String facebookPostTitleString = strings[0];
		String facebookPostCaption = strings[1];		
		String facebookPostDescString = strings[2];		
		String facebookPostUrlString = strings[3];		
		String facebookPostPicUrlString = strings[4];
			
	    Bundle params = new Bundle();
	    params.putString("name", facebookPostTitleString);
	    params.putString("caption", facebookPostCaption);
	    params.putString("description", facebookPostDescString);
	    params.putString("link", facebookPostUrlString);
	    params.putString("picture", facebookPostPicUrlString);

	    // Fallback when the native dialog is unavailable; it uses the active session, which
	    // callers have already opened.
	    WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(mContext,
	            Session.getActiveSession(),
	            params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	            @Override
	            public void onComplete(Bundle values, FacebookException error) {
	                if (error == null) {
	                    values.getString("post_id");
	                }
	            }

	        })
	        .build();
	    feedDialog.show();
	}
	
	static  void facebookSharePostByFacebookFeedDialog(Session session, String[] strings) {
		// Uses the native share dialog when the installed Facebook app supports it, otherwise the
		// web feed dialog.
		if (FacebookDialog.canPresentShareDialog(mContext,	FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			sharePostByFacebookNative(strings);
		}
		else {
			sharePostByFacebookWeb(strings);
		}
	}
	
	/**
	 * Same session and login flow as sharePostByFacebookConnection, but ends in a dialog the user
	 * confirms, so no publish_actions check is made.
	 */
	public static void sharePostByFacebookFeedDialog(Object obj) {
		final String[] strings = (String[])obj;

		Runnable myRunnable = new Runnable() {
		    public void run() {
		    	Session session = Session.getActiveSession();
		    	if (session == null) {
		    		session = Session.openActiveSessionFromCache(mContext);
		    	}
		    	
				if ( session != null && session.isOpened() ) {
				    facebookSharePostByFacebookFeedDialog(session, strings);
				}
				else {
					Session.openActiveSession((Activity) mContext, true, Arrays.asList(FB_PERMISSIONS), new Session.StatusCallback() {
						@Override
						public void call(final Session session, SessionState state, Exception exception) {
							if (session.isOpened()) {
								Request.newMeRequest(session, new Request.GraphUserCallback() {
									@Override
									public void onCompleted(GraphUser user, Response response) {
										if (user != null) {
						           	        facebookSharePostByFacebookFeedDialog(session, strings);
										}	
										else {
										    Log(Log.DEBUG, "FB_PostLoginBack LoginFail");
										}
									}
								}).executeAsync();
							}
						}
					});
				}
		    }
		};
		
		mMainHandler.post(myRunnable);		
	}	
	/**
	 * Receives every log call of the class; with an empty body, no message is written anywhere.
	 */
	static void Log (int priority, String msg)
	{
	}
}
