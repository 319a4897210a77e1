/*
 * Turns dialed strings of the form prefix, numeric code, suffix into developer diagnostics:
 * deliberate Java and native crashes, a hung thread, sleeps, memory pressure, assertions, heap
 * dumps, method tracing, logging switches and timing benchmarks. onCall strips the markers, looks
 * the remainder up in a cached array of ECrashCode values, and runs the matching action, usually
 * followed by a Toast. It returns true once a code is handled and false for null, unmarked or
 * unknown input. Some codes never return, because they throw or loop forever. The benchmark
 * methods time repeated calls with Stopwatch and report an average in seconds.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.widget.Toast;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.utils.Benchmark;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.microsoft.appcenter.crashes.Crashes;

public class CrashTestUtils {
	private static final String TAG = "CrashTestUtils";
	public static final String TEST_CRASH_MESSAGE = "Test crash";
	
	/**
	 * A dialed string must begin with this marker and end with codeSuffix before any code is
	 * looked up, and both markers are removed before the lookup.
	 */
	private static final String codePrefix = "*****";
	private static final String codeSuffix = "#####";

	/**
	 * Each constant carries the digit string that selects it. Lookup compares the whole stripped
	 * string, so CRASH1's value, which begins with CRASH's value, still selects only CRASH1.
	 */
	private enum ECrashCode {
		CRASH("27274"), 		// Throw an unhandled exception
		CRASH1("272741"), 		// Same as crash
		CRASH2("272742"), 		// App Center test crash
		NCRASH("627274"), 		// Native test crash 1
		NCRASH1("6272741"), 	// Same as native test crash 1
		NCRASH2("6272742"), 	// Native test crash 2
		NCRASH3("6272743"), 	// Native test crash 3
		ANR("267"), 			// Cause Application not responding error
		SLEEP5("753375"), 		// Sleep for 5 seconds
		SLEEP10("7533710"), 	// Sleep for 10 seconds
		SLEEP30("7533730"), 	// Sleep for 30 seconds
		EATMEM("328636"), 		// Start eatMemory thread (may cause OOM crash on some devices).
		ASSERT("277378"), 		// Test assertion
		FAIL("3245"), 			// Trigger Log.fail
		FAIL1("32451"), 		// Trigger Log.fail
		FAIL2("32452"), 		// Trigger Log.fail with exception
		DUMP("3867"), 	// Trigger heap dump
		TRSTART("8778278"), 	// Start tracing
		TRSTOP("877867"), 		// Stop tracing
		ALOG("2564"), 			// Send logs on next launch
		LOG("564"), 			// Measure average log call execution time
		SYSLOG("797564"), 		// Measure average android.util.Log.d() call execution time
		MAXLOG("629564"), 		// Enable maximum logging
		NOLOG("66564"), 		// Disable all logging (until restart)
		SWATCH("792824"), 		// Measure average stopwatch execution time
		BENCH("23624"), 		// Run settings benchmark
		BENCH2("236242"); 		// Measure method call execution time

		private String value;
	
		private ECrashCode(String value) {
			this.value = value;
		}
		
		public String value() {
			return value;
		}
	}

	/**
	 * Cached copy of ECrashCode.values(), set by the static initializer, so each onCall loops over
	 * one array instead of allocating a new one.
	 */
	private static ECrashCode[] sECrashCodeValues;

	/**
	 * Created by the first settings benchmark and reused by later ones.
	 */
	private static Benchmark mSettingsBenchmark;

	private static void init() {
		sECrashCodeValues = ECrashCode.values();
	}

	public static boolean onCall(String number, Context context) {
	
		if (number == null) {
			return false;
		}
	
		// Example: "*****27274#####" passes both checks, is stripped to "27274" and selects CRASH.
		// replace removes every occurrence of each marker, not only the ones at the ends.
		if (number.startsWith(codePrefix) && number.endsWith(codeSuffix) ) {
			Log.d(TAG, "onCall() entered code " + number);
			String codeValue = number.replace(codePrefix, "").replace(codeSuffix, "");
	
			for (ECrashCode code : sECrashCodeValues) {
				if (code.value().equals(codeValue)) {
					switch (code) {
					case CRASH:
					case CRASH1:
						// Not caught here: the exception leaves onCall and reaches the caller or
						// the thread's uncaught exception handler.
						throw new RuntimeException(TEST_CRASH_MESSAGE);
					case CRASH2:
						Crashes.generateTestCrash();
						return true;
					case NCRASH:
					case NCRASH1:
						// Native crashes are triggered only when the NDK crash handler is enabled.
						// Otherwise nothing happens, but the code still counts as handled and true
						// is returned.
						if (Utils.Build.isNdkCrashHandlerEnabled(context)) {
							NativeCrashHandler.testCrash1();
						}
						return true;
					case NCRASH2:
						if (Utils.Build.isNdkCrashHandlerEnabled(context)) {
							NativeCrashHandler.testCrash2();
						}
						return true;
					case NCRASH3:
						if (Utils.Build.isNdkCrashHandlerEnabled(context)) {
							NativeCrashHandler.testCrash3();
						}
						return true;
					case ANR:
						// Never exits, so onCall never returns and the calling thread stays
						// blocked. On the UI thread this produces an Application Not Responding
						// error.
						while (true){}
					// Each sleep blocks the calling thread for the given number of milliseconds
					// before true is returned.
					case SLEEP5:
						Toast.makeText(context, "Sleep 5 seconds", Toast.LENGTH_LONG).show();
						Utils.sleep(5000);
						return true;
					case SLEEP10:
						Toast.makeText(context, "Sleep 10 seconds", Toast.LENGTH_LONG).show();
						Utils.sleep(10000);
						return true;
					case SLEEP30:
						Toast.makeText(context, "Sleep 30 seconds", Toast.LENGTH_LONG).show();
						Utils.sleep(30000);
						return true;
					case EATMEM:
						Utils.eatMemory(3, 1, false);
						Toast.makeText(context, "Started eatMemory thread (3 sec delay)", Toast.LENGTH_LONG).show();
						return true;
					case ASSERT:
						Log.assertTrue(false, TAG, "Test assertion");
						Toast.makeText(context, "Assertion failed", Toast.LENGTH_LONG).show();
						return true;
					case FAIL:
					case FAIL1:
						Log.fail(TAG, "Test fail");
						Toast.makeText(context, "Test fail", Toast.LENGTH_LONG).show();
						return true;
					case FAIL2:
						Log.fail(TAG, "Test fail 2", new RuntimeException("Test fail 2"));
						Toast.makeText(context, "Test fail 2", Toast.LENGTH_LONG).show();
						return true;
					case DUMP:
						Utils.createHeapDump(context);
						LogUtils.logMemoryInfo(context);
						LogUtils.logDebugInfo();
						LogUtils.logLoadedClasses();
						Toast.makeText(context, "Heap dump completed - please check " + Utils.getExternalAppStorageDir(context) + " directory", Toast.LENGTH_LONG).show();
						return true;
					case TRSTART:
						Utils.startMethodTracing(context);
						Toast.makeText(context, "Tracing started", Toast.LENGTH_LONG).show();
						return true;
					case TRSTOP:
						Utils.stopMethodTracing();
						Toast.makeText(context, "Tracing stopped - please check " + Utils.getExternalAppStorageDir(context) + " directory", Toast.LENGTH_LONG).show();
						return true;
					case ALOG:
						Utils.setAutoSendLog(context,  true);
						Toast.makeText(context, "Logs will be sent on next launch", Toast.LENGTH_LONG).show();
						return true;
					case LOG:
						// The benchmark runs synchronously while the toast text is built, and its
						// average is shown in seconds.
						Toast.makeText(context, "Log avgTime = " + doLogBenchmark() + " sec", Toast.LENGTH_LONG).show();
						return true;
					case SYSLOG:
						Toast.makeText(context, "System Log avgTime = " + doSystemLogBenchmark() + " sec", Toast.LENGTH_LONG).show();
						return true;
					case MAXLOG:
						Settings.get(context).set(ESetting.MaxLogging, true);
						Toast.makeText(context, "Enabled MaxLogging", Toast.LENGTH_LONG).show();
	                      return true;
					case NOLOG:
	                          Log.setEnabled(false);
					    Toast.makeText(context, "All logging disabled (until restart)", Toast.LENGTH_LONG).show();
					    return true;
	                  case SWATCH:
						Toast.makeText(context, "Stopwatch avgTime = " + doStopwatchBenchmark() + " sec", Toast.LENGTH_LONG).show();
						return true;
					case BENCH:
						doSettingsBenchmark(context);
						Toast.makeText(context, "Settings benchmark done", Toast.LENGTH_LONG).show();
						return true;
					case BENCH2:
						doMethodCallBenchmark(context);
						Toast.makeText(context, "Method call benchmark done", Toast.LENGTH_LONG).show();
						return true;
					default:
						break;
					}
				}
			}
	
		}
		// Reached for null input, for strings missing either marker, and for stripped values that
		// match no code.
		return false;
	}

	/**
	 * Times 1000 empty start/stop pairs, which measures the overhead the timer itself adds to each
	 * sample.
	 */
	public static double doStopwatchBenchmark() {
		final int count = 1000;
		Stopwatch sw = new Stopwatch("doStopwatchBenchmark", true);
		for (int i = 0; i < count; ++i) {
			sw.start();
			sw.stop();
		}
	
		// The average is read before flushResults is called, so the returned value covers all 1000
		// samples.
		double averageSec = sw.resultsAverageSec();
		sw.flushResults();
		
		return averageSec;
	}
	
	/**
	 * Same loop as doStopwatchBenchmark, but with one wrapper Log.d call inside each timed pair.
	 */
	public static double doLogBenchmark() {
		final int count = 1000;
		Stopwatch sw = new Stopwatch("doLogBenchmark", true);
		for (int i = 0; i < count; ++i) {
			sw.start();
			Log.d(TAG, "doLogBenchmark() " + "Test log message 0123456789 0123456789");
			sw.stop();
		}
	
		double averageSec = sw.resultsAverageSec();
		sw.flushResults();
		
		return averageSec;
	}

	/**
	 * Calls android.util.Log.d directly with the same message as doLogBenchmark, so comparing the
	 * two averages shows what the wrapper Log adds.
	 */
	public static double doSystemLogBenchmark() {
		final int count = 1000;
		Stopwatch sw = new Stopwatch("doSystemLogBenchmark", true);
		for (int i = 0; i < count; ++i) {
			sw.start();
			android.util.Log.d(TAG, "doLogBenchmark() " + "Test log message 0123456789 0123456789");
			sw.stop();
		}
		
		double averageSec = sw.resultsAverageSec();
		sw.flushResults();
		
		return averageSec;
	}

	public static void doSettingsBenchmark(final Context mContext) {
		Log.d(TAG, "doSettingsBenchmark() start");
		// Lazy creation keeps one Benchmark instance across calls.
		if (mSettingsBenchmark == null) {
			mSettingsBenchmark = new Benchmark();
			}
		mSettingsBenchmark.startBenchmark(mContext);

		Log.d(TAG, "doSettingsBenchmark() end");
	}

	public static void doMethodCallBenchmark(final Context mContext) {
	
		Stopwatch sw = new Stopwatch("doMethodCallBenchmark", true);
		// Ten million calls per loop. Each loop feeds val back into the next call, so every call
		// depends on the previous result.
		int count = 10000000;
	
		sw.start("testMethod1");
		int val = 0;
		for (int i = 0; i < count; ++i) {
			val = Utils.testMethod1(val);
		}
		sw.stop();
	
		sw.start("testMethod2");
		for (int i = 0; i < count; ++i) {
			val = RecordingUtils.testMethod2(val);
		}
		sw.stop();
	
		// repeat both measurements
	
		sw.start("testMethod1");
		// Second round under the same labels, so each method gets two timings taken after both
		// have already run once.
		for (int i = 0; i < count; ++i) {
			val = Utils.testMethod1(val);
		}
		sw.stop();
	
		sw.start("testMethod2");
		for (int i = 0; i < count; ++i) {
			val = RecordingUtils.testMethod2(val);
		}
		sw.stop();
	
		// Results of all four timed sections are flushed together at the end.
		sw.flushResults();
	}
	
	
	static {
	    // Runs when the class is initialized, so sECrashCodeValues is set before any static method
	    // of this class can run.
	    init();
	    }
	
}
