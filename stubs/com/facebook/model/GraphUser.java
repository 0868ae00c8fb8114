// Stand-in for com.facebook.model.GraphUser (Facebook SDK for Android 3.x): the Graph API object of a user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
