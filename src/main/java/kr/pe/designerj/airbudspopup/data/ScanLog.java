package kr.pe.designerj.airbudspopup.data;

import java.util.ArrayDeque;

// The readings of this run, oldest first; bounded, as the scan adds several a second
public class ScanLog {
	private static final int MAX_SIZE = 100;
	private static final ArrayDeque<DeviceInfo> log = new ArrayDeque<>();

	public static synchronized void add(DeviceInfo di) {
		log.addLast(di);
		if (log.size() > MAX_SIZE) log.removeFirst();
	}

	// Falls back on the reading kept from an earlier run
	public static synchronized DeviceInfo getLatest() {
		return log.isEmpty() ? ScanHistory.getLast() : log.getLast();
	}

	public static synchronized void clear() {
		log.clear();
	}
}
