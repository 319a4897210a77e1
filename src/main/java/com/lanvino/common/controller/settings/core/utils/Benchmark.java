package com.lanvino.common.controller.settings.core.utils;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

/**
 * Times reading and writing settings and logs the average time per operation.
 */
public class Benchmark
{
    private static final String TAG = "Benchmark";
    private static final int ROUNDS = 1000;

    /** Reads every setting and writes one setting back unchanged, ROUNDS times each. */
    public void startBenchmark(Context context)
    {
        Settings settings = Settings.get(context);

        long start = System.nanoTime();
        for (int i = 0; i < ROUNDS; i++)
        {
            for (ESetting setting : ESetting.values())
                settings.getStr(setting);
        }
        double readMs = (System.nanoTime() - start) / 1e6 / ((double) ROUNDS * ESetting.values().length);

        String value = settings.getStr(ESetting.WhatsNewRevision);
        start = System.nanoTime();
        for (int i = 0; i < ROUNDS; i++)
            settings.set(ESetting.WhatsNewRevision, value);
        double writeMs = (System.nanoTime() - start) / 1e6 / ROUNDS;

        SettingsLog.d(TAG, "read avg = " + readMs + " ms, write avg = " + writeMs + " ms");
    }
}
