package com.lanvino.common.uiframework.presenters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.core.app.ActivityCompat;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkStateReceiver;
import com.lanvino.common.permission.IPermissionExplanationCallback;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.kotlin.ListUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Presenters contain the platform-agnostic presentation layer and application logic for the UI framework, ensuring that each
 * presenter has all of the logic that the UI needs in order to display itself, and sends updated ViewData to the UI when it changes
 * asynchronously. Presenters have an interface implemented by the Android UI logic, which receives callbacks when the Presenter wants
 * to update the UI. The Presenter also calls callback methods on Views to request updates when View events occur, such as the user
 * scrolling or changing the selected item, and to notify Views of user actions. <BR>
 * <p>
 * Subscription to the presenter should occur in an onResume method, such as Activity.onResume, and unsubscription from the presenter
 * should occur in an onPause method, such as Activity.onPause.
 */
public abstract class AbstractPresenter implements ActivityCompat.OnRequestPermissionsResultCallback, IPermissionExplanationCallback
{
	public static final Set<ESetting> ColorSettings = EnumSet.of(ESetting.ColorBrandDefault, ESetting.ColorBrandTint,
			ESetting.ColorSelection, ESetting.ColorTabBar, ESetting.ColorTabBarSelection, ESetting.ColorNavBar,
			ESetting.ColorCallNavBar, ESetting.ColorAuxNavBar, ESetting.ColorSearchBar, ESetting.ColorSegControl,
			ESetting.ColorTabNormal, ESetting.ColorTabSelected, ESetting.ColorPhoneCall, ESetting.ColorPhoneNumberBackground,
			ESetting.ColorPhoneNumberText, ESetting.ColorPhoneBackground, ESetting.ColorPhoneBackgroundExt,
			ESetting.ColorPhoneBackgroundDividers, ESetting.ColorPhoneText, ESetting.ColorPhoneSelection,
			ESetting.ColorCallKeypadBackground, ESetting.ColorCallText, ESetting.ColorCallBackground, ESetting.ColorAboutText,
			ESetting.ColorCallSelection, ESetting.ColorTabIcon, ESetting.ColorFilterIcon, ESetting.ColorBlack,
			ESetting.ColorWhite, ESetting.ColorTransparent, ESetting.ColorHangup, ESetting.UseRawLogoImages);
	/**
	 * Only the color settings plus UseRawLogoImages are observed; a setting must be added to
	 * ColorSettings for its change to reach the color observer.
	 */
	private final Set<ESetting> mObservedSettings = ColorSettings;
	private final String mName;
	/**
	 * Settings may report from any thread, so the callback is re-posted to foreground work and the
	 * color observer is looked up at delivery time; if it was collected or unsubscribed meanwhile,
	 * the change is dropped.
	 */
	private ISettingsObserver mControllerColorChangeObserver = new ISettingsObserver()
	{
		@Override
		public void onSettingsChanged(final Set<ESetting> settingsChanged)
		{
			post(() -> {
				IColorChangedObserver observer = getColorChangedObserver();
				if (observer != null)
				{
					observer.onColorsChanged(settingsChanged);
				}
			});
		}
	};
	protected AbstractPresenterLazies mLazy = new AbstractPresenterLazies(this);

	/**
	 * Callbacks with permissions result.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		Log.d(mName, String.format("Permission result ready! RequestCode = %s, permissions = %s, grantResults = %s", requestCode, Arrays
				.toString(permissions), Arrays.toString(grantResults)));
		// An empty result array means the dialog was dismissed without an answer, so the helper
		// gets no callback at all, unlike a denial.
		if (grantResults.length == 0)
		{
			Log.d(mName, "Permission dialog was canceled. Request code: " + requestCode);
			return;
		}
		// A single denied permission makes the whole request count as denied.
		boolean grantedAll = ListUtils.all(grantResults, integer -> integer == PackageManager.PERMISSION_GRANTED);
		mLazy.getPermissionHelper().handlePermissionResult(requestCode, grantedAll);
	}

	@Override
	public void explanationDialogCancelled(final int requestCode)
	{
		// Treat canceled dialog as denied permission.
		mLazy.getPermissionHelper().handlePermissionResult(requestCode, false);
	}

	private Settings getSettings()
	{
		return BriaGraph.INSTANCE.getSettings();
	}

	protected WeakReference<IPresenterObserver> mObserver;

	protected WeakReference<IColorChangedObserver> mColorObserver;

	private WeakReference<IPermissionsRequestObserver> mPermissionsRequestObserver;

	/** Events fired while a screen is being created, before it subscribes; null when none are held. */
	private List<PresenterEvent> mHeldEvents;

