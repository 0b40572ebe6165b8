/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). Maven Central
 * serves it as an AAR, but it runs only with a FirebaseApp set up from a Firebase project's keys
 * and a build id that Google's Gradle plugin makes. A crash-report service is not rebuilt here:
 * this one sends nothing and keeps the user id and the exceptions handed to it, which
 * getUserId() and getRecordedExceptions() let a run read.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId;
    private final List<Throwable> recordedExceptions = Collections.synchronizedList(new ArrayList<>());

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void recordException(Throwable throwable) {
        recordedExceptions.add(throwable);
    }

    public List<Throwable> getRecordedExceptions() {
        return recordedExceptions;
    }
}
