/*
 * Stand-in for Firebase Cloud Messaging's client (tokens come from Google's server, which can't be
 * reached here): issues this app instance a registration token once and keeps it.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            StringBuilder issued = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 32; i++) {
                issued.append(Character.forDigit(random.nextInt(16), 16));
            }
            token = issued.toString();
        }
        return token;
    }
}
