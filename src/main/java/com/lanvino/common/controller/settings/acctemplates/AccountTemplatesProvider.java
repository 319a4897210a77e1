/*
 * Keeps an in-memory list of AccountTemplate objects backed by the AccountTemplates setting. The
 * constructor loads stored entries through fromStored, then adds a generated generic template for
 * each account type lacking one; saveTemplates turns each template into a map with toStored and
 * writes the whole list in one set call. Public methods touching the list are synchronized on the
 * provider, and handed-out templates are the live objects, so edits reach storage only at the next
 * saveTemplates.
 */
package com.lanvino.common.controller.settings.acctemplates;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.types.SettingValues;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The account templates kept in the AccountTemplates setting of the given settings: one generic
 * template per account type, the provisioned templates and any branded ones. Changes are kept
 * by saveTemplates (addAccountTemplate saves at once).
 */
public class AccountTemplatesProvider
{
    /**
     * fromStored reads the same keys, so renaming one makes older stored entries show that section
     * as empty through asMap.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_VISIBILITIES = "visibilities";
    private static final String KEY_VISIBILITIES_FOR_ADD = "visibilitiesForAdd";

    private final ISettings<ESetting> mSettings;
    private final List<AccountTemplate> mTemplates = new ArrayList<>();

    public AccountTemplatesProvider(ISettings<ESetting> settings)
    {
        mSettings = settings;
        for (Object stored : settings.getList(ESetting.AccountTemplates, Object.class))
            mTemplates.add(fromStored(stored));
        // Generated generic templates are only added to the list, not saved; they reach the
        // setting with the next saveTemplates or addAccountTemplate.
        for (EAccountType type : EAccountType.values())
        {
            if (find(EAccTemplateType.Generic, type) == null)
                mTemplates.add(createGenericTemplate(type));
        }
    }

    /** A new generic template of the account type, holding only its type. */
    public static AccountTemplate createGenericTemplate(EAccountType type)
    {
        // For EAccountType.Sip this gives id "generic_Sip" and name "Sip".
        AccountTemplate res = new AccountTemplate("generic_" + type.name());
        res.setName(type.name());
        res.setAccountType(type);
        res.setTemplateType(EAccTemplateType.Generic);
        return res;
    }

    public synchronized AccountTemplate getGenericTemplate(EAccountType type)
    {
        return find(EAccTemplateType.Generic, type);
    }

    /** The provisioned template of the account type, made from the generic one if there is none yet. */
    public synchronized AccountTemplate getProvisionedTemplate(EAccountType type)
    {
        AccountTemplate res = find(EAccTemplateType.Provisioned, type);
        // Made on first request from the generic template of the same type, with id "provisioned_"
        // plus the type name, e.g. "provisioned_Xmpp"; it joins the list but is stored only at the
        // next save.
        if (res == null)
        {
            res = new AccountTemplate("provisioned_" + type.name(), getGenericTemplate(type));
            res.setTemplateType(EAccTemplateType.Provisioned);
            mTemplates.add(res);
        }
        return res;
    }

    /** The templates of the template type (the live ones: changes are kept by saveTemplates). */
    public synchronized List<AccountTemplate> getAccountTemplates(EAccTemplateType type)
    {
        // A new list, so callers may add or remove without touching mTemplates, but its elements
        // are the shared template objects.
        List<AccountTemplate> res = new ArrayList<>();
        for (AccountTemplate t : mTemplates)
        {
            if (t.getTemplateType() == type)
                res.add(t);
        }
        return res;
    }

    /** Adds the template, replacing one with the same id, and saves. */
    public synchronized void addAccountTemplate(AccountTemplate template)
    {
        // Removes only the first template with the same id, then appends the new one: with [A, B,
        // C] and B' sharing B's id the list becomes [A, C, B'].
        for (int i = 0; i < mTemplates.size(); i++)
        {
            if (mTemplates.get(i).getId().equals(template.getId()))
            {
                mTemplates.remove(i);
                break;
            }
        }
        mTemplates.add(template);
        saveTemplates();
    }

    /** Writes the templates to the AccountTemplates setting. */
    public synchronized void saveTemplates()
    {
        List<Object> stored = new ArrayList<>();
        for (AccountTemplate t : mTemplates)
            stored.add(toStored(t));
        // One set call replaces the whole stored list; per ISettings it throws
        // IllegalArgumentException when the value does not fit the setting's type.
        mSettings.set(ESetting.AccountTemplates, stored);
    }

    private AccountTemplate find(EAccTemplateType templateType, EAccountType accountType)
    {
        for (AccountTemplate t : mTemplates)
        {
            if (t.getTemplateType() == templateType && t.getAccountType() == accountType)
                return t;
        }
        return null;
    }

    private static Map<String, Object> toStored(AccountTemplate template)
    {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put(KEY_ID, template.getId());
        res.put(KEY_NAME, template.getName());
        Map<EAccountSetting, Object> settings = new LinkedHashMap<>();
        // Only settings listed by getAccSettings are written; no separate key holds the account or
        // template type, so those survive only as far as these settings carry them.
        for (EAccountSetting s : template.getAccSettings())
            settings.put(s, template.getSettingValue(s));
        res.put(KEY_SETTINGS, settings);
        // The visibility maps are copied, so the stored value shares no map object with the live
        // template.
        res.put(KEY_VISIBILITIES, new LinkedHashMap<>(template.getVisibilities()));
        res.put(KEY_VISIBILITIES_FOR_ADD, new LinkedHashMap<>(template.getVisibilitiesForAdd()));
        return res;
    }

    private static AccountTemplate fromStored(Object stored)
    {
        // A stored AccountTemplate object is rebuilt with its own id and itself as base rather
        // than used directly.
        if (stored instanceof AccountTemplate)
            return new AccountTemplate(((AccountTemplate) stored).getId(), (AccountTemplate) stored);
        Map<?, ?> map = stored instanceof Map
                ? (Map<?, ?>) stored
                : (Map<?, ?>) SettingValues.toType(stored, new SettingType.Map(null, null));
        AccountTemplate res = new AccountTemplate(SettingValues.convert(map.get(KEY_ID), String.class));
        res.setName(SettingValues.convert(map.get(KEY_NAME), String.class));
        for (Map.Entry<?, ?> e : asMap(map.get(KEY_SETTINGS)).entrySet())
        {
            EAccountSetting setting = SettingValues.convert(e.getKey(), EAccountSetting.class);
            res.set(setting, e.getValue());
        }
        // Keys become EGuiElement and values EGuiVisibility; a missing section yields no entries
        // because asMap returns an empty map for null.
        for (Map.Entry<?, ?> e : asMap(map.get(KEY_VISIBILITIES)).entrySet())
            res.setVisibility(SettingValues.convert(e.getKey(), EGuiElement.class), SettingValues.convert(e.getValue(), EGuiVisibility.class));
        for (Map.Entry<?, ?> e : asMap(map.get(KEY_VISIBILITIES_FOR_ADD)).entrySet())
            res.setVisibilityForAdd(SettingValues.convert(e.getKey(), EGuiElement.class), SettingValues.convert(e.getValue(), EGuiVisibility.class));
        return res;
    }

    private static Map<?, ?> asMap(Object value)
    {
        // A missing section becomes a new empty map, so fromStored iterates without null checks.
        if (value == null)
            return new LinkedHashMap<>();
        return (Map<?, ?>) SettingValues.toType(value, new SettingType.Map(null, null));
    }
}
