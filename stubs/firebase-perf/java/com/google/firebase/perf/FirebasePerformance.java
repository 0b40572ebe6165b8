/*
 * Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf). Maven Central
 * serves it as an AAR, but it runs only with a FirebaseApp set up from a Firebase project's keys.
 * A monitoring service is not rebuilt here: newTrace hands out a trace that keeps its name and
 * sends nothing.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
