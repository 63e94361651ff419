/*
 * Turns a reading into the model name and the battery line used by the popup and the widget; both
 * methods accept null.
 */
package kr.pe.designerj.airbudspopup.ui;

import kr.pe.designerj.airbudspopup.data.DeviceInfo;

public class DeviceFormatter {
	// Without a reading or a known model, the generic name, or null when that is not wanted
	public static String getModelName(DeviceInfo di, boolean orGeneric) {
		String name = null;
		if (di != null) {
			// The keys are the big-endian model values from DeviceInfo; any unlisted value leaves
			// name null.
			switch (di.model) {
				case 0x0220: name = "AirPods"; break;
				case 0x0F20: name = "AirPods (2nd gen)"; break;
				case 0x1320: name = "AirPods (3rd gen)"; break;
				case 0x0E20: name = "AirPods Pro"; break;
				case 0x1420: name = "AirPods Pro (2nd gen)"; break;
				case 0x0A20: name = "AirPods Max"; break;
			}
		}
		return name == null && orGeneric ? "AirPods" : name;
	}

	public static String getBatteryText(DeviceInfo di) {
		// For example, left 80 charging, right unknown and case 100 charging give "L 80% +   R -
		// Case 100% +".
		if (di == null) return "L -   R -   Case -";
		return "L " + level(di.left, di.leftCharging) + "   R " + level(di.right, di.rightCharging) + "   Case " + level(di.caseBattery, di.caseCharging);
	}

	private static String level(int percent, boolean charging) {
		// UNKNOWN shows as a dash, and charging appends " +".
		return (percent == DeviceInfo.UNKNOWN ? "-" : percent + "%") + (charging ? " +" : "");
	}
}
