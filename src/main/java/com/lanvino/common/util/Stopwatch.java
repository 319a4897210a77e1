package com.lanvino.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures the time between start() and stop(), over and over; the measurements are kept until
 * {@link #flushResults()} writes them to the log.
 */
public class Stopwatch {

    private static final String TAG = "Stopwatch";

    private final String mName;
    private final boolean mEnabled;
    private final List<Long> mResultsNanos = new ArrayList<>();
    private final List<String> mLabels = new ArrayList<>();

    private long mStartNanos;
    private String mLabel;

    /**
     * @param name    names the measurements in the log
     * @param enabled a disabled stopwatch measures nothing
     */
    public Stopwatch(String name, boolean enabled) {
        mName = name;
        mEnabled = enabled;
    }

    public void start() {
        start(null);
    }

    /** @param label names this measurement in the log */
    public void start(String label) {
        if (!mEnabled) {
            return;
        }
        mLabel = label;
        mStartNanos = System.nanoTime();
    }

    public void stop() {
        if (!mEnabled) {
            return;
        }
        mResultsNanos.add(System.nanoTime() - mStartNanos);
        mLabels.add(mLabel);
    }

    /** The average of the measurements so far, in seconds; 0 without any. */
    public double resultsAverageSec() {
        if (mResultsNanos.isEmpty()) {
            return 0;
        }
        long total = 0;
        for (long result : mResultsNanos) {
            total += result;
        }
        return total / (double) mResultsNanos.size() / 1e9;
    }

    /**
     * Writes the measurements to the log (each labelled one by itself, the unlabelled ones as a
     * count and an average) and forgets them.
     */
    public void flushResults() {
        int unlabelled = 0;
        long unlabelledTotal = 0;
        for (int i = 0; i < mResultsNanos.size(); i++) {
            String label = mLabels.get(i);
            long nanos = mResultsNanos.get(i);
            if (label == null) {
                unlabelled++;
                unlabelledTotal += nanos;
            } else {
                Log.d(TAG, mName + " " + label + ": " + (nanos / 1e9) + " sec");
            }
        }
        if (unlabelled > 0) {
            Log.d(TAG, mName + ": " + unlabelled + " times, average " + (unlabelledTotal / (double) unlabelled / 1e9) + " sec");
        }
        mResultsNanos.clear();
        mLabels.clear();
    }
}
