/*
 * Holds the process-wide statics: the application context captured in onCreate, the free-build
 * flag worked out from the package name, and the running MainService, which that service sets on
 * create and clears on destroy.
 */
package kr.pe.designerj.airbudspopup;

import android.app.Application;
import android.content.Context;

// Process-wide state; its context serves Settings and the other static helpers
public class ApplicationClass extends Application {
	// Follows the package name: the free build's ends in ".free"
	public static boolean isFreeVersion;
	public static boolean freeVersionDialogShown;
	private static Context context;
	private static MainService mainService;

	@Override
	public void onCreate() {
		super.onCreate();
		// Settings, ScanHistory and WidgetUpdater reach preferences and services through this, so
		// they only work once onCreate has run.
		context = getApplicationContext();
		isFreeVersion = getPackageName().endsWith(".free");
	}

	public static Context getContext() {
		return context;
	}

	// Null until the system binds MainService
	public static MainService getMainService() {
		return mainService;
	}

	static void setMainService(MainService ms) {
		mainService = ms;
	}
}
