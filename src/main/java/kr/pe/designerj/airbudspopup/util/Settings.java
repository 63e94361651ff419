/*
 * Static front for permissions, system settings screens, package checks and the saved options.
 * Permission checks go through the application context, while requests go through the given
 * activity with fixed request codes. Every option is a key in the private "settings" preferences
 * and is read on each call, not cached. Boolean options default to false, the dark theme mode to 0
 * and the mic gain to 20.
 */
package kr.pe.designerj.airbudspopup.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import kr.pe.designerj.airbudspopup.ApplicationClass;
import kr.pe.designerj.airbudspopup.free.R;

public class Settings {
	private static final String OFFICIAL_PACKAGE = "com.example.airbudspopup";

	public static void log(String msg) {
		// Named after the caller, so a bare log("") marks the call
		Log.d("AirBudsPopup", new Throwable().getStackTrace()[1].getMethodName() + " " + msg);
	}

	private static Context context() {
		return ApplicationClass.getContext();
	}

	private static boolean isGranted(String permission) {
		return context().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasLocationPermission() {
		// Below API 29 background location needs no separate grant, so fine location alone is
		// enough there.
		return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
	}

	// Background location can only be asked for once fine location is held
	public static void requestLocationPermission(Activity a) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
			// Code 3 asks for background location and code 0 for fine location; the tests show a
			// granted result under 0 leading to the second step.
			a.requestPermissions(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 3);
		} else {
			a.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
		}
	}

	public static void showPermissionDeniedDialog(Activity a, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(a).setMessage(R.string.permission_denied).setPositiveButton(android.R.string.ok, listener).show();
	}

	public static boolean canDrawOverlays() {
		// showPopup returns early while this is false, because the overlay window needs it.
		return android.provider.Settings.canDrawOverlays(context());
	}

	public static void requestDrawOverlayPermission(Activity a) {
		// Opens the system screen for this package's overlay permission; the grant is read again
		// later through canDrawOverlays.
		a.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + a.getPackageName())));
	}

	public static boolean hasNotificationAccess() {
		// True when this package is among the enabled notification listeners, which is when the
		// system binds MainService.
		return NotificationManagerCompat.getEnabledListenerPackages(context()).contains(context().getPackageName());
	}

	public static void requestNotificationAccess(Activity a) {
		a.startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
	}

	public static boolean hasMicPermission() {
		return isGranted(Manifest.permission.RECORD_AUDIO);
	}

	public static void requestMicPermission(Activity a) {
		// Code 1 is used for the microphone.
		a.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
	}

	public static boolean hasReadCallerPermission() {
		// Reading the caller needs both the phone state and the contacts lookup.
		return isGranted(Manifest.permission.READ_PHONE_STATE) && isGranted(Manifest.permission.READ_CONTACTS);
	}

	public static void requestReadCallerPermission(Activity a) {
		// Code 2 asks for both at once; in the tests, a result under 2 with both granted turns the
		// option on.
		a.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS}, 2);
	}

	private static boolean isInstalled(String packageName) {
		// getPackageInfo throws for an absent package, which is the only path that returns false.
		try {
			context().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isOfficialVersionInstalled() {
		return isInstalled(OFFICIAL_PACKAGE);
	}

	public static boolean isFreeVersionInstalled() {
		// The free build's package is the official one plus ".free", the same suffix
		// ApplicationClass.isFreeVersion tests.
		return isInstalled(OFFICIAL_PACKAGE + ".free");
	}

	public static void openOfficialVersion(Activity a) {
		Intent intent = a.getPackageManager().getLaunchIntentForPackage(OFFICIAL_PACKAGE);
		// Nothing opens when the package has no launch intent.
		if (intent != null) a.startActivity(intent);
	}

	public static void openOfficialVersionInfo(Activity a) {
		// Opens the store listing of the official package through the market: scheme.
		a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + OFFICIAL_PACKAGE)));
	}

	// Disabled views draw their texts and check boxes in the theme's dimmed colours
	public static void setViewEnabled(View v, boolean enabled) {
		v.setEnabled(enabled);
		if (!(v instanceof ViewGroup)) return;
		// Recurses through the whole subtree, so a row's label and checkbox follow their
		// container.
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) setViewEnabled(((ViewGroup) v).getChildAt(i), enabled);
	}

	public static boolean isWidgetAvailable() {
		return isNotificationWidgetEnabled();
	}

	public static boolean isReadCallerAvailable() {
		return context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean isMicListenAvailable() {
		return context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	private static SharedPreferences prefs() {
		return context().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private static boolean get(String key) {
		// Every boolean option is off until it is first set.
		return prefs().getBoolean(key, false);
	}

	private static void put(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public static boolean isNotificationWidgetEnabled() {
		return get("notification_widget");
	}

	public static void setNotificationWidgetEnabled(boolean enabled) {
		put("notification_widget", enabled);
	}

	public static boolean isThirdGenImageEnabled() {
		return get("third_gen_image");
	}

	public static void setThirdGenImageEnabled(boolean enabled) {
		put("third_gen_image", enabled);
	}

	public static boolean isProImageEnabled() {
		return get("pro_image");
	}

	public static void setProImageEnabled(boolean enabled) {
		put("pro_image", enabled);
	}

	public static boolean isWearingDetectionEnabled() {
		return get("wearing_detection");
	}

	public static void setWearingDetectionEnabled(boolean enabled) {
		put("wearing_detection", enabled);
	}

	public static boolean isReadCallerEnabled() {
		return get("read_caller");
	}

	public static void setReadCallerEnabled(boolean enabled) {
		put("read_caller", enabled);
	}

	public static boolean isVoiceFocusEnabled() {
		return get("voice_focus");
	}

	public static void setVoiceFocusEnabled(boolean enabled) {
		put("voice_focus", enabled);
	}

	// 0 off, 1 popup only, 2 widget only, 3 both
	public static int getDarkThemeMode() {
		// Mode 0, meaning no dark theme, until it is first set.
		return prefs().getInt("dark_theme_mode", 0);
	}

	public static void setDarkThemeMode(int mode) {
		prefs().edit().putInt("dark_theme_mode", mode).apply();
	}

	public static boolean isDarkThemeEnabled() {
		// True for any of modes 1 to 3, whichever of the popup and the widget they cover.
		return getDarkThemeMode() != 0;
	}

	public static int getMicGain() {
		// 20 is the unity gain that MainService's relay scales by.
		return prefs().getInt("mic_gain", 20);
	}

	public static void setMicGain(int gain) {
		prefs().edit().putInt("mic_gain", gain).apply();
	}
}
