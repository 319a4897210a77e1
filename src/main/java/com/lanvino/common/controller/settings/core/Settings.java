package com.lanvino.common.controller.settings.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.types.SettingValues;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's settings, kept in SharedPreferences.
 * <p>
 * Values belong to an owner: the provisioned user whose settings are in use, or "" (the default
 * owner). A value is read from the current owner, then from the default owner, then from
 * {@link SettingDefaults}; it is written to the current owner. Changing the owner switches to that
 * user's values.
 * <p>
 * Observers are held weakly and called on the thread that made the change, with the settings whose
 * value changed (restricted to the ones they observe); owner observers are called when the owner
 * changes.
 */
public class Settings extends AbstractSettingsReader<ESetting> implements ISettings<ESetting>
{
    private static final String TAG = "Settings";
    private static final String PREFS_NAME = "settings";
    private static final String OWNER_KEY = "owner";
    private static final String SEPARATOR = "|";
    private static final String ORIGIN_SUFFIX = SEPARATOR + "origin";

    private static Settings sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final SettingDefaults mDefaults;
    /** Loaded values by owner; a value of null means an explicitly stored null. */
    private final Map<String, Map<ESetting, Object>> mValues = new HashMap<>();
    private final Map<String, Map<ESetting, ESettingDataOrigin>> mOrigins = new HashMap<>();
    private String mOwner;

    private final List<ObserverEntry> mObservers = new CopyOnWriteArrayList<>();
    private final List<WeakReference<ISettingsOwnerObserver>> mOwnerObservers = new CopyOnWriteArrayList<>();

    private static final class ObserverEntry
    {
        final WeakReference<ISettingsObserver> observer;
        /** The observed settings; null for all. */
        final Set<ESetting> settings;

        ObserverEntry(ISettingsObserver observer, Set<ESetting> settings)
        {
            this.observer = new WeakReference<>(observer);
            this.settings = settings;
        }
    }

