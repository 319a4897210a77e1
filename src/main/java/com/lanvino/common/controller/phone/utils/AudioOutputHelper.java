/*
 * Builds the set of audio outputs a call can route to and flags which one is in use. It uses the
 * phone controller's selected output and headset state and whether the device has telephony. The
 * set always holds the speakerphone, at most one of wired headset or earpiece, and Bluetooth only
 * while it is connected. getActiveDevice then reads back the flagged entry.
 */
package com.lanvino.common.controller.phone.utils;

import android.content.Context;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AudioOutputHelper
{
	static private final String TAG = "AudioOutputHelper";

	static public final class AudioOutputInfo
	{
		public EPhoneAudioOutput device;
		public boolean isActive;

		AudioOutputInfo(EPhoneAudioOutput device, boolean isActive)
		{
			this.device = device;
			this.isActive = isActive;
		}

		AudioOutputInfo(EPhoneAudioOutput device)
		{
			this(device, false);
		}

		/**
		 * Hash and equality use only the device, so the set keeps one entry per output whatever
		 * its isActive flag.
		 */
		@Override
		public int hashCode()
		{
			return device.name().hashCode();
		}

		@Override
		public boolean equals(Object other)
		{
			if(other instanceof AudioOutputInfo)
			{
				return (((AudioOutputInfo)other).device == device);
			}
			return false;
		}

		@Override
		public String toString()
		{
			return device.name() + (isActive ? ": ACTIVE" : ": INACTIVE");
		}
	}

	static public Set<AudioOutputInfo> getAvailableDevices(Context context, PhoneController phoneCtrl)
	{
		Set<AudioOutputInfo> devices = new HashSet<>(EPhoneAudioOutput.values().length);

		boolean hasTelephony = BriaGraph.INSTANCE.getDeviceFeatures().getHasTelephony();

		EPhoneAudioOutput audioOutput = phoneCtrl.getPhoneAudioOutput();

		// eDefault is resolved first: earpiece on devices with telephony, otherwise speakerphone.
		if(audioOutput == EPhoneAudioOutput.eDefault)
			if(hasTelephony)
				audioOutput = EPhoneAudioOutput.eHandsetEarpiece;
			else
				audioOutput = EPhoneAudioOutput.eSpeakerPhone;

		boolean hasBluetoothHeadset = phoneCtrl.isBluetoothConnected();
		boolean hasWiredHeadset = phoneCtrl.isWiredHeadsetOn() || phoneCtrl.isWiredHeadsetWithoutMic();

		Log.d(TAG, "hasBluetoothHeadset = " + hasBluetoothHeadset + " , hasWiredHeadset = "
				+ hasWiredHeadset + ", isWiredHeadsetWithoutMic = "
				+ phoneCtrl.isWiredHeadsetWithoutMic());

		// Example: a tablet with no telephony and no wired headset gets forceSpeakerPhoneActive
		// true, so an earpiece is listed only if the controller reports one.
		boolean forceSpeakerPhoneActive = !hasTelephony && !hasWiredHeadset;
		boolean isBluetoothHeadsetActive = hasBluetoothHeadset && (audioOutput == EPhoneAudioOutput.eBluetooth);
		boolean isEarpieceAvailable = phoneCtrl.hasEarpiece() || !forceSpeakerPhoneActive;

		// add SpeakerPhone info
		boolean isSpeakerPhoneActive = (audioOutput == EPhoneAudioOutput.eSpeakerPhone) ||
				(forceSpeakerPhoneActive && !isBluetoothHeadsetActive && !phoneCtrl.hasEarpiece());
		// Speaker is active when selected, or when forced with no active Bluetooth and no earpiece
		// to fall back to.
		devices.add(new AudioOutputInfo(EPhoneAudioOutput.eSpeakerPhone, isSpeakerPhoneActive));

		// add Earpiece / Headset info
		boolean isEarphoneActive = !isSpeakerPhoneActive &&
				((audioOutput == EPhoneAudioOutput.eHandsetEarpiece) ||
				(audioOutput == EPhoneAudioOutput.eWiredHeadset));
		// A wired headset takes the earpiece's place in the set; both use isEarphoneActive, so
		// choosing either earpiece or wired headset flags whichever is present.
		if(hasWiredHeadset)
			devices.add(new AudioOutputInfo(EPhoneAudioOutput.eWiredHeadset, isEarphoneActive));
		else
			if(isEarpieceAvailable)
				devices.add(new AudioOutputInfo(EPhoneAudioOutput.eHandsetEarpiece, isEarphoneActive));

		// add Bluetooth Headset info
		if(hasBluetoothHeadset)
			devices.add(new AudioOutputInfo(
					EPhoneAudioOutput.eBluetooth,
					isBluetoothHeadsetActive)
			);

		Log.d(TAG, "getAvailableDevices: " + devices);
		return devices;
	}

	/**
	 * The flags exclude each other, so at most one entry is active. The result is null when none
	 * is active, e.g. eBluetooth is selected on a telephony device but Bluetooth is not connected.
	 */
	public static EPhoneAudioOutput getActiveDevice(Set<AudioOutputInfo> devices)
	{
		for(AudioOutputInfo device : devices)
		{
			if(device.isActive)
			{
				Log.d(TAG, "getActiveDevice: " + device.device);
				return device.device;
			}
		}
		return null;
	}


}
