/*
 * Application subclass that runs process-wide startup and a staged shutdown. onCreate does early
 * setup, then calls afterGDIsAuthorized itself unless isGoodDynamicsBuild is true, in which case
 * that call is left to outside code. afterGDIsAuthorized builds the BriaGraph, crash reporting,
 * storage, framework and activity tracking, and runs only once. die() works through three stages
 * on the main thread: finish activities, stop the service, then destroy components and exit. It
 * returns early at each stage and is called again when that stage's completion event fires.
 * mIsShuttingDown is the state shared with the activity callbacks, which call die() again once the
 * last activity is destroyed.
 */
package com.lanvino.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;
import androidx.multidex.MultiDexApplication;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.IAccountsShutdownReadyListener;
import com.lanvino.common.controller.gooddynamics.GoodEventHandler;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.debugging.StrictMode;
import com.lanvino.common.metrics.PerfLog;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.DevFlags;
import com.lanvino.common.modules.InitializerForSlowComponentsNeededEarly;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.notification.NotificationStatus;
import com.lanvino.common.push.PushMessageHelper;
import com.lanvino.common.push.heartbeat.HeartbeatUtils;
import com.lanvino.common.rx.RxJavaDefaultExceptionHandlerKt;
import com.lanvino.common.startup.MainActivityDependencies;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.uiframework.activities.ActivityLifecycleCallbacksAdapter;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.AppClock;
import com.lanvino.common.util.BriaVoipServiceSemaphore;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogConfigurator;
import com.lanvino.common.util.NativeCrashManager;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Utils;
import com.google.firebase.FirebaseApp;
import com.honeywell.osservice.sdk.CreateListener;
import com.honeywell.osservice.sdk.DeviceManager;
import com.honeywell.osservice.sdk.HonOSException;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.utils.async.AppCenterConsumer;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BriaApplication extends MultiDexApplication
{
	private static final String TAG = "BriaApplication";
	/**
	 * Assigned at the very start of onCreate, so getInstance returns null until the platform has
	 * started creating the application.
	 */
	private static BriaApplication mInstance;

	/**
	 * Atomic because die() can set it from any thread while the lifecycle callbacks read it on the
	 * main thread; nothing shown ever resets it to false.
	 */
	private AtomicBoolean mIsShuttingDown = new AtomicBoolean( false );
	/**
	 * Becomes true only after afterGDIsAuthorized has run its initialization steps; later calls to
	 * that method see it and return at once.
	 */
	private boolean briaAppInitComplete = false;

	/**
	 * True from the DeviceManager.create request until the onCreate callback arrives, so
	 * concurrent callers do not start a second creation.
	 */
	private boolean mHonDeviceManagerInitializing = false;
	private DeviceManager mHonDeviceManager = null;
	/**
	 * Lets the component teardown in die() run only once, even though die() is re-entered by
	 * several asynchronous events.
	 */
	private boolean mStartedDestroyingComponents = false;
	/**
	 * Subscription that waits for the service to disappear; any earlier one is disposed before it
	 * is replaced, and it disposes itself when it fires.
	 */
	private Disposable mServiceLifecycleDisposable;

	//region Life cycle
	// ================================================================================================
	@Override
	public void onCreate()
	{
		AndroidLog.d( TAG, "BriaApplication.onCreate [start]");

		PerfLog.Trace trace = PerfLog.INSTANCE.startTrace( "BriaApplication#onCreate" );

		// Set before super.onCreate so anything reached during the superclass work can already use
		// getInstance.
		mInstance = this;
		super.onCreate();

		IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(this);

		LogConfigurator.INSTANCE.applyBuildConfigurationAndSettings( this );

		AppClock.start();

		RxJavaDefaultExceptionHandlerKt.set();

		// In isGoodDynamicsBuild builds the heavy initialization is deferred, and
		// isBriaAppInitComplete reports false until afterGDIsAuthorized is called from elsewhere.
		if( !Utils.Build.isGoodDynamicsBuild( this ) ) {
			afterGDIsAuthorized();
		}

		trace.stop();

		Log.d( TAG, "BriaApplication.onCreate [end]");
	}
	//endregion

	public static BriaApplication getInstance() {
		return mInstance;
	}

	public boolean isBriaAppInitComplete() {
		return briaAppInitComplete;
	}

	public void afterGDIsAuthorized() {
		Log.d( TAG, "afterGDIsAuthorized is called");
		// Makes the method idempotent, so it can be reached from onCreate and from an outside
		// authorization path without initializing twice.
		if( briaAppInitComplete ) {
			Log.d( TAG, "afterGDIsAuthorized is already called - do not initialize twice");
			return;
		}

		// Must come first: Analytics.init, initializeCrashReporting, the living-activities tracker
		// and initHonDeviceManager all read settings, Crashlytics or the device from BriaGraph.
		BriaGraph.INSTANCE.initialize( this );

		Analytics.init( this, BriaGraph.INSTANCE.getSettings() );

		initializeCrashReporting();

		initializeStorage();

		DevFlags.setUp();

		StrictMode.INSTANCE.installForDebug();

		AndroidThreeTen.init( this );

		HeartbeatUtils.initialize( this );

		NotificationStatus.Companion.createChannel( this::getString, NotificationManagerCompat.from( this ) );

		InitializerForSlowComponentsNeededEarly.initialize();

		ClientConfig.get().init( this );

		initializeFramework();

		BriaGraph.INSTANCE.getLivingActivitiesTracker().track();

		// These callbacks keep their own activity list and are what call die() again once the last
		// activity is destroyed during shutdown.
		registerActivityLifecycleCallbacks( mActivityLifecycleCallbacks );

		// A wait of 0 only starts the asynchronous manager creation and returns at once, so
		// startup never blocks on the device SDK.
		initHonDeviceManager( this, 0 );

		// Set after every initialization step above has returned, but before the existing push
		// token is saved.
		briaAppInitComplete = true;

		PushMessageHelper.saveExistingPushToken();
		Log.d( TAG, "afterGDIsAuthorized ended");
	}

	//region Initialization methods
	// ================================================================================================
	private void initializeCrashReporting()
	{
		Log.d( TAG, "initializeCrashReporting [start]");
		// CpcExceptionHandler checks for a previous crash here, first, but is registered only at
		// the end, after Firebase and AppCenter have been set up.
		final boolean cpcHandlerEnabled = Utils.Build.isCpcCrashHandlerEnabled( this );
		if( cpcHandlerEnabled ) {
			CpcExceptionHandler.checkIfCrashed( this );
		}

		// getIdentifier returns 0 when the google_app_id string resource is absent, so builds
		// packaged without Firebase configuration skip both Crashlytics and FirebaseApp.
		final boolean isFirebaseEnabled = getResources().getIdentifier( "google_app_id", "string", getPackageName() ) != 0;

		final boolean ndkCrashHandlerEnabled = Utils.Build.isNdkCrashHandlerEnabled( this );
		if( ndkCrashHandlerEnabled ) {
			NativeCrashManager.initFromContext( this );
		}

		if( isFirebaseEnabled ) {
			Log.d( TAG, "Initializing Crashlytics" );
			BriaGraph.INSTANCE.getCrashlytics().sendPendingReports();
			CrashInDebug.INSTANCE.init( this, BriaGraph.INSTANCE.getCrashlytics() );
		}

		if( isFirebaseEnabled ) {
			Log.d( TAG, "Initializing Firebase" );

			// PerfLog is told Firebase is usable only when the FeatureCrashlytics setting is on,
			// even though FirebaseApp is still initialized when the setting is off.
			if( BriaGraph.INSTANCE.getSettings().getBool( ESetting.FeatureCrashlytics ) ) {
				PerfLog.INSTANCE.firebaseIsOk();
			}

			//If Firebase initialization fails it may not be serious problem
			try {
				// Any exception is caught and logged so a Firebase failure does not abort
				// application startup.
				FirebaseApp.initializeApp( this );
			} catch( Exception e ) {
				Log.d( TAG, "Firebase init failed", e );
			}
		}

		// load CP libraries
		Utils.loadCPLibraries( this );

		// The isConfigured check keeps AppCenter from being started a second time with the same
		// setup.
		if( Utils.Build.isAppCenterEnabled( this ) && !AppCenter.isConfigured() ) {
			Log.d( TAG, "Initializing AppCenter crash manager" );
			final String appCenterId = getString( R.string.app_appcenter_id );
			Log.d( TAG, "appCenterId: " + appCenterId );

			{ // Log level
				AppCenter.setLogLevel( android.util.Log.VERBOSE );
			}

			{ // ErrorAttachmentCallbacks
				// The listener accepts every report, sends it without asking the user, and
				// attaches the text from Utils.getCrashDescription as a file named Android.log.
				Crashes.setListener( new AbstractCrashesListener() {
					@Override
					public boolean shouldProcess( ErrorReport errorReport ) {
						return true;
					}

					@Override
					public Iterable<ErrorAttachmentLog> getErrorAttachments( ErrorReport report ) {
						String androidLogContent = Utils.getCrashDescription( BriaApplication.this );
						final String fileWithAndroidLogName = "Android.log";
						return Arrays.asList( ErrorAttachmentLog.attachmentWithText( androidLogContent, fileWithAndroidLogName ) );
					}

					@Override
					public boolean shouldAwaitUserConfirmation() {
						return false;
					}
				} );
			}

			{ // Crashes
				AppCenter.start( this, appCenterId, null, Crashes.class );

				if( ndkCrashHandlerEnabled ) {
					// The minidump directory arrives asynchronously; Breakpad is set up only when
					// the NDK handler is enabled and AppCenter supplies a non-null directory.
					Crashes.getMinidumpDirectory().thenAccept( new AppCenterConsumer<String>() {
						@Override
						public void accept( String minidumpDirectory ) {
							if( minidumpDirectory != null ) {
								Log.d( TAG, "Initializing Breakpad crash manager" );
								NativeCrashHandler.setUpBreakpad( minidumpDirectory );
							}
						}
					} );
				}
			}
		}

		if( cpcHandlerEnabled ) {
			CpcExceptionHandler.register(this);
		}

		Log.d( TAG, "initializeCrashReporting [end]");
	}

	private void initializeStorage()
	{
		// Both get() calls are made only for their side effect of creating the singletons; their
		// return values are discarded.
		GoodEventHandler.get(); // to initialize GoodEventHandler
		Settings.get( this ); // to initialize Settings
	}

	private void initializeFramework()
	{
		// Undone by ControllerAndSipStackInitializer.destroy in destroyFramework during shutdown.
		ControllerAndSipStackInitializer.INSTANCE.initialize(this);

		MainActivityDependencies.INSTANCE.preload();
	}
	//endregion

	//region Destroy methods
	// ================================================================================================
	public void die()
	{
		Log.d( TAG,"BriaApplication.die [start]");
		// Set before the thread check, so isApplicationShuttingDown already returns true while the
		// call is being re-posted to the main thread.
		mIsShuttingDown.set( true );

		Log.i( TAG, "die: Called from " + Thread.currentThread().getName() );
		if( !AndroidUtils.isThisMainThread() ) {
			ThreadExecutors.scheduleForegroundWork( this::die ); //intentional method recursion
			return;
		}

		{ // If there are any Activities - finish them
			boolean someActivitiesFinished = false;

			List<Activity> livingActivities = BriaGraph.INSTANCE.getLivingActivitiesTracker().getLivingActivities();

			for( Activity livingActivity : livingActivities ) {
				// Null or already-destroyed entries are reported through Log.fail and skipped;
				// only live activities count toward waiting.
				if( livingActivity == null || livingActivity.isDestroyed() ) {
					Log.fail( TAG, "die: Activity is not living in 'living activities' - " + livingActivity );
				} else {
					livingActivity.finish();
					someActivitiesFinished = true;
				}
			}

			if( someActivitiesFinished ) {//wait for Activities to destroy. When the last Activity is destroyed, die() is called again
				Log.i( TAG, "die: Finished some Activities, waiting for onDestroy() event" );
				return;
			} else {
				Log.i( TAG, "die: No activities to finish, proceeding with shut down" );
			}
		}

		{ // If there is a Service - destroy it
			// Service existence is read from the semaphore's current observable value; when it is
			// false, shutdown moves straight on to component teardown.
			if( (Boolean) BriaVoipServiceSemaphore.INSTANCE.getServiceExists().getValue() ) {
				Log.i( TAG, "die: Service is alive, killing service..." );

				// Asks the service class supplied by ModuleClassFinder to shut itself down with
				// the COMMAND_SHUT_DOWN action.
				Intent intent = new Intent( "COMMAND_SHUT_DOWN" );
				intent.setClass( this, ModuleClassFinder.instance.getServiceClass() );
				startService( intent ); //wait for the Service to be destroyed, then die() is called again

				dispose( mServiceLifecycleDisposable );
				// The filter passes only false values, so the subscriber runs once the service is
				// gone, on the main thread, disposes itself and re-enters die() past the service
				// stage.
				mServiceLifecycleDisposable = BriaVoipServiceSemaphore.INSTANCE.getServiceExists()
						.filter( isServiceExists -> !isServiceExists )
						.observeOn( AndroidSchedulers.mainThread() )
						.subscribe( isServiceExists -> { //when Service is destroyed
							Log.i( TAG, "die: Service is now destroyed" );
							dispose( mServiceLifecycleDisposable );
							die();
						}, ex -> CrashInDebug.with( TAG, ex ) );
				return;
			} else {
				Log.i( TAG, "die: Service is dead, proceeding with shutdown" );
			}
		}

		// die() can be re-entered from the activity callbacks, the service subscription and
		// re-posting, so this guard keeps teardown from running twice.
		if( mStartedDestroyingComponents ) {
			Log.w( TAG, "die: Not proceeding with 'destroy'. Already destroying components.", new Exception() );
			return;
		}

		mStartedDestroyingComponents = true;

		// The returned flag decides whether die() exits the process itself; otherwise
		// mAccountsShutdownReadyListener exits once the accounts report they are ready.
		boolean exit = BriaGraph.INSTANCE.getAccounts().prepareShutdown( mAccountsShutdownReadyListener, false );

		// destroyFramework first runs on a computation thread; the completion callback then runs
		// on the main thread.
		Completable.fromAction( this::destroyFramework )
				.subscribeOn( Schedulers.computation() )
				.observeOn( AndroidSchedulers.mainThread() )
				.subscribe( () -> {
					destroyFramework();

					Log.i( TAG, "die: All components are now destroyed." );

					Log.d( TAG, "BriaApplication.die [end]" );
					if( exit ) {
						Log.d( TAG, "die: Calling System.exit(0)" );
						Settings.get( this ).destroy();
						System.exit( 0 );
					}
				}, ex -> CrashInDebug.with( TAG, ex ) );

		if( exit ) {
			Log.d( TAG, "die: Calling System.exit(0)" );
			Settings.get( this ).destroy();
			System.exit( 0 );
		}
	}

	/**
	 * The notifications handler and the controller/SIP stack are shut down before BriaGraph
	 * itself, since the handler is obtained from the graph.
	 */
	private void destroyFramework()
	{
		BriaGraph.INSTANCE.getNotificationsHandler().onShutdown();
		ControllerAndSipStackInitializer.INSTANCE.destroy();
		BriaGraph.INSTANCE.shutdown();
	}

	/**
	 * Accepts null and already-disposed subscriptions, doing nothing for either.
	 */
	private void dispose( final Disposable disposable ) {
		if( disposable == null || disposable.isDisposed() ) {
			return;
		}
		disposable.dispose();
	}

	/**
	 * Destroys Settings and then exits with status 0, the same steps as the exit path in die().
	 */
	private IAccountsShutdownReadyListener mAccountsShutdownReadyListener = new IAccountsShutdownReadyListener() {
		@Override
		public void onReadyToShutdown() {
			Log.d( TAG, "onReadyToShutdown - executing System.exit(0)" );
			Settings.get( BriaApplication.this ).destroy();
			System.exit( 0 );
		}
	};
	//endregion

	public boolean isApplicationShuttingDown()
	{
		return mIsShuttingDown.get();
	}

	/**
	 * Kept separate from LivingActivitiesTracker; outside shutdown it only maintains the list, and
	 * during shutdown it detects the last destroyed activity.
	 */
	private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks
			= new ActivityLifecycleCallbacksAdapter() {

		// Weak references keep the list from holding destroyed activities in memory; cleared
		// entries are removed in onActivityDestroyed.
		private List<WeakReference<Activity>> mLivingActivities = new ArrayList<>();

		@Override
		public void onActivityCreated( Activity activity, Bundle savedInstanceState )
		{
			mLivingActivities.add( new WeakReference<>( activity ) );
		}

		@Override
		public void onActivityDestroyed( Activity activity )
		{
			// Iterates backwards so that removing index i does not shift entries not yet visited;
			// it also removes references that have already been cleared.
			for( int i = mLivingActivities.size() - 1; i >= 0; i-- ) {
				WeakReference<Activity> reference = mLivingActivities.get( i );

				if( reference.get() == null ) {
					mLivingActivities.remove( i );
					continue;
				}

				if( reference.get() == activity ) {
					mLivingActivities.remove( i );
				}
			}

			// Outside shutdown only the bookkeeping above is needed.
			if( !mIsShuttingDown.get() ) {
				return;
			}

			if( mLivingActivities.isEmpty() ) {
				Log.d( TAG, "onActivityDestroyed: Last activity - destroying components..." );

				// call BriaApplication::die after the messages already queued on the main Thread
				Handler handler = new Handler( Looper.getMainLooper() );
				handler.post( BriaApplication.this::die );
			}
		}
	};

	/**
	 * Synchronized, guarding the two manager fields. It returns false at once for non-Honeywell
	 * builds or devices, or when the wait is 0. Otherwise it returns true only if the manager is
	 * ready within the wait time.
	 */
	public synchronized boolean initHonDeviceManager( Context context, int maxWaitTimeInMilliseconds )
	{
		if( mHonDeviceManager != null || mHonDeviceManagerInitializing ) {
			// do nothing
		} else {
			if( !Utils.Build.isHoneywellBuild( context ) || !BriaGraph.INSTANCE.getDevice().isHoneywell() ) {
				return false;
			}

			Log.d( TAG, "Initializing Honeywell Device Manager" );
			mHonDeviceManagerInitializing = true; //make sure the manager is not created twice
			DeviceManager.create( context, new CreateListener<DeviceManager>() {
				@Override
				public void onCreate( final DeviceManager manager )
				{
					Log.d( TAG, "initHonDeviceManager success" );
					mHonDeviceManager = manager;
					mHonDeviceManagerInitializing = false;
				}

				@Override
				public void onError( final String error )
				{
					Log.e( TAG, "initHonDeviceManager error: " + error );
				}
			} );
		}

		if( maxWaitTimeInMilliseconds == 0 ) {
			return false;
		}

		// poll until the manager is ready or the wait time runs out
		double now_seconds = Utils.getTimer();
		// Example: a wait of 2500 ms sets the deadline 2.5 s ahead; with 100 ms sleeps the loop
		// checks readiness about 25 times before giving up.
		double timeoutTime = now_seconds + maxWaitTimeInMilliseconds/1000.0;
		while( now_seconds < timeoutTime ) {
			if( mHonDeviceManager != null && mHonDeviceManager.isReady() ) {
				return true;
			}
			Utils.sleep( 100 );
			now_seconds = Utils.getTimer();
		}

		return false;
	}

	public DeviceManager getHonDeviceManager()
	{
		return mHonDeviceManager;
	}

	public String getHonSerialNumber( Context context, int maxInitWaitTimeInMilliseconds )
	{
		// Returns an empty string when the manager is unavailable or not ready in time, when the
		// serial number is null, or when the SDK throws HonOSException.
		String result = "";

		if( !initHonDeviceManager( context, maxInitWaitTimeInMilliseconds) ) {
			return result;
		}

		try {
			Log.d( TAG, "Requesting device serial number" );
			String value = mHonDeviceManager.getSerialNumber();
			if( value != null ) {
				result = value;
			}
		} catch( HonOSException e ) {
			Log.e( TAG, "getHonSerialNumber error", e );
		}

		return result;
	}

	public String getHonWifiMacAddress( Context context, int maxInitWaitTimeInMilliseconds ) {
		String result = "";

		if( !initHonDeviceManager( context, maxInitWaitTimeInMilliseconds ) ) {
			return result;
		}

		try {
			Log.d( TAG, "Requesting WiFi MAC address" );
			// Returns whichever value the first key in the Bundle's key set yields; an empty
			// Bundle leaves the empty-string result.
			Bundle macAddresses = mHonDeviceManager.getWifiMacAddress( null );
			for( String key : macAddresses.keySet() ) {
				result = macAddresses.getString( key );
				break;  //there may be more strings in the Bundle, use only the first one
			}
		} catch( HonOSException e ) {
			Log.e( TAG, "getHonWifiMacAddress error", e );
		}

		return result;
	}
}
