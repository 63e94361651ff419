/*
 * Drives MainActivity and MainService end to end under Robolectric. grantAndBind does what the
 * system would do for permissions and binding, broadcast and deliver inject Bluetooth events and
 * LE adverts, and idle advances the main looper so the screen's timed refreshes run. setUp resets
 * the statics that outlive a test; the paid-build tests clear ApplicationClass.isFreeVersion
 * themselves.
 */
package kr.pe.designerj.airbudspopup;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import kr.pe.designerj.airbudspopup.data.*;
import kr.pe.designerj.airbudspopup.free.R;
import kr.pe.designerj.airbudspopup.ui.*;
import kr.pe.designerj.airbudspopup.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

// Each job as a user runs it, with Robolectric as the phone
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	MainActivity a;
	MainService service;
	/**
	 * One fixed address, attached to every broadcast as EXTRA_DEVICE.
	 */
	BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

	@Before
	public void setUp() {
		// Static state outlives each test's application
		ScanLog.clear();
		WidgetUpdater.isShown = false;
		ApplicationClass.freeVersionDialogShown = false;
		// Otherwise a service left from an earlier test would look bound.
		ApplicationClass.setMainService(null);
	}

	// The three permissions, then the service bound as the system does once notification access is granted
	static MainService grantAndBind(Application app) {
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
		ShadowSettings.setCanDrawOverlays(true);
		// This listener entry makes Settings.hasNotificationAccess true, and
		// buildService(...).create() runs onCreate, which registers the service.
		android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", new ComponentName(app, MainService.class).flattenToString());
		return Robolectric.buildService(MainService.class).create().get();
	}

	void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
		idle();
	}

	void openConnected() {
		service = grantAndBind(app);
		open();
		connect();
	}

	void connect() {
		// The headphones class lets MainService's ACL filter accept the device.
		shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	// Long enough for one refresh of the status card
	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	void click(int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Presses the positive button of the newest dialog, which must be an AlertDialog.
	 */
	void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	boolean checked(int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	String status() {
		// The status line is a TextSwitcher, and only its displayed child counts.
		return ((TextView) ((TextSwitcher) a.findViewById(R.id.text_expl)).getCurrentView()).getText().toString();
	}

	List<View> windows() {
		// Every view added through the window manager, the popup included.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	Intent started() {
		return shadowOf(a).getNextStartedActivity();
	}

	void install(String packageName) {
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers a launcher activity for the package, so getLaunchIntentForPackage finds it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	// Model, status, the pods' battery nibbles, then charging flags and the case's battery
	static byte[] advert(int model, int status, int pods, int chargeAndCase) {
		// Bytes 0 to 2 pass parse's header check, and the model is split big-endian into bytes 3
		// and 4.
		return new byte[] {7, 0x19, 1, (byte) (model >> 8), (byte) model, (byte) status, (byte) pods, (byte) chargeAndCase};
	}

	// Hands an advert of company 0x004C to the LE scan
	void deliver(byte[] data) {
		// The length byte counts the type byte, the two id bytes and the data. putShort writes
		// 0x4C00 big-endian as 0x4C then 0x00, which is company 0x004C in little-endian order.
		byte[] record = ByteBuffer.allocate(data.length + 4).put((byte) (data.length + 3)).put((byte) 0xFF).putShort((short) 0x4C00).put(data).array();
		// Feeds every callback registered through startScan; with none registered, the advert goes
		// nowhere.
		for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
			cb.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
		}
		idle();
	}

	@Test
	public void parsesStatusAdverts() {
		// Status 0x2B has bit 0x20 set, so low nibble 8 is the left pod (80%) and 15 the right
		// (unknown). 0x5A gives case 100%, and flags 0x4 and 0x1 mark the case and the left pod
		// charging.
		DeviceInfo di = DeviceInfo.parse(advert(0x1420, 0x2B, 0xF8, 0x5A));
		assertEquals("L 80% +   R -   Case 100% +", DeviceFormatter.getBatteryText(di));
		assertTrue(di.leftInEar && di.rightInEar);
		assertEquals("AirPods Pro (2nd gen)", DeviceFormatter.getModelName(di, false));
		// Flipped: the high nibble is the left pod's
		di = DeviceInfo.parse(advert(0x9999, 0x02, 0x98, 0x10));
		// In pods 0x98 the left pod takes high nibble 9 and the right takes low 8; flag 0x1 now
		// marks the right pod, and case nibble 0 gives 0%.
		assertEquals("L 90%   R 80% +   Case 0%", DeviceFormatter.getBatteryText(di));
		// In flipped order, status bit 0x02 is the right pod's in-ear bit.
		assertTrue(!di.leftInEar && di.rightInEar);
		assertNull(DeviceFormatter.getModelName(di, false));

		// Both seven bytes and a wrong first byte fail parse.
		assertNull(DeviceInfo.parse(Arrays.copyOf(di.data, 7)));
		di.data[0] = 0x10;
		assertNull(DeviceInfo.parse(di.data));
	}

	@Test
	public void startShowsTheStatusThatFollowsThePermissions() {
		open();
		assertEquals(a.getString(R.string.to_use_this_app), status());

		service = grantAndBind(app);
		// The pending service check must not start monitoring behind a paused screen
		controller.pause();
		connect();
		assertFalse(service.isMonitoring());
		controller.resume();
		idle();
		assertTrue(service.isMonitoring());
		assertEquals(a.getString(R.string.activated), text(a.findViewById(R.id.card_main), R.id.text_title));
		assertEquals("(AirPods)", status());
		assertEquals(View.VISIBLE, a.findViewById(R.id.card_notification).findViewById(R.id.image_check).getVisibility());
		// Refreshed twice, it faded once: the hidden child keeps the old text
		TextSwitcher expl = a.findViewById(R.id.text_expl);
		assertEquals(a.getString(R.string.to_use_this_app), ((TextView) expl.getChildAt(1 - expl.getDisplayedChild())).getText().toString());
	}

	@Test
	public void permissionCardsAskForTheirPermissions() {
		open();
		click(R.id.card_location);
		// Code 0: fine location is asked for first.
		assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);
		// A dismissed request has no grants: the denial dialog
		a.onRequestPermissionsResult(0, new String[] {ACCESS_FINE_LOCATION}, new int[0]);
		ok();
		// A grant chains into the background request, whose denial shows the dialog again
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		a.onRequestPermissionsResult(0, new String[] {ACCESS_FINE_LOCATION}, new int[] {PERMISSION_GRANTED});
		assertEquals(ACCESS_BACKGROUND_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		a.onRequestPermissionsResult(3, new String[] {ACCESS_BACKGROUND_LOCATION}, new int[] {PERMISSION_DENIED});
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		click(R.id.card_draw_over);
		// Both cards open system screens rather than asking in place.
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().getAction());
		click(R.id.card_notification);
		assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().getAction());
	}

	@Test
	public void statusFollowsTheConnectedDevice() {
		openConnected();
		assertEquals("(AirPods)", status());
		// The status follows the model in the advert, 0x0E20 here.
		deliver(advert(0x0E20, 0x2B, 0x98, 0x4A));
		assertEquals("(AirPods Pro)", status());
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		assertEquals(a.getString(R.string.check_availability), status());
		// No scan callback remains registered once the device disconnects.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void activatedCardShowsOnePopup() {
		service = grantAndBind(app);
		open();
		int before = windows().size();
		// Clicked twice, yet showPopup's guard keeps a single window.
		click(R.id.card_main);
		click(R.id.card_main);
		assertEquals(before + 1, windows().size());
		View popup = windows().get(before);
		deliver(advert(0x0220, 0x2B, 0x98, 0x4A));
		// Pods 0x98 under status 0x2B give left 80 and right 90, and 0x4A marks only the case
		// charging at 100%.
		assertEquals("L 80%   R 90%   Case 100% +", text(popup, R.id.text_battery));
		// A tap on the popup removes its window.
		popup.performClick();
		assertEquals(before, windows().size());
	}

	@Test
	public void freeBuildYieldsToTheOfficialBuild() {
		install("com.example.airbudspopup");
		grantAndBind(app);
		open();
		assertEquals(a.getString(R.string.official_version_exist), status());
		click(R.id.card_main);
		// With the official package installed, the main card launches it.
		assertEquals("com.example.airbudspopup", started().getComponent().getPackageName());
	}

	@Test
	public void officialOnlyOptionsAreLockedAndPointToTheStore() {
		open();
		assertFalse(a.findViewById(R.id.checkbox_notification_widget).isEnabled());
		assertFalse(a.findViewById(R.id.layout_mic_listen_option).isEnabled());
		// Locked options are disabled and labelled for the official build.
		assertEquals("Mic listen (official version)", text(a.findViewById(R.id.layout_mic_listen_option), R.id.text_mic_listen));
		click(R.id.layout_official_version_info_mic_listen);
		ok();
		assertEquals("market://details?id=com.example.airbudspopup", started().getDataString());
	}

	@Test
	public void imageOptionsExcludeEachOtherAndPickThePopupPicture() {
		service = grantAndBind(app);
		open();
		click(R.id.layout_3gen_image_option);
		click(R.id.layout_pro_image_option);
		assertFalse(checked(R.id.checkbox_3gen_image));
		assertTrue(Settings.isProImageEnabled() && !Settings.isThirdGenImageEnabled());
		click(R.id.card_main);
		ImageView picture = windows().get(windows().size() - 1).findViewById(R.id.image_earbuds);
		// Pro is set and third gen cleared, so showPopup picks the pro picture.
		assertEquals(R.drawable.img_earbuds_pro, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void freeDarkThemeFlipsWithoutDialogAndDarkensTheScreen() {
		open();
		click(R.id.layout_dark_theme_option);
		assertEquals(1, Settings.getDarkThemeMode());
		// The free build toggles between modes 0 and 1 without a mode dialog.
		assertNull(ShadowDialog.getLatestDialog());
		click(R.id.layout_dark_theme_option);
		assertEquals(0, Settings.getDarkThemeMode());

		Settings.setDarkThemeMode(1);
		open();
		// Reopened in mode 1, the screen has the dark background and white text.
		assertEquals(ThemeHelper.DARK_BACKGROUND, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((TextView) a.findViewById(R.id.text_options)).getCurrentTextColor());
	}

	// Keeps the media keys that the app sends
	@Implements(AudioManager.class)
	public static class MediaKeys extends ShadowAudioManager {
		static List<Integer> sent = new ArrayList<>();

		@Implementation
		protected void dispatchMediaKeyEvent(KeyEvent event) {
			// Only the down half of each press is recorded, so each key appears once.
			if (event.getAction() == KeyEvent.ACTION_DOWN) sent.add(event.getKeyCode());
		}
	}

	@Test
	@Config(shadows = MediaKeys.class)
	public void wearingDetectionPausesAndPlays() {
		MediaKeys.sent.clear();
		openConnected();
		click(R.id.layout_wearing_detection_option);
		ok();
		assertTrue(Settings.isWearingDetectionEnabled() && service.isWearingDetectionRunning());
		assertEquals(true, a.findViewById(R.id.image_gear).getTag());
		// In, right out, right out, in: status 0x23 clears bit 0x08, so only the two changes send
		// keys.
		deliver(advert(0x0220, 0x2B, 0x88, 0));
		deliver(advert(0x0220, 0x23, 0x88, 0));
		deliver(advert(0x0220, 0x23, 0x88, 0));
		deliver(advert(0x0220, 0x2B, 0x88, 0));
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY), MediaKeys.sent);
	}

	@Test
	public void clearScanLogFromTheMenu() {
		openConnected();
		deliver(advert(0x0E20, 0x2B, 0x98, 0x4A));
		Menu menu = new PopupMenu(a, null).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.menu_clear_scan_log));
		// getLatest falls back on ScanHistory, so null here shows the menu cleared both stores.
		assertNull(ScanLog.getLatest());
		idle();
		// With no reading left, the generic name is shown.
		assertEquals("(AirPods)", status());
	}

	// The paid build's jobs: each test unlocks them itself
	@Test
	public void paidWidgetShowsTheBatteryAndFollowsTheDarkThemeMode() {
		// The paid features check this flag.
		ApplicationClass.isFreeVersion = false;
		openConnected();
		click(R.id.layout_notification_widget_option);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// No advert has arrived yet, so the widget shows the generic name.
		assertEquals("AirPods", text(notifications.getNotification(WidgetUpdater.NOTIFICATION_ID).contentView.apply(app, null), R.id.text_model));

		click(R.id.layout_dark_theme_option);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		ok();
		// Mode 2 darkens only the widget.
		assertEquals(2, Settings.getDarkThemeMode());
		View widget = notifications.getNotification(WidgetUpdater.NOTIFICATION_ID).contentView.apply(app, null);
		assertEquals(ThemeHelper.DARK_BACKGROUND, ((ColorDrawable) widget.getBackground()).getColor());

		click(R.id.layout_notification_widget_option);
		// Unticking the option cancels the notification.
		assertEquals(0, notifications.size());
	}

	@Test
	public void paidMicListenRelaysTheMicScaledByTheGain() throws Exception {
		ApplicationClass.isFreeVersion = false;
		shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_MICROPHONE, true);
		shadowOf(app).grantPermissions(RECORD_AUDIO);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// Every byte is 4, so each 16-bit sample reads 0x0404.
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 4);
				return sizeInBytes;
			}
		});
		// Synchronized, because the relay thread adds while the test thread polls.
		List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
		ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.add(audioData));
		openConnected();
		((SeekBar) a.findViewById(R.id.seek_bar_mic_gain)).setProgress(20);
		click(R.id.layout_mic_listen_option);
		assertTrue(MainService.isMicListening() && checked(R.id.checkbox_mic_listen));
		assertTrue(a.findViewById(R.id.seek_bar_mic_gain).isEnabled());
		click(R.id.image_voice_focus);
		assertTrue(Settings.isVoiceFocusEnabled());
		// Waits up to about five seconds for the relay thread's first write.
		for (int i = 0; i < 500 && played.isEmpty(); i++) Thread.sleep(10);
		// Gain 40 doubles each sample: 0x0404 becomes 0x0808
		assertEquals(8, played.get(0)[1]);

		click(R.id.layout_mic_listen_option);
		// A second click stops the relay and unticks the box.
		assertFalse(MainService.isMicListening() || checked(R.id.checkbox_mic_listen));
	}

	@Test
	public void paidReadCallerSpeaksTheRingingCaller() {
		ApplicationClass.isFreeVersion = false;
		service = grantAndBind(app);
		open();
		// A result under code 2 with both grants turns caller reading on.
		a.onRequestPermissionsResult(2, new String[] {READ_PHONE_STATE, READ_CONTACTS}, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
		assertTrue(Settings.isReadCallerEnabled());
		// A ringing state that carries a number, which the receiver speaks.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "01012345678"));
		// No contact has the number
		assertEquals("01012345678", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void paidBuildOffersTheFreeBuildsDetailsOnce() {
		ApplicationClass.isFreeVersion = false;
		install("com.example.airbudspopup.free");
		open();
		// The paid build shows a dialog, and OK opens an intent with the free package's package:
		// URI.
		ok();
		assertEquals("package:com.example.airbudspopup.free", started().getDataString());
		Dialog first = ShadowDialog.getLatestDialog();
		open();
		// Opening again shows no new dialog; the latest one is still the first.
		assertSame(first, ShadowDialog.getLatestDialog());
	}
}
