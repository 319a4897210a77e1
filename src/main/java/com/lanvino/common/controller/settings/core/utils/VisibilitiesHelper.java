/*
 * Converts GUI-element visibility maps between name-keyed and enum-keyed form, and hides account
 * settings in an AccountTemplate that do not apply to its account type. The hiding pass walks the
 * tree under each account root with traverseGuiKeysTree, which calls a VisibilityAction's
 * preProcess before a group's children and postProcess after them. VisibilityAction is a base
 * class whose hooks do nothing; callers subclass it and override the hooks they need.
 */
package com.lanvino.common.controller.settings.core.utils;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.EGuiElementType;
import com.lanvino.common.controller.settings.gui.IGuiElement;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisibilitiesHelper
{
    private static final String  TAG = "VisibilitiesHelper";

    
    /**
     * Keys each entry by getName(), so when two elements share a name the one iterated later wins.
     * Unlike toKeyMap there is no null check, so the map must be non-null.
     */
    public static <T extends IGuiElement> Map<String, EGuiVisibility> toStringMap(Map<T, EGuiVisibility> aVisibilities)
    {
        Map<String, EGuiVisibility> res = new HashMap<String, EGuiVisibility>();
        
        for(Map.Entry<T, EGuiVisibility> entry : aVisibilities.entrySet()) res.put(entry.getKey().getName(), entry.getValue());
        
        return res;
    }
    
    public static Map<EGuiElement, EGuiVisibility> toKeyMap(Map<String, EGuiVisibility> aVisibilities)
    {
        // An EnumMap iterates in EGuiElement declaration order, whatever order the string map had.
        Map<EGuiElement, EGuiVisibility> res = new EnumMap<EGuiElement, EGuiVisibility>(EGuiElement.class);
        
        // Null or empty input yields an empty map that the caller can still add to, never null.
        if(aVisibilities==null || aVisibilities.isEmpty())  
            return res;
        
        for(Map.Entry<String, EGuiVisibility> entry : aVisibilities.entrySet()) 
        {
        	// Names for which getValue returns null are logged and dropped, so the result can hold
        	// fewer entries than the input.
        	EGuiElement elem = EGuiElement.getValue(entry.getKey());
        	if(elem != null){
        		res.put(elem, entry.getValue());
        	}else{
        		SettingsLog.w(TAG, "toKeyMap - Gui element not found for name: "+ entry.getKey());
        	}
        }
            
        
        return res;
    }

    /**
     * Make sure account settings that are not valid for the template's account type are hidden
     * in the GUI, both in the standard visibilities and in the add account visibilities.
     *
     * @param accTemplate  AccountTemplate
     */
    public static void fixAccountTemplateVisibilities(final AccountTemplate accTemplate)
    {
        final EAccountType accType = accTemplate.getAccountType();
        // The same root list drives both passes below, so both visit the same elements.
        final List<EGuiElement> accountRoots = EGuiElement.getAccountRoots();
        
        //fix standard visibilities
        {
            // Hiding is written through accTemplate.setVisibility rather than straight into this
            // map.
            Map<EGuiElement, EGuiVisibility> vis = accTemplate.getVisibilities();
            for(EGuiElement gUiElement : accountRoots)
            {
                // Only preProcess is overridden, so each node is checked once on the way down;
                // accType and accTemplate are captured as finals.
                traverseGuiKeysTree(gUiElement, new VisibilityAction(null, vis)
                {
                    @Override
                    public void preProcess(EGuiElement aElement)
                    {
                        // Groups and other element types are not changed themselves, but the
                        // traversal still descends into their children.
                        if(aElement.getType() == EGuiElementType.AccountSetting)
                        {
                            EAccountSetting accSetting = (EAccountSetting) aElement.getSetting();
                            
                            if(accSetting==null)
                                return;
                            
                            try
                            {
                                // Only ever sets Hidden and never makes anything visible: for
                                // example, a setting allowed for types {A, B} in a template of
                                // type C becomes Hidden, while one allowed for C keeps its current
                                // visibility.
                                if( ! accSetting.getAccountTypes().contains(accType))
                                    accTemplate.setVisibility(aElement, EGuiVisibility.Hidden);
                            }
                            catch (Exception e)
                            {
                                // Catching per element lets one failing setting be logged without
                                // stopping the walk over the remaining elements.
                                SettingsLog.w(TAG, "Exception in fixAccountTypeVisibilities: " + e.toString());
                            }
                        }
                    }
                });
            }
        }

        //fix add account visibilities
        {
            // The same rule is applied to the add-account visibilities, writing through
            // setVisibilityForAdd.
            Map<EGuiElement, EGuiVisibility> visAdd = accTemplate.getVisibilitiesForAdd();
            for(EGuiElement gUiElement : accountRoots)
            {
                traverseGuiKeysTree(gUiElement, new VisibilityAction(null, visAdd)
                {
                    @Override
                    public void preProcess(EGuiElement aElement)
                    {
                        if(aElement.getType() == EGuiElementType.AccountSetting)
                        {
                            EAccountSetting accSetting = (EAccountSetting) aElement.getSetting();
                            
                            if(accSetting==null)
                                return;
                            
                            try
                            {
                                if( ! accSetting.getAccountTypes().contains(accType))
                                    accTemplate.setVisibilityForAdd(aElement, EGuiVisibility.Hidden);
                            }
                            catch (Exception e)
                            {
                                SettingsLog.w(TAG, "Exception in fixAccountTypeVisibilities: " + e.toString());
                            }
                        }
                    }
                });
            }
        }
    }
    

    /**
     * Recursive depth-first walk: a group G with leaves a and b yields pre(G), pre(a), post(a),
     * pre(b), post(b), post(G). Children are cast to EGuiElement, so each child must be one.
     */
    public static void traverseGuiKeysTree(EGuiElement rootElement, VisibilityAction visAction)
    {
        if(rootElement.isGroup())
        {
            visAction.preProcess(rootElement);

            for(IGuiElement elem : rootElement.getChildren())
                traverseGuiKeysTree((EGuiElement)elem, visAction);

            visAction.postProcess(rootElement);
        }
        else
        {
            visAction.preProcess(rootElement);
            visAction.postProcess(rootElement);
        }
    }


    /**
     * Holds a visibility map plus two untyped data slots, all protected so subclasses can read
     * them; every constructor chains to the three-argument one, leaving omitted arguments null.
     */
    public static class VisibilityAction
    {
        protected Map<EGuiElement, EGuiVisibility> mVisibilities;
        protected Object mData1;
        protected Object mData2;

        public VisibilityAction()
        {
            this(null, null, null);
        }
        
        public VisibilityAction(Map<EGuiElement, EGuiVisibility> aVisibilities)
        {
            this(aVisibilities, null, null);
        }

        public VisibilityAction(Map<EGuiElement, EGuiVisibility> aVisibilities, Object aData)
        {
            this(aVisibilities, aData, null);
        }

        public VisibilityAction(Map<EGuiElement, EGuiVisibility> aVisibilities, Object aData1, Object aData2)
        {
            mVisibilities = aVisibilities;
            mData1 = aData1;
            mData2 = aData2;
        }

        public void preProcess(EGuiElement rootElement){}
        public void postProcess(EGuiElement rootElement){}
    };
}
