/*
 * Receives incoming SMS broadcasts, decodes each PDU of the intent and passes the message bodies
 * to a single observer as one JSON array string.
 */
package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the messages of each received SMS to the observer as one JSON array of objects with "body".
 */
public class ZenteFenSMSReceiver extends BroadcastReceiver {

    /**
     * The caller registers the receiver with this filter; the receiver does not register itself.
     */
    public static final IntentFilter INTENT_FILTER = new IntentFilter(
            "android.provider.Telephony.SMS_RECEIVED");

    public interface ZenteFenSMSReceiverObserver {
        void onSMSReceived(String body);
    }

    private ZenteFenSMSReceiverObserver mObserver;

    public void setSMSReceiverObserver(ZenteFenSMSReceiverObserver observer) {
        mObserver = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        // With no observer there is nowhere to deliver, and with no PDUs there is nothing to
        // decode, so both cases return before any work.
        if (mObserver == null || pdus == null) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (Object pdu : pdus) {
                SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                if (message != null) {
                    array.put(new JSONObject().put("body", message.getMessageBody()));
                }
            }
        } catch (JSONException e) {
        }
        // After a JSONException the array built so far is still delivered. A PDU that decodes to
        // null adds no entry, so the array may be empty.
        mObserver.onSMSReceived(array.toString());
    }
}
