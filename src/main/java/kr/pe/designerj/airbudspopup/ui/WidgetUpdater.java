/*
 * Posts the ongoing notification that shows the model and the battery line through a custom
 * RemoteViews, rebuilt in full on each update. MainService switches it on and off with isShown and
 * calls update on each reading. A null reading falls back on ScanLog.getLatest, and a null result
 * from that still yields the generic name and dashes.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import kr.pe.designerj.airbudspopup.ApplicationClass;
import kr.pe.designerj.airbudspopup.data.DeviceInfo;
import kr.pe.designerj.airbudspopup.data.ScanLog;
import kr.pe.designerj.airbudspopup.free.R;
import kr.pe.designerj.airbudspopup.util.Settings;
import kr.pe.designerj.airbudspopup.util.ThemeHelper;

public class WidgetUpdater {
	public static final int NOTIFICATION_ID = 1;
	public static final String CHANNEL_ID = "widget";
	// Set by MainService's show/hideNotificationWidget; updates reach only a shown widget
	public static boolean isShown;

	public static void update(DeviceInfo di) {
		if (!isShown) return;
		if (di == null) di = ScanLog.getLatest();

		Context c = ApplicationClass.getContext();
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

		// A new RemoteViews each time, so the dark colours appear only when the mode asks for them
		// and the light layout returns otherwise.
		RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.layout_widget);
		views.setTextViewText(R.id.text_model, DeviceFormatter.getModelName(di, true));
		views.setTextViewText(R.id.text_battery, DeviceFormatter.getBatteryText(di));
		// Modes 2 and 3 include the widget
		if (Settings.getDarkThemeMode() >= 2) {
			views.setInt(R.id.layout_widget, "setBackgroundColor", ThemeHelper.DARK_BACKGROUND);
			views.setTextColor(R.id.text_model, Color.WHITE);
			views.setTextColor(R.id.text_battery, Color.WHITE);
		}

		// The fixed id replaces the previous notification rather than adding another, and ongoing
		// keeps it from being swiped away.
		nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(c, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_logo)
				.setCustomContentView(views)
				.setOngoing(true)
				.build());
	}
}
