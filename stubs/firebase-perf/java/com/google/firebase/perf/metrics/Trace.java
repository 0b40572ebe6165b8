/*
 * Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf); see
 * FirebasePerformance. A trace keeps its name, which getName() lets a run read.
 */
package com.google.firebase.perf.metrics;

public class Trace {

    private final String name;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
