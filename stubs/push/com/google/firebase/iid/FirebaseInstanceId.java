package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for the push service's instance id (not served here): issues one token per process,
 * as the push host would hand a new installation its token.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
        }
        return token;
    }
}
