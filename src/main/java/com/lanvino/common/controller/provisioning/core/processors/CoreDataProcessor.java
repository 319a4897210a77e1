/*
 * Reads the core data section of a provisioning response into the request's settings. Each named
 * data entry is mapped to a setting and its value is parsed. Up to three optional codec lists then
 * update the codec priorities, the payload types and the per-codec enable flags. process handles
 * the plain entries first and passes each codec list found to processCodecs. processCodecs reads
 * the current priority and payload-type maps from the settings, changes them codec by codec and
 * writes both back.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import android.text.TextUtils;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EMediaType;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CoreDataProcessor implements IProvisioningXmlProcessor {
	private static final String TAG = "CoreDataProcessor";
	/**
	 * Base of the priority range. Explicit "prio" values are added to it, and codecs without one
	 * count down from it.
	 */
	private static final int BASE_CODEC_PRIORITY = 300;
	
	@Override
	public void process(ProvisioningRequest aRequest) {
		Element coreDataListNode = (Element) aRequest.getResponseDoc().getElementsByTagName("core_data_list").item(0);
		// A missing section is only logged and nothing changes. The codec lists are searched only
		// inside this section.
		if (coreDataListNode == null) {
			Log.e(TAG, "process() - Core data not found");
			return;
		}
		
		for(Element m : ProcessorUtils.getChildrenByTagName(coreDataListNode, "data")) {
			String element = m.getAttribute("name");
			String value = m.getAttribute("value");
			
			ESetting settingType = ProvisioningMaps.getCoreDataMap().get(element);

			// Names absent from the core data map are skipped with a warning, and the loop goes on
			// with the next entry.
			if(settingType == null) {
				Log.w(TAG, "process() - Unknown data element: " + element);
				continue;
			}

			AbstractSettingValue abstractSetting = ProcessorUtils.parse(aRequest, settingType, value);
			// A null parse result leaves the existing setting untouched.
			if(abstractSetting != null) {
				aRequest.getSettings().set(settingType, abstractSetting);
			}
		}
		
		// getElementsByTagName searches all descendants, so each list is found at any depth, and
		// only the first match of each tag name is used.
		Element codecList = (Element) coreDataListNode.getElementsByTagName("codec_list").item(0);
		if(codecList != null) {
			Element wifiList = (Element) codecList.getElementsByTagName("codec_list_audio_wifi").item(0);
			if(wifiList != null) {
				processCodecs(aRequest, EMediaType.Audio, true, wifiList);
			}
			
			Element cellList = (Element) codecList.getElementsByTagName("codec_list_audio_cell").item(0);
			if(cellList != null) {
				processCodecs(aRequest, EMediaType.Audio, false, cellList);
			}

			Element videoList = (Element) codecList.getElementsByTagName("codec_list_video").item(0);
			if(videoList != null) {
				// Video codecs are passed as wifi, so their enable flags go to each codec type's
				// wifi setting.
				processCodecs(aRequest, EMediaType.Video, true, videoList);
			}
		}
	}

	/**
	 * Picks the priority map by media and network: video always uses the video map, and audio uses
	 * the wifi or the cell map. Both maps start from the stored settings, so codecs absent from
	 * this list keep their earlier entries.
	 */
	private void processCodecs(ProvisioningRequest aRequest, EMediaType aMediaType, boolean aWifi, Element aCodecListNode) {
		ESetting priorityMapSetting = ESetting.VideoCodecPriorities;
		if(aMediaType == EMediaType.Audio) {
			if(aWifi) {
				priorityMapSetting = ESetting.CodecPrioritiesWifi;
			} else {
				priorityMapSetting = ESetting.CodecPrioritiesCell;
			}
		}
		
		Map<ECodecType, Integer> prioritiesMap = aRequest.getSettings().getMap(priorityMapSetting, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> payloadTypesMap = aRequest.getSettings().getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);

		int currentPriority = BASE_CODEC_PRIORITY;
		NodeList codecs = aCodecListNode.getElementsByTagName("codec");
		for(int i=0; i<codecs.getLength(); i++) {
			Element codec = (Element) codecs.item(i);

			String name = codec.getAttribute("name");
			String enabled = codec.getAttribute("enabled");
			String prio = codec.getAttribute("prio");
			String pt = codec.getAttribute("pt");
			
			ECodecType codecType = ProvisioningMaps.getCodecMap().get(name);
			// Unknown codec names are skipped before any priority is assigned, so they do not use
			// up a step of the count-down.
			if(codecType == null) {
				Log.w(TAG, "processCodecs - Unknown codec type: " + name);
				continue;
			}
			
			// Codecs without a valid explicit priority get descending priorities in list order
			if(!TextUtils.isEmpty(prio)) {
				try {
					int codecPrio = Integer.parseInt(prio);
					
					// Example: prio "5" stores 305. The count-down counter is not touched, so the
					// next codec without a prio still gets the current counter value.
					prioritiesMap.put(codecType, BASE_CODEC_PRIORITY + codecPrio);
				} catch(NumberFormatException e) {
					Log.w(TAG, "processCodecs - Invalid priority for codec " + codecType.name() +  ": " + prio);
					prioritiesMap.put(codecType, currentPriority--);
				}
			} else {
				// With three codecs in a row that have no prio, they get 300, 299 and 298.
				prioritiesMap.put(codecType, currentPriority--);
			}
			
			if(!TextUtils.isEmpty(pt)) {
				try {
					int codecPt = Integer.parseInt(pt);
					// An invalid payload type is only logged, and the previous map entry stays.
					payloadTypesMap.put(codecType, codecPt);
				} catch(NumberFormatException e) {
					Log.w(TAG, "processCodecs - Invalid payload type for codec " + codecType.name() +  ": " + pt);
				}
			}
			
			ESetting codecSetting;
			if(aWifi) {
				codecSetting = codecType.getWifiSetting();
			} else {
				codecSetting = codecType.getCellSetting();
			}
			
			// The "enabled" text is parsed for the setting that belongs to this codec type and
			// network, and the result is stored as returned.
			AbstractSettingValue value = ProcessorUtils.parse(aRequest, codecSetting, enabled);
			aRequest.getSettings().set(codecSetting, value);
		}
		
		// Both maps are written back once, after the loop. Until then the per-codec changes exist
		// only in the local maps.
		aRequest.getSettings().set(priorityMapSetting, prioritiesMap);
		aRequest.getSettings().set(ESetting.CodecPayloadType, payloadTypesMap);
	}
}
