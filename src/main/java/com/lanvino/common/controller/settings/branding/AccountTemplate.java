package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.core.AbstractSettingsReader;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.types.SettingValues;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The settings a new account starts from, with the visibility of the account's GUI elements (when
 * editing and when adding the account). Settings the template does not hold read as their
 * defaults. The account type and template type are the Type and TemplateType settings.
 */
public class AccountTemplate extends AbstractSettingsReader<EAccountSetting> implements ISettings<EAccountSetting>
{
    private final String mId;
    private String mName = "";
    private final Map<EAccountSetting, Object> mSettings = new EnumMap<>(EAccountSetting.class);
    private final Map<EGuiElement, EGuiVisibility> mVisibilities = new EnumMap<>(EGuiElement.class);
    private final Map<EGuiElement, EGuiVisibility> mVisibilitiesForAdd = new EnumMap<>(EGuiElement.class);

    public AccountTemplate(String id)
    {
        mId = id;
    }

    /** A copy of the other template under the given id. */
    public AccountTemplate(String id, AccountTemplate other)
    {
        mId = id;
        mName = other.mName;
        mSettings.putAll(other.mSettings);
        mVisibilities.putAll(other.mVisibilities);
        mVisibilitiesForAdd.putAll(other.mVisibilitiesForAdd);
    }

    public String getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public EAccountType getAccountType()
    {
        return getEnum(EAccountSetting.Type, EAccountType.class);
    }

    public void setAccountType(EAccountType type)
    {
        set(EAccountSetting.Type, type);
    }

    public EAccTemplateType getTemplateType()
    {
        return getEnum(EAccountSetting.TemplateType, EAccTemplateType.class);
    }

    public void setTemplateType(EAccTemplateType type)
    {
        set(EAccountSetting.TemplateType, type);
    }

    /** @throws IllegalArgumentException when the value does not fit the setting's type */
    @Override
    public void set(EAccountSetting setting, Object value)
    {
        mSettings.put(setting, SettingValues.toType(value, setting.getType()));
    }

    /** Whether the template holds a value of its own for the setting. */
    public boolean containsSetting(EAccountSetting setting)
    {
        return mSettings.containsKey(setting);
    }

    /** The settings the template holds values for. */
    public Set<EAccountSetting> getAccSettings()
    {
        Set<EAccountSetting> res = EnumSet.noneOf(EAccountSetting.class);
        res.addAll(mSettings.keySet());
        return res;
    }

    @Override
    protected Object getValue(EAccountSetting setting)
    {
        return mSettings.containsKey(setting) ? mSettings.get(setting) : setting.getDefaultValue();
    }

    @Override
    protected SettingType getSettingType(EAccountSetting setting)
    {
        return setting.getType();
    }

    /** The element's visibility, or null when the template sets none. */
    public EGuiVisibility getVisibility(EGuiElement element)
    {
        return mVisibilities.get(element);
    }

    public void setVisibility(EGuiElement element, EGuiVisibility visibility)
    {
        mVisibilities.put(element, visibility);
    }

    /** The visibilities the template sets, by element. */
    public Map<EGuiElement, EGuiVisibility> getVisibilities()
    {
        return mVisibilities;
    }

    /** The visibility of the element when adding an account, or null when the template sets none. */
    public EGuiVisibility getVisibilityForAdd(EGuiElement element)
    {
        return mVisibilitiesForAdd.get(element);
    }

    public void setVisibilityForAdd(EGuiElement element, EGuiVisibility visibility)
    {
        mVisibilitiesForAdd.put(element, visibility);
    }

    /** The visibilities when adding an account, by element. */
    public Map<EGuiElement, EGuiVisibility> getVisibilitiesForAdd()
    {
        return mVisibilitiesForAdd;
    }

    /**
     * Sets the NAT traversal strategy and makes the STUN, TURN and ICE switches (Wi-Fi and mobile)
     * match it: only the strategy's own switch is on, and none for None.
     */
    public void setNatTraversalStrategy(ENatTravStrategy strategy, ISettings<ESetting> settings)
    {
        set(EAccountSetting.NatTraversalStrategy, strategy);
        boolean stun = strategy == ENatTravStrategy.Stun;
        boolean turn = strategy == ENatTravStrategy.Turn;
        boolean ice = strategy == ENatTravStrategy.Ice;
        set(EAccountSetting.UseStunWifi, stun);
        set(EAccountSetting.UseStunMobile, stun);
        set(EAccountSetting.UseTurnWifi, turn);
        set(EAccountSetting.UseTurnMobile, turn);
        set(EAccountSetting.UseIceWifi, ice);
        set(EAccountSetting.UseIceMobile, ice);
    }

    /** Makes the STUN, TURN and ICE switches match the template's current strategy. */
    public void ensureNatTraversalStrategyIsConsistent(ISettings<ESetting> settings)
    {
        ENatTravStrategy strategy = getEnum(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.class);
        setNatTraversalStrategy(strategy == null ? ENatTravStrategy.None : strategy, settings);
    }
}
