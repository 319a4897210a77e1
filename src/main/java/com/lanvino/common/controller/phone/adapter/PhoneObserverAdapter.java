package com.lanvino.common.controller.phone.adapter;

import com.lanvino.common.controller.phone.IPhoneCtrlObserver;

/** An IPhoneCtrlObserver that does nothing; override what is needed. */
public class PhoneObserverAdapter implements IPhoneCtrlObserver {
	@Override
	public void onMicrophoneMuteChanged() {
	}
}