	protected AbstractPresenter()
	{
		mName = getClass().getSimpleName();
	}

	public void onAppShuttingDown()
	{
		debug("onAppShuttingDown() called");
		unsubscribe();
	}

	public void onCreate()
	{
		debug("onCreate() called");
		// The observer is attached weakly, so this presenter must keep the strong reference in
		// mControllerColorChangeObserver until onDestroy.
		getSettings().attachWeakObserver(mControllerColorChangeObserver, mObservedSettings);
	}

	public void onDestroy()
	{
		debug("onDestroy() called");
		// Detach before nulling the field; once it is null this instance can no longer be
		// detached, and onCreate must not be called again after this.
		getSettings().detachObserver(mControllerColorChangeObserver);
		mControllerColorChangeObserver = null;
	}

	protected void debug(final String msg)
	{
		if (ClientConfig.get().isDebugMode())
			Log.d(mName, msg);
	}

	protected Resources getResources()
	{
		return getContext().getResources();
	}

	public String getString(final int resourceId)
	{
		return getContext().getString(resourceId);
	}

	public String getString(final int resourceId, Object... formatArgs)
	{
		return getContext().getString(resourceId, formatArgs);
	}

	public void subscribeColorObserver(IColorChangedObserver observer)
	{
		// Only one color observer is kept; a new subscription replaces the previous one.
		if (mColorObserver != null)
		{
			unsubscribeColorObserver();
		}
		debug("Subscribing color change observer " + observer.getClass().getSimpleName());

		mColorObserver = new WeakReference<>(observer);
	}

	public void unsubscribeColorObserver()
	{
		if (mColorObserver == null)
		{
			debug("Cannot unsubscribe a 'null' color change observer");
		}
		else
		{
			// This logs the WeakReference class name, not the observer's.
			debug("Unsubscribing color change observer " + mColorObserver.getClass().getSimpleName());
			mColorObserver = null;
		}
	}

	public void subscribePermissionsRequestObserver(IPermissionsRequestObserver observer)
	{
		mPermissionsRequestObserver = new WeakReference<>(observer);
	}

	public void unsubscribePermissionsRequestObserver()
	{
		mPermissionsRequestObserver = null;
	}

	public void onLowMemory()
	{
		// Override it in your presenter.
	}

	/**
	 * Synchronized with unsubscribe so replacing an observer and its onUnsubscribe/onSubscribe
	 * pair cannot interleave between threads.
	 */
	public final synchronized void subscribe(IPresenterObserver observer)
	{
		// Replacing an observer runs onUnsubscribe for the old one before onSubscribe for the new
		// one, so subclasses always see the pair in order.
		if (mObserver != null)
		{
			// unsubscribe the current observer, if present
			unsubscribe();
		}

		debug("Subscribing observer " + observer.getClass().getSimpleName());
		// Held weakly so a subscribed Activity or Fragment can still be collected if it never
		// unsubscribes.
		mObserver = new WeakReference<IPresenterObserver>(observer);

		onSubscribe();
		List<PresenterEvent> held = mHeldEvents;
		mHeldEvents = null;
		for (int i = 0; held != null && i < held.size(); i++)
		{
			observer.onPresenterEvent2(held.get(i));
		}
	}

