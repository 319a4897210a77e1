// Stand-in for the Firebase Performance Monitoring class metrics.Trace: a named trace that
// measures the time from start() to stop() locally; sends nothing.
package com.google.firebase.perf.metrics;

public class Trace {
    private final String name;
    private long startNanos;
    private long durationNanos = -1;

    public Trace(String name) { this.name = name; }

    public void start() { startNanos = System.nanoTime(); }

    public void stop() { durationNanos = System.nanoTime() - startNanos; }
}
