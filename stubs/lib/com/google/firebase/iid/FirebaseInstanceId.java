package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * Stand-in for Firebase Instance ID (firebase-iid), a Google service that can't run here: there is
 * no Firebase project configured and Google's servers can't be reached, so no push token can be
 * had. getInstanceId() answers as the real library does when its servers are out of reach: a
 * failed task (SERVICE_NOT_AVAILABLE).
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
