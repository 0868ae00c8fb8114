// Stand-in for com.facebook.RequestAsyncTask (Facebook SDK for Android 3.x): runs a Request later and calls
// its callback on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
    private final Request mRequest;

    public RequestAsyncTask(Request request) {
        mRequest = request;
    }

    public RequestAsyncTask execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mRequest.run();
            }
        });
        return this;
    }
}
