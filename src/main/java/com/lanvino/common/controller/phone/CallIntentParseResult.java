package com.lanvino.common.controller.phone;

import android.content.Intent;
import android.net.Uri;

/**
 * The number that a call intent asks for: the data URI's scheme-specific part (tel:, sip:,
 * cpctel:, callto:, with any leading "//" and trailing ";parameters" removed). An intent without a
 * number in its data can't be parsed.
 */
public class CallIntentParseResult {

	private final String mNumber;

	public CallIntentParseResult(Intent intent) {
		Uri data = intent.getData();
		String number = data != null ? data.getSchemeSpecificPart() : null;
		if (number != null && number.startsWith("//")) {
			number = number.substring(2);
		}
		if (number != null && number.indexOf(';') >= 0) {
			number = number.substring(0, number.indexOf(';'));
		}
		if (number == null || number.trim().isEmpty()) {
			throw new IllegalArgumentException("No number in call intent " + intent);
		}
		mNumber = number.trim();
	}

	public String getNumber() {
		return mNumber;
	}
}