    /** The settings of the application the context belongs to. */
    public static synchronized Settings get(Context context)
    {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app)
            sInstance = new Settings(app);
        return sInstance;
    }

    private Settings(Context context)
    {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mDefaults = SettingDefaults.get(context);
        mOwner = mPrefs.getString(OWNER_KEY, "");
    }

    // ---------------------------------------------------------------------------------------------
    // Owner

    /** The current owner; "" is the default owner. */
    public synchronized String getOwner()
    {
        return mOwner;
    }

    /**
     * Switches to the owner's values (null counts as ""). Owner observers are told, then settings
     * observers get the settings whose value differs between the two owners.
     */
    public void setOwner(Context context, String owner)
    {
        if (owner == null)
            owner = "";
        Set<ESetting> changed = EnumSet.noneOf(ESetting.class);
        synchronized (this)
        {
            if (owner.equals(mOwner))
                return;
            Set<ESetting> candidates = EnumSet.noneOf(ESetting.class);
            if (!mOwner.isEmpty())
                candidates.addAll(layer(mOwner).keySet());
            if (!owner.isEmpty())
                candidates.addAll(layer(owner).keySet());
            Map<ESetting, String> before = new EnumMap<>(ESetting.class);
            for (ESetting s : candidates)
                before.put(s, json(valueFor(mOwner, s)));
            SettingsLog.d(TAG, "setOwner - " + SettingsLog.getOwnerDisplayStr(mOwner) + " -> " + SettingsLog.getOwnerDisplayStr(owner));
            mOwner = owner;
            mPrefs.edit().putString(OWNER_KEY, owner).apply();
            for (ESetting s : candidates)
            {
                if (!before.get(s).equals(json(valueFor(owner, s))))
                    changed.add(s);
            }
        }
        for (WeakReference<ISettingsOwnerObserver> ref : mOwnerObservers)
        {
            ISettingsOwnerObserver observer = ref.get();
            if (observer == null)
                mOwnerObservers.remove(ref);
            else
                observer.onOwnerChanged();
        }
        notifyObservers(changed);
    }

    /**
     * Writes out pending changes before the process ends; the next get() starts afresh from the
     * stored values.
     */
    public void destroy()
    {
        mPrefs.edit().commit();
        synchronized (Settings.class)
        {
            if (sInstance == this)
                sInstance = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Reading and writing

    @Override
    protected synchronized Object getValue(ESetting setting)
    {
        return valueFor(mOwner, setting);
    }

    @Override
    protected SettingType getSettingType(ESetting setting)
    {
        return setting.getType();
    }

    /**
     * Sets the value for the current owner and tells the observers when it changed.
     *
     * @throws IllegalArgumentException when the value does not fit the setting's type
     */
    @Override
    public void set(ESetting setting, Object value)
    {
        Map<ESetting, Object> update = new EnumMap<>(ESetting.class);
        update.put(setting, SettingValues.toType(value, setting.getType()));
        commit(getOwner(), update, ESettingDataOrigin.User);
    }

    /** A transaction on the current owner's values; nothing is written before commitUpdates. */
    public Transaction startTransaction()
    {
        return new Transaction(getOwner());
    }

    /**
     * A transaction on the given owner's values (read and written as that owner's), which can
     * switch to that owner when committed.
     */
    public OwnerTransaction startOwnerTransaction(Context context, String owner)
    {
        return new OwnerTransaction(context, owner == null ? "" : owner);
    }

    /** The account templates held in these settings (a new provider on each call). */
    public AccountTemplatesProvider getAccountTemplatesProvider()
    {
        return new AccountTemplatesProvider(this);
    }

    private Object valueFor(String owner, ESetting setting)
    {
        Map<ESetting, Object> values = layer(owner);
        if (values.containsKey(setting))
            return values.get(setting);
        if (!owner.isEmpty() && layer("").containsKey(setting))
            return layer("").get(setting);
        return mDefaults.getDefault(setting);
    }

    /** The owner's stored values, loaded from the preferences on first use. */
    private Map<ESetting, Object> layer(String owner)
    {
        Map<ESetting, Object> values = mValues.get(owner);
        if (values != null)
            return values;
        values = new EnumMap<>(ESetting.class);
        Map<ESetting, ESettingDataOrigin> origins = new EnumMap<>(ESetting.class);
        String prefix = owner + SEPARATOR;
        for (Map.Entry<String, ?> e : mPrefs.getAll().entrySet())
        {
            String key = e.getKey();
            if (!key.startsWith(prefix) || !(e.getValue() instanceof String))
                continue;
            String rest = key.substring(prefix.length());
            boolean isOrigin = rest.endsWith(ORIGIN_SUFFIX);
            String name = isOrigin ? rest.substring(0, rest.length() - ORIGIN_SUFFIX.length()) : rest;
            ESetting setting;
            try
            {
                setting = ESetting.valueOf(name);
            }
            catch (IllegalArgumentException ex)
            {
                continue;
            }
            try
            {
                if (isOrigin)
                    origins.put(setting, ESettingDataOrigin.valueOf((String) e.getValue()));
                else
                    values.put(setting, SettingValues.fromJson((String) e.getValue(), setting.getType()));
            }
            catch (RuntimeException ex)
            {
                SettingsLog.w(TAG, "Cannot read stored " + name + " of " + SettingsLog.getOwnerDisplayStr(owner) + ": " + ex);
            }
        }
        mValues.put(owner, values);
        mOrigins.put(owner, origins);
        return values;
    }

    /** Stores the (already typed) values for the owner and tells the observers what changed. */
    private void commit(String owner, Map<ESetting, Object> updates, ESettingDataOrigin origin)
    {
        Set<ESetting> changed = EnumSet.noneOf(ESetting.class);
        synchronized (this)
        {
            Map<ESetting, Object> values = layer(owner);
            Map<ESetting, ESettingDataOrigin> origins = mOrigins.get(owner);
            SharedPreferences.Editor editor = mPrefs.edit();
            for (Map.Entry<ESetting, Object> e : updates.entrySet())
            {
                ESetting setting = e.getKey();
                String before = json(valueFor(mOwner, setting));
                String after = json(e.getValue());
                values.put(setting, e.getValue());
                origins.put(setting, origin);
                editor.putString(owner + SEPARATOR + setting.name(), after);
                editor.putString(owner + SEPARATOR + setting.name() + ORIGIN_SUFFIX, origin.name());
                if (!before.equals(json(valueFor(mOwner, setting))))
                    changed.add(setting);
            }
            editor.apply();
        }
        notifyObservers(changed);
    }

    private static String json(Object value)
    {
        return SettingValues.toJson(value).toString();
    }

    /** Every stored value of every owner, for viewing. */
    public synchronized List<SettingData> getSettingData()
    {
        List<SettingData> res = new ArrayList<>();
        List<String> owners = new ArrayList<>();
        owners.add("");
        for (String key : mPrefs.getAll().keySet())
        {
            int sep = key.indexOf(SEPARATOR);
            if (sep >= 0 && !owners.contains(key.substring(0, sep)))
                owners.add(key.substring(0, sep));
        }
        long id = 0;
        for (String owner : owners)
        {
            Map<ESetting, Object> values = layer(owner);
            Map<ESetting, ESettingDataOrigin> origins = mOrigins.get(owner);
            for (Map.Entry<ESetting, Object> e : values.entrySet())
            {
                ESettingDataOrigin origin = origins.get(e.getKey());
                res.add(new SettingData(id++, e.getKey().name(), e.getKey().getType().toString(),
                        owner.isEmpty() ? "Default" : "User", owner,
                        origin == null ? "" : origin.name(), json(e.getValue())));
            }
        }
        return res;
    }

    // ---------------------------------------------------------------------------------------------
    // Observers

    /** Observes every setting. */
    public void attachWeakObserver(ISettingsObserver observer)
    {
        mObservers.add(new ObserverEntry(observer, null));
    }

    /** Observes the given settings only. */
    public void attachWeakObserver(ISettingsObserver observer, Set<ESetting> settings)
    {
        Set<ESetting> observed = EnumSet.noneOf(ESetting.class);
        observed.addAll(settings);
        mObservers.add(new ObserverEntry(observer, observed));
    }

    public void detachObserver(ISettingsObserver observer)
    {
        for (ObserverEntry entry : mObservers)
        {
            ISettingsObserver o = entry.observer.get();
            if (o == null || o == observer)
                mObservers.remove(entry);
        }
    }

    public void attachWeakOwnerObserver(ISettingsOwnerObserver observer)
    {
        mOwnerObservers.add(new WeakReference<>(observer));
    }

    public void detachOwnerObserver(ISettingsOwnerObserver observer)
    {
        for (WeakReference<ISettingsOwnerObserver> ref : mOwnerObservers)
        {
            ISettingsOwnerObserver o = ref.get();
            if (o == null || o == observer)
                mOwnerObservers.remove(ref);
        }
    }

    private void notifyObservers(Set<ESetting> changed)
    {
        if (changed.isEmpty())
            return;
        for (ObserverEntry entry : mObservers)
        {
            ISettingsObserver observer = entry.observer.get();
            if (observer == null)
            {
                mObservers.remove(entry);
                continue;
            }
            Set<ESetting> relevant = EnumSet.copyOf(changed);
            if (entry.settings != null)
                relevant.retainAll(entry.settings);
            if (!relevant.isEmpty())
                observer.onSettingsChanged(Collections.unmodifiableSet(relevant));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Transactions

    /**
     * Collects changes and writes them together. Reads see the collected changes over the owner's
     * values.
     */
    public class Transaction extends AbstractSettingsReader<ESetting> implements ISettings<ESetting>
    {
        protected final String mTransactionOwner;
        private final Map<ESetting, Object> mUpdates = new EnumMap<>(ESetting.class);
        private ESettingDataOrigin mOrigin = ESettingDataOrigin.User;

        Transaction(String owner)
        {
            mTransactionOwner = owner;
        }

        /** The origin recorded for the values written by this transaction (User by default). */
        public Transaction useOrigin(ESettingDataOrigin origin)
        {
            mOrigin = origin;
            return this;
        }

        /** @throws IllegalArgumentException when the value does not fit the setting's type */
        @Override
        public synchronized void set(ESetting setting, Object value)
        {
            mUpdates.put(setting, SettingValues.toType(value, setting.getType()));
        }

        @Override
        protected SettingType getSettingType(ESetting setting)
        {
            return setting.getType();
        }

        @Override
        protected Object getValue(ESetting setting)
        {
            synchronized (this)
            {
                if (mUpdates.containsKey(setting))
                    return mUpdates.get(setting);
            }
            synchronized (Settings.this)
            {
                return valueFor(mTransactionOwner, setting);
            }
        }

        /** Writes the collected changes and tells the observers; the transaction is then empty. */
        public void commitUpdates()
        {
            Map<ESetting, Object> updates;
            synchronized (this)
            {
                updates = new EnumMap<>(mUpdates);
                mUpdates.clear();
            }
            commit(mTransactionOwner, updates, mOrigin);
        }
    }

    /** A transaction on a given owner's values. */
    public class OwnerTransaction extends Transaction
    {
        private final Context mOwnerContext;

        OwnerTransaction(Context context, String owner)
        {
            super(owner);
            mOwnerContext = context;
        }

        @Override
        public OwnerTransaction useOrigin(ESettingDataOrigin origin)
        {
            super.useOrigin(origin);
            return this;
        }

        /** Writes the collected changes, then makes the transaction's owner the current one. */
        public void commitUpdatesAndSetOwner()
        {
            commitUpdates();
            setOwner(mOwnerContext, mTransactionOwner);
        }
    }
}
