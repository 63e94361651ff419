/*
 * Watches Bluetooth headphones and turns their state into features. The ACL receiver records the
 * connected pair, broadcasts app-private intents and shows the popup. One LE scan feeds each
 * parsed advert through onReading to the scan log, the history, the popup, the notification widget
 * and the media-key logic. updateScan starts and stops that scan from the monitoring, popup and
 * wearing-detection state, so any feature that wants or drops the scan must change its flag or
 * popupView before calling it. Mic relay and caller reading run beside this, each switched on and
 * off by the screen.
 */
package kr.pe.designerj.airbudspopup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import kr.pe.designerj.airbudspopup.data.DeviceInfo;
import kr.pe.designerj.airbudspopup.data.ScanHistory;
import kr.pe.designerj.airbudspopup.data.ScanLog;
import kr.pe.designerj.airbudspopup.free.R;
import kr.pe.designerj.airbudspopup.ui.DeviceFormatter;
import kr.pe.designerj.airbudspopup.ui.WidgetUpdater;
import kr.pe.designerj.airbudspopup.util.Settings;
import kr.pe.designerj.airbudspopup.util.ThemeHelper;

// The system binds it once notification access is granted; MainActivity listens for its broadcasts
public class MainService extends NotificationListenerService {
	/**
	 * Every broadcast carries this prefix and goes only to this package, because send sets the
	 * package on the intent.
	 */
	private static final String ACTION_PREFIX = "com.example.airbudspopup.free.";
	private static final int SAMPLE_RATE = 44100;
	// Static, as the screen asks for them without a service at hand
	private static volatile Thread micThread;
	/**
	 * Gain in twentieths: 20 passes samples unchanged and 40 doubles them.
	 */
	private static volatile int micGain = 20;

	private BluetoothDevice connectedDevice;
	private boolean monitoring;
	private boolean wearingDetection;
	/**
	 * Whether a scan runs now; updateScan compares the wanted state with it, so start and stop are
	 * each issued only once.
	 */
	private boolean scanning;
	// Whether both pods were in at the last reading; null until one arrives
	private Boolean wasWearing;
	/**
	 * Non-null exactly while the overlay is added to the window manager, and its presence alone
	 * keeps the scan running.
	 */
	private View popupView;
	private NoiseSuppressor noiseSuppressor;
	private BroadcastReceiver callReceiver;
	private TextToSpeech tts;

	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Adapter state changes carry no device extra, so device is null there; that branch
			// reads only connectedDevice.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			switch (intent.getAction()) {
				case BluetoothDevice.ACTION_ACL_CONNECTED:
					BluetoothClass bc = device.getBluetoothClass();
					// Any other class, or a device that reports no class, is ignored without a
					// broadcast.
					if (bc == null || bc.getDeviceClass() != BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) return;

