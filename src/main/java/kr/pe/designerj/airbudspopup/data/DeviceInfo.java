/*
 * Decodes one status advert into battery percentages, charging flags, in-ear flags and a model
 * number, all fixed at construction. parse screens the bytes, and the constructor then reads bytes
 * 3 to 7 by position.
 */
package kr.pe.designerj.airbudspopup.data;

// One status reading: the earbuds' LE advert data of company 0x004C, after the company id
public class DeviceInfo {
	public static final int UNKNOWN = -1;

	/**
	 * The raw bytes, stored as given without a copy, and later saved by ScanHistory.
	 */
	public final byte[] data;
	public final int model;
	// Percent, or UNKNOWN
	public final int left, right, caseBattery;
	public final boolean leftCharging, rightCharging, caseCharging;
	public final boolean leftInEar, rightInEar;

	private DeviceInfo(byte[] data) {
		this.data = data;
		// Big-endian: bytes 0x14 0x20 give model 0x1420.
		model = (data[3] & 0xFF) << 8 | data[4] & 0xFF;
		int status = data[5];
		int low = data[6] & 0x0F, high = (data[6] >> 4) & 0x0F;
		// In the high nibble, bit 0x4 marks the case charging; bits 0x1 and 0x2 belong to the pods
		// and swap roles when the advert is flipped.
		int charging = (data[7] >> 4) & 0x0F;
		caseBattery = percent(data[7] & 0x0F);
		caseCharging = (charging & 0x4) != 0;
		// The low nibble is the left pod's unless the advert is flipped (bit 0x20 clear)
		boolean lowIsLeft = (status & 0x20) != 0;
		left = percent(lowIsLeft ? low : high);
		right = percent(lowIsLeft ? high : low);
		leftCharging = (charging & (lowIsLeft ? 0x1 : 0x2)) != 0;
		rightCharging = (charging & (lowIsLeft ? 0x2 : 0x1)) != 0;
		leftInEar = (status & (lowIsLeft ? 0x02 : 0x08)) != 0;
		rightInEar = (status & (lowIsLeft ? 0x08 : 0x02)) != 0;
	}

	// Null for data that is not a status advert
	public static DeviceInfo parse(byte[] data) {
		// The constructor reads up to index 7, so eight bytes are the minimum, and the first two
		// must be 0x07 0x19.
		if (data == null || data.length < 8 || data[0] != 0x07 || data[1] != 0x19) return null;
		return new DeviceInfo(data);
	}

	// Nibbles 0-10 are tens of percent; 15 means unknown
	private static int percent(int nibble) {
		return nibble <= 10 ? nibble * 10 : UNKNOWN;
	}
}
