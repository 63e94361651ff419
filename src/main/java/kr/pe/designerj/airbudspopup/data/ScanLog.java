/*
 * Holds the latest reading of this run in memory, with ScanHistory as the fallback until one
 * arrives.
 */
package kr.pe.designerj.airbudspopup.data;

// The newest reading of this run; only it is ever read
public class ScanLog {
	/**
	 * Volatile, so a reading stored by one thread is seen by readers on another.
	 */
	private static volatile DeviceInfo latest;

	public static void add(DeviceInfo di) {
		latest = di;
	}

	// Falls back on the reading kept from an earlier run
	public static DeviceInfo getLatest() {
		DeviceInfo di = latest;
		return di == null ? ScanHistory.getLast() : di;
	}

	public static void clear() {
		// Clears only the memory; getLatest then falls back on ScanHistory.
		latest = null;
	}
}
