/*
 * Registers itself with the application context when it is built, so it hears configuration
 * changes for the whole process rather than for one activity. It passes each new Configuration to
 * the observers attached through getObservable.
 */
package com.lanvino.common.ui;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Tells its observers when the device configuration (orientation, locale, night mode, ...) of the
 * application changes.
 */
public class ConfigurationChangeNotifier implements ComponentCallbacks {

    public interface IObserver {
        void accept(Configuration newConfig);
    }

    private final SyncObservableDelegate<IObserver> mObservable = new SyncObservableDelegate<>();

    public ConfigurationChangeNotifier(Context context) {
        context.getApplicationContext().registerComponentCallbacks(this);
    }

    public IObservable<IObserver> getObservable() {
        return mObservable;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mObservable.notifyObservers(observer -> observer.accept(newConfig));
    }

    /**
     * Low-memory notices come with ComponentCallbacks but are ignored here.
     */
    @Override
    public void onLowMemory() {
    }
}
