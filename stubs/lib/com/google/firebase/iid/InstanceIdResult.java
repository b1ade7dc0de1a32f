package com.google.firebase.iid;

/**
 * Stand-in for firebase-iid's InstanceIdResult (see FirebaseInstanceId here): the instance id and
 * the push token that goes with it.
 */
public interface InstanceIdResult {
    String getId();

    String getToken();
}
