/*
 * Persists only the newest reading, as Base64 of its raw bytes in a preferences file of its own.
 * getLast parses those bytes again, so a stored value that fails parse reads as null.
 */
package kr.pe.designerj.airbudspopup.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import kr.pe.designerj.airbudspopup.ApplicationClass;

// The last reading, kept across restarts as its advert bytes
public class ScanHistory {
	private static SharedPreferences prefs() {
		return ApplicationClass.getContext().getSharedPreferences("scan_history", Context.MODE_PRIVATE);
	}

	public static void add(DeviceInfo di) {
		// Overwrites on every reading, so only one entry ever exists.
		prefs().edit().putString("last", Base64.encodeToString(di.data, Base64.NO_WRAP)).apply();
	}

	public static DeviceInfo getLast() {
		String last = prefs().getString("last", null);
		return last == null ? null : DeviceInfo.parse(Base64.decode(last, Base64.NO_WRAP));
	}

	public static void clear() {
		prefs().edit().remove("last").apply();
	}
}