	/**
	 * A screen being created holds the events fired until it subscribes, and gets them then;
	 * {@code false} (once it is resumed) lets go of any still held.
	 */
	public final synchronized void holdEvents(boolean hold)
	{
		mHeldEvents = hold ? new ArrayList<>() : null;
	}

	/**
	 * onSubscribe is called when the View subscribes to the Presenter. This method is called on the UI thread. Implementing classes
	 * must override this method in order to perform actions that depend on a view being subscribed to the Presenter (such as making an
	 * initial callback to the view to update its data), but must NOT hold onto the View in a member variable because this can cause
	 * memory leaks. If you need to access the view in a later method, it must be passed to that method from the calling code.
	 * <BR>
	 * <p>
	 * The base class implementation should be called by all overriding subclasses, in order to get the debug logging.
	 */
	protected void onSubscribe()
	{
		debug("Screen subscribed");
	}

	public final synchronized void unsubscribe()
	{
		// Returns before onUnsubscribe, so a double unsubscribe fires the hook once only.
		if (mObserver == null)
		{
			debug("Cannot unsubscribe a 'null' observer");
			return;
		}
		// This logs the WeakReference class name, not the observer's.
		debug("Unsubscribing observer " + mObserver.getClass().getSimpleName());
		mObserver = null;

		onUnsubscribe();
	}

	/**
	 * onUnsubscribe is called when the View unsubscribes from the Presenter. This method is called on the UI thread. Implementing
	 * classes must override this method in order to perform actions that depend on a view being subscribed to the Presenter (such as
	 * making an initial callback to the view to update its data).<BR>
	 * <p>
	 * <BR>
	 * <p>
	 * The base class implementation should be called by all overriding subclasses, in order to get the debug logging.
	 */
	protected void onUnsubscribe()
	{
		debug("Screen unsubscribed");
	}

	/**
	 * firePresenterEvent is called to notify the view of updates to the Presenter's data. The eventType parameter specifies the
	 * specific type of event that that can be interpreted by the view in an implementation-specific manner.
	 * <BR>
	 * <p>
	 * The event is delivered through the IPresenterObserver interface by calling onPresenterEvent2.
	 */
	public final void firePresenterEvent(final IPresenterEventTypeEnum eventType)
	{
		// There is no private method with only one variable, so I need to send null.
		firePresenterEvent(eventType, null, 0);
	}

	/**
	 * Calls firePresenterEvent after {@code delayMillis} milliseconds.
	 *
	 * @param <EventType> - enum for event
	 * @param eventType   - event
	 * @param delayMillis - delay in milliseconds
	 */
	protected final <EventType extends IPresenterEventTypeEnum> void firePresenterEventDelayed(final EventType eventType,
			final int delayMillis)
	{
		firePresenterEvent(eventType, null, delayMillis);
	}

	public final void firePresenterEvent(IPresenterEventTypeEnum eventType, Object data)
	{
		// There is no private method with two variables, so I need to send 0 delay.
		firePresenterEvent(eventType, data, 0);
	}

	/**
	 * @param delayMillis number of milliseconds of delay for the event to be fired, 0 to fire without delay
	 */
	protected final <EventType extends IPresenterEventTypeEnum, EventData> void firePresenterEvent(EventType eventType, EventData data,
			int delayMillis)
	{
		Log.d(mName, "Firing " + eventType);
		final PresenterEvent event = new PresenterEvent(eventType, data);

		// Checked early to skip scheduling when nobody listens; the observer is read again when
		// the event is sent, since it may have changed or been collected by then.
		if (getPresenterObserver() == null)
		{
			debug("No observer found for " + eventType.toString());
			synchronized (this)
			{
				if (mHeldEvents != null)
					mHeldEvents.add(event);
			}
			return;
		}

		Runnable send = () -> {
			IPresenterObserver observer = getPresenterObserver();
			if (observer == null)
			{
				debug("No observer found for " + eventType.toString());
			}
			else
			{
				//TODO: how to tackle that warning?
				observer.onPresenterEvent2(event);
			}
		};

		// With zero delay the event is delivered synchronously on the main thread, so the caller
		// sees it handled before this returns; from other threads, and with any delay, it is
		// queued.
		if (delayMillis == 0)
		{
			if (AndroidUtils.isThisMainThread())
			{
				// Since the view won't notice there is a delay, we can run the code right away.
				send.run();
			}
			else
			{
				// Not on the main thread, so post it to the main thread without delay.
				post(send);
			}
		}
		else
		{
			post(send, delayMillis);
		}
	}

