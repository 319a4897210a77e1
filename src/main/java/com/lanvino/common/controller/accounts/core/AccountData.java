package com.lanvino.common.controller.accounts.core;

import android.content.Context;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of one account. A setting the account never set reads as its default
 * (EAccountSetting.getDefaultValue). This map is what the account slots of the settings
 * (ESetting.Account0 ...) store.
 */
public class AccountData {

    private final Map<EAccountSetting, AbstractSettingValue<?>> mSettings = new EnumMap<>(EAccountSetting.class);

    /**
     * An account from its stored settings; the values are copied.
     */
    public AccountData(Map<EAccountSetting, AbstractSettingValue<?>> settings) {
        for (Map.Entry<EAccountSetting, AbstractSettingValue<?>> e : settings.entrySet()) {
            set(e.getKey(), e.getValue());
        }
    }

    /**
     * A new account with the settings of the template.
     */
    public AccountData(AccountTemplate template) {
        for (EAccountSetting setting : template.getAccSettings()) {
            set(setting, template.getSettingValue(setting));
        }
    }

    /**
     * A copy of the other account's settings.
     */
    public AccountData(AccountData other) {
        this(other.mSettings);
    }

    /**
     * The settings this account set (the live map: changes to its values change the account).
     */
    public Map<EAccountSetting, AbstractSettingValue<?>> getAccountSettings() {
        return mSettings;
    }

    /**
     * The value of the setting, its default when the account did not set it.
     */
    public AbstractSettingValue<?> getSettingValue(EAccountSetting setting) {
        AbstractSettingValue<?> value = mSettings.get(setting);
        if (value == null) {
            AbstractSettingValue<Object> holder = setting.getType().getInstance();
            holder.assign(setting.getDefaultValue());
            value = holder;
        }
        return value;
    }

    private Object getValue(EAccountSetting setting) {
        AbstractSettingValue<?> value = mSettings.get(setting);
        return value != null ? value.getValue() : setting.getDefaultValue();
    }

    /** The value as text; "" when it has none. */
    public String getStr(EAccountSetting setting) {
        String value = SettingValues.convert(getValue(setting), String.class);
        return value != null ? value : "";
    }

    /** The value as a boolean; false when it has none. */
    public boolean getBool(EAccountSetting setting) {
        Boolean value = SettingValues.convert(getValue(setting), Boolean.class);
        return value != null && value;
    }

    /** The value as a number; 0 when it has none. */
    public int getInt(EAccountSetting setting) {
        Integer value = SettingValues.convert(getValue(setting), Integer.class);
        return value != null ? value : 0;
    }

    /** The value as a constant of the enum; null when it has none. */
    public <T extends Enum<T>> T getEnum(EAccountSetting setting, Class<T> enumClass) {
        return SettingValues.convert(getValue(setting), enumClass);
    }

    /** The value as a list of the class's instances (a new list); empty when it has none. */
    public <T> List<T> getList(EAccountSetting setting, Class<T> elementClass) {
        List<?> value = SettingValues.convert(getValue(setting), List.class);
        if (value == null) {
            return new ArrayList<>();
        }
        List<T> res = new ArrayList<>(value.size());
        for (Object o : value) {
            res.add(SettingValues.convert(o, elementClass));
        }
        return res;
    }

    /**
     * Sets the setting; the value is converted to the setting's type (an AbstractSettingValue gives
     * its value). A null value removes the setting, so it reads as its default again.
     *
     * @throws IllegalArgumentException when the value does not fit the setting's type
     */
    public void set(EAccountSetting setting, Object value) {
        if (value instanceof AbstractSettingValue) {
            value = ((AbstractSettingValue<?>) value).getValue();
        }
        if (value == null) {
            mSettings.remove(setting);
            return;
        }
        AbstractSettingValue<Object> holder = setting.getType().getInstance();
        holder.assign(value);
        mSettings.put(setting, holder);
    }

    public EAccountType getType() {
        return getEnum(EAccountSetting.Type, EAccountType.class);
    }

    /**
     * A transaction on this account: changes collected with set, applied together by
     * IAccounts.updateAccount.
     */
    public Transaction getTransaction() {
        return new Transaction();
    }

    /**
     * Whether the template describes this account: the same type, user name and domain.
     */
    public boolean isMatching(AccountTemplate template) {
        return template.getAccountType() == getType()
                && template.getStr(EAccountSetting.UserName).equals(getStr(EAccountSetting.UserName))
                && template.getStr(EAccountSetting.Domain).equals(getStr(EAccountSetting.Domain));
    }

    /**
     * Whether the account allows calls over mobile data. With the Genband feature on,
     * Disable3gCallAcc is read inverted (true allows them).
     */
    public boolean isMobileDataAllowed(Settings settings) {
        boolean value = getBool(EAccountSetting.Disable3gCallAcc);
        return settings.getBool(ESetting.FeatureGenband) ? value : !value;
    }

    /**
     * Whether the account allows VoIP calls over mobile data. With the Genband feature on,
     * DisableVoipCallsAcc is read inverted (true allows them).
     */
    public boolean getAllowVoipCallAcc(Context context) {
        boolean value = getBool(EAccountSetting.DisableVoipCallsAcc);
        return Settings.get(context).getBool(ESetting.FeatureGenband) ? value : !value;
    }

    /** Names the account without its secrets. */
    @Override
    public String toString() {
        return "AccountData [type=" + getType() + ", name=" + getStr(EAccountSetting.AccountName)
                + ", user=" + getStr(EAccountSetting.UserName) + "@" + getStr(EAccountSetting.Domain) + "]";
    }

    /**
     * Changes to apply to an account in one go (IAccounts.updateAccount).
     */
    public static class Transaction {
        private final Map<EAccountSetting, Object> mChanges = new EnumMap<>(EAccountSetting.class);

        public Transaction set(EAccountSetting setting, Object value) {
            mChanges.put(setting, value);
            return this;
        }

        /** The collected changes. */
        public Map<EAccountSetting, Object> getChanges() {
            return Collections.unmodifiableMap(mChanges);
        }
    }
}
