/*
 * Static helpers for provisioning. One builds the login request XML from the credentials, device
 * details, locale and build information. One turns a refresh setting into a delay in milliseconds:
 * either a plain number of seconds or the time of day of the next refresh. One masks password
 * values in request or response XML before it is shown or logged, which ProvisioningRequest uses
 * for its summaries. None of them keeps state.
 */
package com.lanvino.common.controller.provisioning.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProvisioningUtils {
	private static final String TAG = ProvisioningUtils.class.getSimpleName();

	public static String generateProvRequestXml(Context context, String user,
			String password, String sipProviderId) {
		// Reported in the type attribute so the server can tell tablet builds from phone builds.
		String type = Utils.Build.isTabletBuild(context) ? "android.tablet"
				: "android.phone";
		Locale l = AndroidUtils.getCurrentLocale(context);
		String language = l.getLanguage();
		String locString = l.toString();

		StringBuilder sb = new StringBuilder(200);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append('\n');
		sb.append("<cpc_mobile version=\"1.0\">").append('\n');

		// Values from outside the code are HTML-encoded so quotes or ampersands cannot break the
		// attribute syntax.
		sb.append(" <login").append('\n')
				.append("   user=\"").append(TextUtils.htmlEncode(user))
				.append("\"").append('\n')
				.append("   password=\"")
				.append(TextUtils.htmlEncode(password)).append("\"")
				.append('\n')
				.append("   uuid=\"");

		// Without READ_PHONE_STATE the uuid attribute is still written but left empty.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
			sb.append(TextUtils.htmlEncode(Utils.System.getHashedDeviceId(context)));
		} else {
			Log.e(TAG, "generateProvRequestXml - missing READ_PHONE_STATE permission");
		}

		// loc and lang are taken straight from the Locale and are not encoded, unlike the other
		// attributes.
		sb.append("\"").append('\n')
				.append("   man=\"Android\"").append('\n')
				.append("   device=\"")
				.append(TextUtils.htmlEncode(Build.MODEL))
				.append("\"")
				.append('\n')
				.append("   os=\"")
				.append(TextUtils.htmlEncode(Utils.getDevice(context).getFirmwareVersion()))
				.append("\"")
				.append('\n')
				.append("   loc=\"").append(locString).append("\"").append('\n')
				.append("   lang=\"").append(language).append("\"")
				.append('\n')
				.append("   spid=\"")
				.append(TextUtils.htmlEncode(sipProviderId))
				.append("\"").append('\n')
				.append("   build=\"")
				.append(TextUtils.htmlEncode(Utils.Build.getFullVersion(context)))
				.append("\"").append('\n')
				.append("   type=\"").append(TextUtils.htmlEncode(type))
				.append("\"").append('\n').append(" />").append('\n');

		sb.append("</cpc_mobile>").append('\n');

		return sb.toString();
	}

	/**
	 * Returns milliseconds; empty or unparsable input gives 0. Text without ':' is a count of
	 * seconds, and "HH:mm:ss" means the time until that clock time next occurs.
	 */
	public static long getRefreshTimeInterval(String t) {
		if (TextUtils.isEmpty(t))
			return 0;
		// if it does not contain ':' character, then it is time interval;
		// otherwise, it is refresh by hour
		if (!t.contains(":")) {
			try {
				// For example "30" gives 30000.
				return Integer.parseInt(t) * 1000;
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		// Refresh by hour

		Date now = new Date();
		long res = 0;
		int tmp = 0;

		try {

			// The current time is formatted in the default time zone and split back into hour,
			// minute and second.
			String t_n = new SimpleDateFormat("HH:mm:ss").format(now);
			String[] t1 = t_n.split(":");
			Integer nowHour = Integer.parseInt(t1[0]);
			Integer nowMinute = Integer.parseInt(t1[1]);
			Integer nowSecond = Integer.parseInt(t1[2]);

			String[] t2 = t.split(":");
			Integer hour = Integer.parseInt(t2[0]);
			Integer minute = Integer.parseInt(t2[1]);
			Integer second = Integer.parseInt(t2[2]);

			// Works like subtraction with borrowing: tmp carries a borrowed unit into the next
			// field. From 10:15:40 to 12:30:20 the seconds give 60-40+20=40 with a borrow, the
			// minutes 60*(30-15-1)=840, the hours 2*3600=7200, so 8080 s in total.
			if (nowSecond < second) {
				// calculate interval in seconds
				res += second - nowSecond;
			} else {
				// get 60 secs
				res += 60 - nowSecond + second;
				// borrow one minute
				tmp = 1;
			}

			// calculate minutes in same hour
			if (nowMinute.equals(minute)) {
				// Equal minutes after a borrow mean the target is just under an hour ahead, so 59
				// minutes are added and the borrow carries on.
				if (tmp == 1) {
					res += 60 * (60 - nowMinute + minute - 1);
				}
			} else if (nowMinute < minute) {
				res += 60 * (minute - nowMinute - tmp);
				tmp = 0;
			} else {
				res += 60 * (60 - nowMinute + minute - tmp);
				// +1 in hour, if minute from next hour
				tmp = 1;
			}

			// calculate hours
			if (nowHour.equals(hour)) {
				// A target equal to the current time ends up here and yields 23 hours plus the
				// 3600 s already counted, which is a full day. So the result lies above 0 and at
				// most 24 hours ahead.
				if (tmp == 1) {
					res += 60 * 60 * (24 - nowHour + hour - 1);
				}
			} else {
				int hour_i;
				if (nowHour < hour) {
					hour_i = hour - nowHour;
				} else {
					hour_i = 24 - nowHour + hour;
				}
				hour_i = hour_i - tmp;
				res += hour_i * 60 * 60;
			}

		} catch (Exception e) {
			return 0;
		}

		return res * 1000;
	}

	/**
	 * Masks values with four patterns: a password-named name/value pair in either order, a
	 * password attribute, and a password inside a webUrl value. For example password="abc" becomes
	 * password="***". Null input returns null.
	 */
	public static String hidePasswords(String xml) {
		Log.d(TAG, "hidePasswords [start]");
		if (xml == null)
			return null;
		String result = xml;
		Pattern p[] = {
				// Attributes order: name, value
				Pattern.compile("\\sname=\".*[Pp]assword.*\"\\s+value=\"(.*?)\""),
				// Attributes order: value, name
				Pattern.compile("\\svalue=\"(.*?)\"\\s+name=\".*[Pp]assword.*\""),
				// password
				Pattern.compile("\\spassword=\"(.*?)\""),
				// password inside webUrl
				Pattern.compile("\\sname=\"webUrl\"\\s+value=\".*;password=(.*?)\"")
		};

		for (int i = 0; i < 4; i++) {
			// The matcher reads the string as it was before this pattern's replacements.
			// Replacements keep the length, so its offsets stay valid in the updated result.
			Matcher m = p[i].matcher(result);

			while (m.find()) {
				// replace the captured value with '*' characters
				int startPos = m.start(1);
				int endPos = m.end(1);
				result = result.substring(0, startPos)
						+ Utils.Text.repeatString("*", endPos - startPos)
						+ result.substring(endPos);
			}
		}

		Log.d(TAG, "hidePasswords [end]");
		return result;
	}
}
