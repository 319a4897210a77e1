package com.lanvino.common.uiframework.presenters;

import com.lanvino.common.rx.Optional;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.kotlin.ListUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PresenterManager is the central location for getting references to the presenters. It maintains a central list of the presenters
 * that are used in the application and their associations with the screens. This ensures that the presenters are available for any
 * Views that may need to interface with them. An example of the usage of this is for data synchronization for Activity or Fragment
 * transitions, where the "from" and "to" views are different Activity or Fragment instances.
 */
public final class PresenterManager
{

	private Map<IScreenEnum, AbstractPresenter> mPresenterCache;
	private static final String TAG = "PresenterManager";

	public PresenterManager()
	{
		Log.d(TAG, "Constructing PresenterManager");
		// Concurrent map so presenters can be fetched and destroyed from different threads while
		// the broadcast loops iterate.
		mPresenterCache = new ConcurrentHashMap<>();
		Log.d(TAG, "Constructed PresenterManager");
	}

	/**
	 * Shuts down the PresenterManager. All presenters are destroyed and removed from the cache.
	 */
	public void shutdown()
	{
		Log.d(TAG, "Destroying PresenterManager");

		Iterator<Entry<IScreenEnum, AbstractPresenter>> i = mPresenterCache.entrySet().iterator();
		while (i.hasNext())
		{
			// Each callback is isolated in its own try, so one failing presenter neither skips its
			// own onDestroy nor stops shutdown of the rest.
			final AbstractPresenter p = i.next().getValue();
			if (p != null)
			{
				try
				{
					p.onAppShuttingDown();
				}
				catch (final Exception e)
				{
					Log.e(TAG, "Error while dispatching 'onAppShuttingDown' callback to " + p.getClass().getSimpleName());
				}

				try
				{
					p.onDestroy();
				}
				catch (final Exception e)
				{
					Log.e(TAG, "Error while destroying " + p.getClass().getSimpleName());
				}
			}
		}

		// Cleared once after the loop rather than removing during iteration.
		mPresenterCache.clear();
	}

	public void onLowMemory()
	{
		Iterator<Entry<IScreenEnum, AbstractPresenter>> i = mPresenterCache.entrySet().iterator();
		while (i.hasNext())
		{
			// Every cached presenter receives each broadcast, including permission results meant
			// for another screen; the request code is what lets a presenter ignore others.
			i.next().getValue().onLowMemory();
		}
	}

	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		Iterator<Entry<IScreenEnum, AbstractPresenter>> i = mPresenterCache.entrySet().iterator();
		while (i.hasNext())
		{
			i.next().getValue().onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void explanationDialogCancelled(final int requestCode)
	{
		for (Map.Entry<IScreenEnum, AbstractPresenter> value : mPresenterCache.entrySet())
		{
			value.getValue().explanationDialogCancelled(requestCode);
		}
	}

	/**
	 * Destroys a Presenter and removes it from the cache.
	 */
	public boolean destroyPresenter(IScreenEnum screenEnum)
	{
		if (screenEnum == null)
		{
			CrashInDebug.with(TAG, "Null screen enum.");
			return false;
		}
		final AbstractPresenter p = mPresenterCache.get(screenEnum);
		if (p == null)
		{
			Log.w(TAG, "Presenter not found. Destroying multiple times? " + screenEnum);
			return false;
		}

		// onDestroy runs before removal; if it throws, the presenter stays cached.
		p.onDestroy();
		mPresenterCache.remove(screenEnum);
		return true;
	}

	/**
	 * Gets a presenter from the cache, constructing it if it does not exist.
	 *
	 * @param presenterClass the class of the presenter to be created if it does not exist
	 * @param screenEnum     the screen the presenter is cached under
	 * @param <Presenter>    the presenter type
	 * @return the cached or newly created presenter
	 */
	public <Presenter extends AbstractPresenter> Presenter getPresenter(final Class<? extends Presenter> presenterClass,
			IScreenEnum screenEnum)
	{
		Preconditions.checkNotNull(screenEnum, "screenEnum");

		// Unchecked cast: if screenEnum was first cached with another class, the mismatch surfaces
		// as a ClassCastException at the caller.
		Presenter p = (Presenter) mPresenterCache.get(screenEnum);

		if (p != null)
		{
			// Presenter exists in the cache, so return it
			return p;
		}
		else
		{
			// Presenter does not exist and must be created
			try
			{
				// Needs an accessible no-argument constructor; any failure here or in onCreate is
				// rethrown unchecked and nothing is cached.
				p = presenterClass.newInstance();
				p.onCreate();
				// Get-then-put is not atomic, so two threads asking for a missing screen at once
				// can each create and cache a presenter, the later one replacing the earlier.
				mPresenterCache.put(screenEnum, p);
				return p;
			}
			catch (final Exception e)
			{
				Log.e(TAG, "Could not create presenter " + screenEnum, e);
				throw new RuntimeException("Could not create presenter " + screenEnum
						+ " .Check class declaration or scroll up for more information about the error", e);
			}
		}
	}

	/**
	 * @return {@link Optional} presenters's {@link IScreenEnum}, if {@link Optional} is missing then there is no presenter that want
	 * to be alive.
	 */
	public Optional<IScreenEnum> getScreenWithUnfinishedBusiness()
	{
		// With several presenters having unfinished business, whichever the map iterates first is
		// returned; the order is not defined.
		Map.Entry<IScreenEnum, AbstractPresenter> screenEnumFromPresenterWithUnfinishedBusiness = ListUtils.firstOrNull(mPresenterCache
				.entrySet(), entry -> entry.getValue() instanceof IMayHaveUnfinishedBusiness && ((IMayHaveUnfinishedBusiness) entry
						.getValue()).getIHaveUnfinishedBusiness());
		if (screenEnumFromPresenterWithUnfinishedBusiness == null)
		{
			return Optional.missing();
		}
		else
		{
			return Optional.strict(screenEnumFromPresenterWithUnfinishedBusiness.getKey());
		}
	}

}
