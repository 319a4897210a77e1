// Stand-in for the Firebase Performance Monitoring class FirebasePerformance: keeps the
// collection switch and makes local traces; sends nothing.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private volatile boolean performanceCollectionEnabled;

    public static FirebasePerformance getInstance() { return INSTANCE; }

    public boolean isPerformanceCollectionEnabled() { return performanceCollectionEnabled; }

    public void setPerformanceCollectionEnabled(boolean enabled) { performanceCollectionEnabled = enabled; }

    public Trace newTrace(String name) { return new Trace(name); }
}