					connectedDevice = device;
					send("AIRBUDS_CONNECTED");
					// The notification widget needs the paid build and its setting; the popup is
					// tried for every build.
					if (!ApplicationClass.isFreeVersion && Settings.isNotificationWidgetEnabled()) showNotificationWidget();
					showPopup();
					break;
				case BluetoothDevice.ACTION_ACL_DISCONNECTED:
					// Disconnects of other devices are ignored, and equals is false while no
					// device is remembered.
					if (device.equals(connectedDevice)) disconnect("AIRBUDS_DISCONNECTED");
					break;
				case BluetoothDevice.ACTION_NAME_CHANGED:
					if (device.equals(connectedDevice)) send("AIRBUDS_NAME_UPDATE");
					break;
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					// Only a switch to STATE_OFF while a device is remembered counts; it ends the
					// session under its own action, so listeners can tell it from a normal
					// disconnect.
					if (connectedDevice != null && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) disconnect("AIRBUDS_FORCE_DISCONNECTED");
					break;
			}
		}
	};

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// getManufacturerSpecificData returns the bytes after the 0x004C company id, or null,
			// which parse rejects.
			if (result.getScanRecord() == null) return;

			DeviceInfo di = DeviceInfo.parse(result.getScanRecord().getManufacturerSpecificData(0x004C));
			if (di != null) onReading(di);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Published before the receivers are registered, so the screen can reach the service as
		// soon as it exists.
		ApplicationClass.setMainService(this);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothReceiver, filter);
		// Restores the caller-reading receiver from the saved setting.
		setReadCaller(Settings.isReadCallerEnabled());
	}

	@Override
	public void onDestroy() {
		// Undoes onCreate and every feature. The flags are cleared and the popup removed before
		// updateScan, so the scan stops; the static handle is cleared last.
		unregisterReceiver(bluetoothReceiver);
		setReadCaller(false);
		stopMicListen();
		hidePopup();
		monitoring = wearingDetection = false;
		updateScan();
		ApplicationClass.setMainService(null);
		super.onDestroy();
	}

	public BluetoothDevice getConnectedDevice() {
		return connectedDevice;
	}

	/**
	 * Shared by normal and forced disconnects: it clears the device, tears down the popup, the
	 * widget and the mic relay, and only then tells listeners.
	 */
	private void disconnect(String action) {
		connectedDevice = null;
		hidePopup();
		hideNotificationWidget();
		stopMicListen();
		send(action);
	}

	private void send(String action) {
		sendBroadcast(new Intent(ACTION_PREFIX + action).setPackage(getPackageName()));
	}

	// One scan serves monitoring, the popup and wearing detection
	private void updateScan() {
		// Any one user keeps the scan alive; for example, monitoring off with the popup still
		// shown leaves it running.
		boolean needed = monitoring || popupView != null || wearingDetection;
		if (needed == scanning) return;

		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		// Without an adapter or LE scanner nothing changes and scanning keeps its old value, so
		// the next call tries again.
		if (scanner == null) return;

		if (needed) {
			scanner.startScan(scanCallback);
		} else {
			scanner.stopScan(scanCallback);
		}
		scanning = needed;
	}

	private void onReading(DeviceInfo di) {
		// Every reading refreshes all consumers, whether or not wearing detection is on.
		ScanLog.add(di);
		ScanHistory.add(di);
		updatePopup(di);
		WidgetUpdater.update(di);
		if (!wearingDetection) return;

		// Only a change pauses or plays, so the repeated adverts of one state send one key
		boolean wearing = di.leftInEar && di.rightInEar;
		if (wasWearing != null && wasWearing != wearing) sendMediaKey(wearing ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE);
		// Set even when no key is sent, so the first reading after a start only records the state.
		// For example, in, out, out, in sends PAUSE and then PLAY.
		wasWearing = wearing;
	}

	private void sendMediaKey(int keyCode) {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// A full press is a down event followed by an up event.
		am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	public boolean isMonitoring() {
		return monitoring;
	}

	public void startMonitoring() {
		monitoring = true;
		updateScan();
	}

	public void stopMonitoring() {
		monitoring = false;
		updateScan();
	}

	public boolean isWearingDetectionRunning() {
		return wearingDetection;
	}

	public void startWearingDetection() {
		wearingDetection = true;
		// Cleared so that a state seen before this run cannot send a key on the first reading.
		wasWearing = null;
		updateScan();
	}

	public void stopWearingDetection() {
		wearingDetection = false;
		updateScan();
	}

	// Without the overlay permission the window could not be added
	public void showPopup() {
		// Returns early when a popup is already shown, so repeated calls add a single window.
		if (popupView != null || !Settings.canDrawOverlays()) return;

		popupView = LayoutInflater.from(this).inflate(R.layout.layout_popup, null);
		((ImageView) popupView.findViewById(R.id.image_earbuds)).setImageResource(Settings.isThirdGenImageEnabled() ? R.drawable.img_earbuds_3gen
				: Settings.isProImageEnabled() ? R.drawable.img_earbuds_pro : R.drawable.img_earbuds);
		ThemeHelper.apply(popupView);
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap anywhere on the popup closes it, and the scan can then stop if nothing
				// else needs it.
				hidePopup();
			}
		});

		// Uses the overlay type from API 26 and the phone window type before it. The window spans
		// the full width, sits at the bottom and does not take focus.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.BOTTOM;
		((WindowManager) getSystemService(WINDOW_SERVICE)).addView(popupView, lp);
		// Filled at once from the latest or stored reading, before any advert arrives; updateScan
		// follows because popupView is now set.
		updatePopup(ScanLog.getLatest());
		updateScan();
	}

	private void hidePopup() {
		if (popupView == null) return;

		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(popupView);
		// Cleared before updateScan, which reads it.
		popupView = null;
		updateScan();
	}

	private void updatePopup(DeviceInfo di) {
		// Called on every reading, and does nothing while no popup is shown.
		if (popupView == null) return;

		((TextView) popupView.findViewById(R.id.text_model)).setText(DeviceFormatter.getModelName(di, true));
		((TextView) popupView.findViewById(R.id.text_battery)).setText(DeviceFormatter.getBatteryText(di));
	}

	// The channel once per showing, not on each of the screen's 100 ms updates
	public void showNotificationWidget() {
		// Channels exist only from API 26, and creating an existing channel again updates it
		// rather than adding a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(WidgetUpdater.CHANNEL_ID, getString(R.string.notification_widget), NotificationManager.IMPORTANCE_LOW));
		}
		WidgetUpdater.isShown = true;
		// Passing null makes WidgetUpdater fall back on the latest or stored reading.
		WidgetUpdater.update(null);
	}

	public void hideNotificationWidget() {
		// Cleared first, so later readings stop posting the notification that cancel removes.
		WidgetUpdater.isShown = false;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(WidgetUpdater.NOTIFICATION_ID);
	}

	public static boolean isMicListening() {
		// The static thread handle itself tells whether the relay runs.
		return micThread != null;
	}

	public static void setMicGain(int gain) {
		// The running loop picks up a new gain on its next buffer, because the field is volatile.
		micGain = gain;
	}

	// Relays the microphone to the audio output until stopMicListen
	public void startMicListen() {
		// Only one relay runs at a time.
		if (micThread != null) return;

		// Starts from the saved gain; setMicGain may change it while the relay runs.
		micGain = Settings.getMicGain();
		// The minimum buffer size for 44.1 kHz mono 16-bit audio, used for the recorder, the track
		// and the copy buffer alike.
		final int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		// The suppressor is tied to the recorder's audio session; it is null where the device has
		// none, and updateVoiceFocus then skips it.
		noiseSuppressor = NoiseSuppressor.isAvailable() ? NoiseSuppressor.create(record.getAudioSessionId()) : null;
		updateVoiceFocus();

		micThread = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[size];
				record.startRecording();
				track.play();
				// Runs until stopMicListen, or a newer start, replaces micThread. The thread then
				// releases both audio objects itself, so stop never touches them.
				while (micThread == this) {
					int n = record.read(buffer, 0, buffer.length);
					// 16-bit little-endian samples; gain 20 passes them as they are, louder ones are clipped
					for (int i = 0; i + 1 < n; i += 2) {
						// For example, bytes 0x04 0x04 at gain 40 give 1028 * 40 / 20 = 2056,
						// which is written back as 0x08 0x08. An odd trailing byte is left as it
						// was read.
						int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (short) (buffer[i] & 0xFF | buffer[i + 1] << 8) * micGain / 20));
						buffer[i] = (byte) sample;
						buffer[i + 1] = (byte) (sample >> 8);
					}
					// A failed read returns a negative count, which skips both the scaling and the
					// write.
					if (n > 0) track.write(buffer, 0, n);
				}
				record.release();
				track.release();
			}
		};
		micThread.start();
	}

	public void stopMicListen() {
		if (micThread == null) return;

		// Clearing the handle is the stop signal; the loop exits after its current read.
		micThread = null;
		if (noiseSuppressor != null) noiseSuppressor.release();
		noiseSuppressor = null;
		// Listeners learn that the relay ended whoever stopped it, including disconnect.
		send("MIC_LISTEN_FINISHED");
	}

	public void updateVoiceFocus() {
		// Applies the saved setting to the current suppressor, and does nothing while no relay or
		// no suppressor exists.
		if (noiseSuppressor != null) noiseSuppressor.setEnabled(Settings.isVoiceFocusEnabled());
	}

	public void setReadCaller(boolean enabled) {
		// Returns early when the receiver's presence already matches, so repeated calls and the
		// call in onDestroy change nothing.
		if (enabled == (callReceiver != null)) return;

		if (!enabled) {
			unregisterReceiver(callReceiver);
			callReceiver = null;
			// The speech engine is shut down together with the receiver; a later enable creates a
			// new one.
			tts.shutdown();
			return;
		}

		tts = new TextToSpeech(this, null);
		callReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				// Only a ringing state that carries a number is spoken; other phone-state changes
				// are ignored.
				if (number == null || !TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) return;

				// QUEUE_FLUSH drops anything still being spoken, so a new ring is read at once.
				tts.speak(getCallerName(number), TextToSpeech.QUEUE_FLUSH, null, "caller");
			}
		};
		registerReceiver(callReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	// The contact's name, or the number when no contact has it
	private String getCallerName(String number) {
		// PhoneLookup matches the URI-encoded number against the contacts; a null cursor or an
		// empty result falls back on the number.
		Cursor c = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		if (c == null) return number;

		try {
			return c.moveToFirst() ? c.getString(0) : number;
		} finally {
			// Closed on every path, including an exception from getString.
			c.close();
		}
	}
}
