// Stand-in for com.facebook.widget.WebDialog (Facebook SDK for Android 3.x): the web feed dialog. Here a plain
// Dialog whose TextView (id android.R.id.message) lists the feed fields as "key: value" lines; nothing is
// posted, and dismissing it completes the listener with a FacebookException (the user canceled).
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.TreeSet;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Context mContext;
        private final Bundle mParams;
        private OnCompleteListener mListener = null;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            mContext = context;
            mParams = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mParams, mListener);
        }
    }

    private WebDialog(Context context, Bundle params, final OnCompleteListener listener) {
        super(context);
        StringBuilder text = new StringBuilder();
        for (String key : new TreeSet<String>(params.keySet())) {
            text.append(key).append(": ").append(params.getString(key)).append('\n');
        }
        TextView textView = new TextView(context);
        textView.setId(android.R.id.message);
        textView.setText(text);
        setContentView(textView);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onComplete(null, new FacebookException("User canceled the feed dialog"));
                }
            }
        });
    }
}
