// Stand-in for com.facebook.model.GraphObject (Facebook SDK for Android 3.x): a Graph API object backed by
// its JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
