package com.lanvino.common.util;

import android.os.Handler;
import android.os.Looper;

import org.threeten.bp.Duration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Where work runs: foreground work on the main (UI) thread, background work on a shared pool,
 * light work on one background thread, delayed work on a scheduler thread.
 */
public final class ThreadExecutors {

	private static final Handler sForegroundHandler = new Handler(Looper.getMainLooper());
	private static final ExecutorService sWorkExecutor = Executors.newCachedThreadPool();
	private static final ExecutorService sLightWorkExecutor = Executors.newSingleThreadExecutor();
	private static final ScheduledExecutorService sScheduledExecutor = Executors.newSingleThreadScheduledExecutor();

	private ThreadExecutors() {
	}

	/** Runs the work on a background thread. */
	public static void scheduleWork(Runnable work) {
		sWorkExecutor.execute(work);
	}

	/** Runs short work, one piece after another, on a background thread. */
	public static void scheduleLightWork(Runnable work) {
		sLightWorkExecutor.execute(work);
	}

	/** Runs the work on a background thread after the delay. */
	public static void scheduleWorkWithDelay(Duration delay, Runnable work) {
		sScheduledExecutor.schedule(() -> sWorkExecutor.execute(work), delay.toMillis(), TimeUnit.MILLISECONDS);
	}

	/** Runs the work on the main (UI) thread. */
	public static void scheduleForegroundWork(Runnable work) {
		sForegroundHandler.post(work);
	}

	/** Runs the work on the main (UI) thread after the delay in milliseconds. */
	public static void scheduleForegroundWork(Runnable work, long delayMillis) {
		sForegroundHandler.postDelayed(work, delayMillis);
	}
}
