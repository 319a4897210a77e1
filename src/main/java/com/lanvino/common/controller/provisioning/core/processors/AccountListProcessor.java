/*
 * Turns the account elements of a provisioning response into account templates and merges them
 * into the stored account slots. process gathers templates from account_list and, when FeatureX is
 * on, from bria_x_account_list, whose accounts it marks Hardwired. processAccount builds each
 * template from the provisioned template for its protocol and fills it from data, rule, DNS, key,
 * ext, capability and SIP header elements. updateAccounts then reads the slots Account0 to
 * Account(MaxAccounts-1), drops new accounts over the per-type limits, updates or clears existing
 * slots, fills free slots and writes every slot back. SIP custom headers go to the request's
 * settings, not to a template.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.DialPlan;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AccountListProcessor implements IProvisioningXmlProcessor
{
    private static final String TAG = "AccountListProcessor";

    @Override
    public void process(ProvisioningRequest request)

    {      
        List<AccountTemplate> newAccounts = new ArrayList<AccountTemplate>();
        // Stays true unless the remove_non_provisioned attribute of account_list is read as a
        // boolean without an exception.
        boolean removeNonProvisioned = true;
        Element node;

        NodeList rootElements = request.getResponseDoc().getElementsByTagName("account_list");
        // Only the first account_list element counts; item(0) returns null when there is none.
        Element accountList = (Element) rootElements.item(0);       
        // Set when either list is found; it decides at the end whether the stored accounts are
        // touched at all.
        boolean accountListFound = accountList != null;
        if(accountList == null)
        {
            Log.w(TAG, "process() - Account list data not found");
        } else {

            try {
            	// A missing attribute arrives as an empty string; if building or reading the
            	// Variant throws, the catch keeps removal on.
            	Variant var = new Variant(Variant.EVariantType.eBoolean, accountList.getAttribute("remove_non_provisioned"));
            	removeNonProvisioned = var.getBoolean();
            } catch (Exception e) {   
            	removeNonProvisioned = true;
            }
        	// getElementsByTagName matches account elements at any depth below the list, in
        	// document order.
        	NodeList accountElements = accountList.getElementsByTagName("account");
        	for(int i=0; i<accountElements.getLength(); i++)
        	{
        		node = (Element) accountElements.item(i);
        		newAccounts.add(processAccount(node, request));
        	}
        }
        
        // Bria X accounts are read only when FeatureX is on and are appended after the regular
        // ones, so they share the same per-type limits and slots.
        if(request.getSettings().getBool(ESetting.FeatureX)){
        	NodeList accountElements;
	        accountList = (Element) request.getResponseDoc().getElementsByTagName("bria_x_account_list").item(0);	        
	        if(accountList == null) {
	        	Log.w(TAG, "process() - Bria X account list data not found");
	        } else {
	        	// Finding this list alone is enough to run updateAccounts, even without
	        	// account_list; removeNonProvisioned then stays true.
	        	accountListFound = true;
		    	accountElements = accountList.getElementsByTagName("account");	        
		    	for(int i=0; i<accountElements.getLength(); i++) {
		    		node = (Element) accountElements.item(i);
		    		AccountTemplate x = processAccount(node, request);		    		
		    		// Each Bria X account is flagged Hardwired on its template before it joins the
		    		// list.
		    		x.set(EAccountSetting.Hardwired, true);
		    		newAccounts.add(x);
		    	}
	        }
        }
    		
        
    	// When neither list is found, the stored accounts stay as they are.
    	if (accountListFound)
    		updateAccounts(newAccounts, request, removeNonProvisioned);
    }
    
    private AccountTemplate processAccount(Element accountElement, ProvisioningRequest request) 
    {
        NodeList elements;
        Element e;
        // Sip is the fallback when the protocol attribute is missing or not accepted by
        // valueOfIgnoreCase.
        EAccountType protocol = EAccountType.Sip;
        
        String sProtocol = accountElement.getAttribute("protocol");
        // getAttribute returns an empty string, not null, for a missing attribute, so this check
        // passes and an empty value reaches valueOfIgnoreCase; any exception there keeps Sip.
        if (sProtocol != null) { 
            try {
                protocol = EAccountType.valueOfIgnoreCase(sProtocol);
            } catch (Exception e1) {   
                Log.w(TAG, "process() - Invalid account type \""+sProtocol+"\", defaulting to SIP");
            }
        }
        // The provisioned template for the protocol supplies the id and the starting values.
        AccountTemplate template = request.getAccountTemplatesProvider().getProvisionedTemplate(protocol);

        // Every change below goes to newTemplate, not to the template returned by the provider.
        AccountTemplate newTemplate = new AccountTemplate(template.getId(), template);
        List<DialPlan> dialPlanList = null;
        ENatTravStrategy ntStrategy = null;
        
        // Retrieve regular data elements
        for (Element element : ProcessorUtils.getChildrenByTagName(accountElement, "data"))
        {   
            String dataName = element.getAttribute("name");
            String dataValue = element.getAttribute("value");
            
            // Data names not in the account data map are logged and skipped.
            EAccountSetting setting = ProvisioningMaps.getAccountDataMap().get(dataName);
            if (setting == null) {
                Log.w(TAG, "processAccount() - Unknown data element: " + dataName);
                continue;
            }
            
            // A null result from parse leaves the template's current value in place.
            AbstractSettingValue<?> settingValue = ProcessorUtils.parse(request, setting, dataValue);
            if (settingValue != null) {
                newTemplate.set(setting, settingValue);
                
                if (setting == EAccountSetting.NatTraversalStrategy) {
                    // The strategy is only remembered here and applied after all data elements are
                    // read, so the consistency step sees every other setting of this account.
                    Object nts = settingValue.convert(null, ENatTravStrategy.class);
                    if (nts != null) {
                        ntStrategy = (ENatTravStrategy) nts; // Check if traversal strategy is specified
                    }
                }

                if(setting == EAccountSetting.VerifyTlsCert) {
                	// VerifyTlsCert is stored inverted: a provisioned value of true is set, then
                	// replaced by !true, leaving false; a provisioned false leaves true.
                	newTemplate.set(setting, !newTemplate.getBool(setting));
                }
            }
        }
        
        // Runs after the data loop; an explicit strategy goes through setNatTraversalStrategy,
        // otherwise the template's current strategy is checked with
        // ensureNatTraversalStrategyIsConsistent.
        if (ntStrategy != null) { // Ensure consistency for explicitly set traversal strategy
            newTemplate.setNatTraversalStrategy(ntStrategy, request.getSettings());
        } else { // Otherwise ensure consistency for the default strategy
            newTemplate.ensureNatTraversalStrategyIsConsistent(request.getSettings());
        }
        
        
        // Add dial rules
        e = (Element) accountElement.getElementsByTagName("rule_list").item(0);
        
        // Only the first rule_list is read; its rules are appended to any DialPlans the template
        // already holds, or to a new list when there are none.
        if(e != null) {
            if (newTemplate.containsSetting(EAccountSetting.DialPlans)) {
                dialPlanList = newTemplate.getList(EAccountSetting.DialPlans, DialPlan.class);
            }
            if(dialPlanList == null) {
                dialPlanList = new ArrayList<DialPlan>();
            }
                        
            // Parse dial rules in <rule_list> element and convert to DialPlan objects
            elements = e.getElementsByTagName("rule");
            // Each rule element at any depth under the list becomes one DialPlan; missing
            // attributes become empty strings.
            for (int i=0; i<elements.getLength(); i++) {
                e = (Element) elements.item(i);
                DialPlan dp = new DialPlan();
                dp.name = e.getAttribute("name");
                dp.match = e.getAttribute("match");
                dp.remove = e.getAttribute("remove");
                dp.add = e.getAttribute("add");
                dialPlanList.add(dp);
            }
            newTemplate.set(EAccountSetting.DialPlans, dialPlanList);
        }

        // Add DNS servers 
        e = (Element) accountElement.getElementsByTagName("dns_list").item(0);
        if (e != null) {
            elements = e.getElementsByTagName("dns");
            // At most four dns entries are used; the entry at index i maps to the key
            // dnsServer(i+1), so the third entry looks up dnsServer3, and a key missing from the
            // map skips that entry.
            for (int i=0; i<Math.min(elements.getLength(), 4); i++) {
                e = (Element) elements.item(i);
                EAccountSetting dnsSetting = ProvisioningMaps.getAccountDataMap().get("dnsServer"+(i+1));
                if (dnsSetting != null) {
                    AbstractSettingValue<?> settingValue = ProcessorUtils.parse(request, dnsSetting, e.getAttribute("value"));
                    newTemplate.set(dnsSetting, settingValue);
                }
            }
        }
       
        // Add certificate public keys
        e = (Element) accountElement.getElementsByTagName("cert_public_key_list").item(0);
        if (e != null) {
            elements = e.getElementsByTagName("cert_public_key");
            
            // A type of accepted, in any case, fills CertPublicKeysAccepted; any other type,
            // including a missing one, fills CertPublicKeysRequired. Empty values are dropped, and
            // the list replaces the setting even when it ends up empty.
            if (e.getAttribute("type").equalsIgnoreCase("accepted")) {
                List<String> keys = new ArrayList<String>();
                for (int i=0; i<elements.getLength(); i++) {
                    String s = ((Element) elements.item(i)).getAttribute("value");
                    if(!TextUtils.isEmpty(s)) keys.add(s);
                }
                newTemplate.set(EAccountSetting.CertPublicKeysAccepted, keys);
            } else {
                List<String> keys = new ArrayList<String>();
                for (int i=0; i<elements.getLength(); i++) {
                	String s = ((Element) elements.item(i)).getAttribute("value");
                    if(!TextUtils.isEmpty(s)) keys.add(s);
                }
                newTemplate.set(EAccountSetting.CertPublicKeysRequired, keys);
            }
        }
        
        // Retrieve extended data elements
        Element extListElement = (Element) accountElement.getElementsByTagName("ext_list").item(0);
        // Ext data names are looked up as extName/dataName, so data b inside ext a uses the key
        // a/b.
        if (extListElement != null) {
            elements = extListElement.getElementsByTagName("ext");
            for (int i=0; i<elements.getLength(); i++) {
                String extName = ((Element)elements.item(i)).getAttribute("name");
                // This collects data elements from the current ext only; only names present in the
                // account data map take effect.
                NodeList extElements = ((Element)elements.item(i)).getElementsByTagName("data");
                for (int j=0; j<extElements.getLength(); j++) {
                    Element extElement = (Element)extElements.item(j);
                    String extDataName = extName + "/" + extElement.getAttribute("name");
                    String extDataValue = extElement.getAttribute("value");
                    
                    EAccountSetting setting = ProvisioningMaps.getAccountDataMap().get(extDataName);
                    if (setting == null) {
                        Log.w(TAG, "processAccount() - Unknown data element: " + extDataName);
                        continue;
                    }
                    
                    AbstractSettingValue<?> settingValue = ProcessorUtils.parse(request, setting, extDataValue);
                    if (settingValue != null) {
                        newTemplate.set(setting, settingValue);
                    }
                }
            }
        }
        
        //capability list
      
        e = (Element) accountElement.getElementsByTagName("capability_list").item(0);
        // Each capability becomes a two-element array of name then value; pairs with an empty name
        // or value are skipped, and the resulting list replaces CapabilityList.
        if (e!= null) {
        	NodeList capabilityList = e.getElementsByTagName("capability");
        	List<String[]> accountCapabilities = new ArrayList<String[]>();
        	for (int i=0; i<capabilityList.getLength(); i++) {
        		String[] nameValueList = new String[2];
        		e =(Element) capabilityList.item(i);
        		nameValueList[0] = e.getAttribute("name");
        		nameValueList[1] = e.getAttribute("value");
		if(TextUtils.isEmpty(nameValueList[0]) || TextUtils.isEmpty(nameValueList[1])) continue;
        		accountCapabilities.add(nameValueList);
        	}
        	newTemplate.set(EAccountSetting.CapabilityList, accountCapabilities);
        }
        
        //sip headers
        e = (Element) accountElement.getElementsByTagName("sip_header_list").item(0);
        // The header list is written to the request's settings rather than to the template, so
        // each account element with a sip_header_list sets SipCustomHeaders again.
        if(e!= null){
        	List<Map<ESipHeaderElem, Variant>> sipHeaderList = new ArrayList<Map<ESipHeaderElem, Variant>>();
        	NodeList rawsipHeaderList = e.getElementsByTagName("sip_header");
        	for(int i = 0; i < rawsipHeaderList.getLength();i++){
        		e = (Element)rawsipHeaderList.item(i);
        		// Each sip_header becomes an EnumMap of its five attributes wrapped in Variants;
        		// missing attributes become empty strings.
        		Map<ESipHeaderElem, Variant> aMap = new EnumMap<ESipHeaderElem, Variant>(ESipHeaderElem.class);
        		aMap.put(ESipHeaderElem.Headers, (new Variant(e.getAttribute("headers"))));
        		aMap.put(ESipHeaderElem.Action, (new Variant(e.getAttribute("action"))));
        		aMap.put(ESipHeaderElem.Methods, (new Variant(e.getAttribute("methods"))));
        		aMap.put(ESipHeaderElem.Name, (new Variant(e.getAttribute("name"))));
        		aMap.put(ESipHeaderElem.Value, (new Variant(e.getAttribute("value"))));
        		sipHeaderList.add(aMap);
        			
        	}
        	request.getSettings().set(ESetting.SipCustomHeaders, sipHeaderList);
        }
        
        return newTemplate;
    }
    
    /**
     * Merges the new templates into the account slots in four steps: limit checks, update or
     * removal of existing slots, placement of what is left, and one write of all slots.
     */
    private void updateAccounts(List<AccountTemplate> newAccounts, ProvisioningRequest request, boolean pRemoveNonProvisioned)
    {
        AccountData[] accounts = readAccounts(request.getSettings());
        // MaxAccounts is both the slot count here and the array length built by readAccounts.
        int accoutsCount = request.getSettings().getInt(ESetting.MaxAccounts);
        
        int sipAccountsToAllow = request.getSettings().getInt(ESetting.MaxSipAccounts);
        int xmppAccountsToAllow = request.getSettings().getInt(ESetting.MaxXmppAccounts);
        boolean smsApiAccountsToAllow = request.getSettings().getBool(ESetting.FeatureSMSApi);
        
        int sipAccountsFound = 0;
        int xmppAccountsFound = 0;
        
        // Drop new accounts that exceed the per-type limits or whose feature is disabled
    	for(int j = 0; j < newAccounts.size(); j++) { 
    		// After a removal, j-- makes the loop revisit the same index, which now holds the next
    		// account. For example, with MaxSipAccounts 1 and two Sip accounts, the second is
    		// removed at j=1, j drops to 0 and the loop ends at size 1. Types other than these
    		// three pass without a check.
    		switch(newAccounts.get(j).getAccountType()) {
    		case Sip: 
    			if(sipAccountsFound < sipAccountsToAllow) {
    				sipAccountsFound++;
    			} else {
    				Log.w(TAG, "updateAccounts - MaxSipAccounts reached, unable to provision account: " + newAccounts.get(j).getStr(EAccountSetting.AccountName));
    				newAccounts.remove(j);
    				j--;
    			}
    			break;
    		case Xmpp:
    			if(xmppAccountsFound < xmppAccountsToAllow) {
    				xmppAccountsFound++;
    			} else {
    				Log.w(TAG, "updateAccounts - MaxXmppAccounts reached, unable to provision account: " + newAccounts.get(j).getStr(EAccountSetting.AccountName));
    				newAccounts.remove(j);
    				j--;
    			}
    			break;
    		case SmsApi:
    			// SmsApi accounts have no count limit; they are dropped only when FeatureSMSApi is
    			// off.
    			if(!smsApiAccountsToAllow) {
    				Log.w(TAG, "updateAccounts - FeatureSMSApi is disabled, unable to provision account: " + newAccounts.get(j).getStr(EAccountSetting.AccountName));
    				newAccounts.remove(j);
    				j--;
    			}
    		}
    	}
    	
        // Update or delete matching accounts
        for(int i=0; i<accoutsCount; i++)
        {    
            // Empty slots stay empty in this pass and are filled only by the placement loop.
            if (accounts[i] == null) {
                continue;
            }
            
            // For provisioned accounts, try to update existing data if possible, in case account still matches
            if (accounts[i].getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned) {
                AccountTemplate newAccount = null;
                for(AccountTemplate template : newAccounts)
                {
                    if (accounts[i].isMatching(template)) { // Found matching existing provisioned account
                        newAccount = template;
                        break;
                    }
                }
                
                if (newAccount == null) { // No matching new account, delete instead of updating
                    // Clearing the slot frees it for the placement loop below.
                    accounts[i] = null;
                    continue;
                }
                
                // Provision existing account, update all settings
                newAccounts.remove(newAccount);
                for (EAccountSetting es : newAccount.getAccSettings()) {
                    // Each setting the template reports overwrites the existing account's value.
                    accounts[i].set(es, newAccount.getSettingValue(es));
                }
            } else {
                // Accounts that were not provisioned are cleared only when removal is requested;
                // otherwise they keep their slot.
                if(pRemoveNonProvisioned)
                    accounts[i] = null;
            }
        }
        
        // Assign remaining new accounts
        int k = 0;
        for(AccountTemplate proposedAccount : newAccounts)
        {
            // Templates without an account name are never placed.
            if(TextUtils.isEmpty(proposedAccount.getStr(EAccountSetting.AccountName)))
            {
                Log.d(TAG, "updateAccounts - skipping account with empty name");
                continue;
            }
                      
            // For example, with slots [A, empty, B, empty], the first new account goes to slot 1,
            // and the next scan skips slots 1 and 2 and uses slot 3.
            while(k < accoutsCount && accounts[k] != null)
                k++;
            
            // Make sure we have room for slots for more accounts
            if(k >= accoutsCount)
            {
                Log.e(TAG, "updateAccounts - max accounts reached");
                break;
            }
            
            accounts[k] = new AccountData(proposedAccount);
        }
        
        // Write accounts back
        writeAccounts(accounts, request.getSettings());
    }
    
    /**
     * Builds one AccountData per slot from the settings Account0, Account1 and so on up to
     * MaxAccounts-1; ESetting.valueOf throws IllegalArgumentException if MaxAccounts goes past the
     * declared Account constants. A slot whose value converts to null counts as empty in
     * updateAccounts.
     */
    private AccountData[] readAccounts(ISettings<ESetting> settings)
    {
        int accoutsCount = settings.getInt(ESetting.MaxAccounts);
        AccountData[] accounts = new AccountData[accoutsCount];
        
        for(int i=0; i<accoutsCount; i++)
        {
            AbstractSettingValue<?> asv = settings.getSettingValue(ESetting.valueOf("Account" + i));
            accounts[i] = (AccountData) asv.convert(null, AccountData.class);
        }

        return accounts;
    }
    
    /**
     * Writes each slot back under the same AccountN name; MaxAccounts is read again, so it must
     * not exceed the length of the array from readAccounts.
     */
    private void writeAccounts(AccountData[] accounts, ISettings<ESetting> settings)
    {
        int accountsCount = settings.getInt(ESetting.MaxAccounts);
        ESetting s;
        
        for(int i=0; i<accountsCount; i++)
        {
            s = ESetting.valueOf("Account" + i);
            if(accounts[i] != null) {
                settings.set(s, accounts[i].getAccountSettings());
            } else {
                // An empty slot is written as a null map; the cast gives the null a type so the
                // map overload of set is chosen.
                settings.set(s, (Map<String, AbstractSettingValue<?>>) null);
            }
        }
    }
}