	public final Context getContext()
	{
		// Always the application context, so resources and strings do not depend on any subscribed
		// view.
		return BriaGraph.application;
	}

	protected final void offloadLightWork(Runnable r)
	{
		ThreadExecutors.scheduleLightWork(r);
	}

	public void post(Runnable r)
	{
		ThreadExecutors.scheduleForegroundWork(r);
	}

	protected void post(final Runnable r, final int delayMillis)
	{
		ThreadExecutors.scheduleForegroundWork(r, delayMillis);
	}

	private IPresenterObserver getPresenterObserver()
	{
		return mObserver == null ? null : mObserver.get();
	}

	private IColorChangedObserver getColorChangedObserver()
	{
		return mColorObserver == null ? null : mColorObserver.get();
	}

	private IPermissionsRequestObserver getPermissionsRequestObserver()
	{
		return mPermissionsRequestObserver == null ? null : mPermissionsRequestObserver.get();
	}

	protected final void requestOnePermission(final String permission, final int requestCode, final String rationale)
	{
		// With no permissions observer subscribed, the request is logged and dropped and no result
		// callback will ever arrive.
		final IPermissionsRequestObserver observer = getPermissionsRequestObserver();
		if (observer == null)
		{
			Log.e(mName, "mPermissionsRequestObserver is null.");
			return;
		}

		// The observer is captured strongly in the posted task, so it stays reachable until the
		// task runs.
		post(() -> observer.requestOnePermission(permission, requestCode, rationale));
	}

	public final void requestMultiplePermissions(final Set<String> permissions, final int requestCode, final String rationale)
	{
		final IPermissionsRequestObserver observer = getPermissionsRequestObserver();
		if (observer == null)
		{
			Log.e(mName, "mPermissionsRequestObserver is null.");
			return;
		}

		// Request permissions from the main thread.
		post(() -> observer.requestMultiplePermissions(permissions, requestCode, rationale));
	}

	public String getToolbarColor()
	{
		return getSettings().getStr(ESetting.ColorNavBar);
	}

	/**
	 * Disposes rxjava subscription.
	 *
	 * @param disposable - optional rxjava subscription
	 */
	protected void dispose(Disposable disposable)
	{
		if (disposable != null)
		{
			disposable.dispose();
		}
	}

	/**
	 * Clears rxjava CompositeDisposable.
	 *
	 * @param disposable - optional rxjava CompositeDisposable
	 */
	protected void clear(CompositeDisposable disposable)
	{
		if (disposable != null)
		{
			disposable.clear();
		}
	}

	public interface IPermissionsRequestObserver
	{
		void requestOnePermission(final String permission, final int requestCode, final String rationale);

		void requestMultiplePermissions(Set<String> permissions, final int requestCode, final String rationale);
	}

	/**
	 * Returns true if user selected 'Wifi only' option, otherwise false.
	 */
	public boolean isWifiOnlyRegistration()
	{
		return getSettings().getBool(ESetting.FeatureWifiOnlyRegistration);
	}

	/**
	 * Returns true if wifi network is not available. Otherwise false.
	 */
	public boolean noWiFiConnectivity()
	{
		// Any network type other than WIFI, including mobile data, counts as no WiFi.
		return BriaGraph.INSTANCE.getNetworkStateReceiver().getActiveNetworkEvent().getNetworkType()
				!= NetworkStateReceiver.ENetworkType.WIFI;
	}

}
