/*
 * Runs the app's main screen. It shows whether three permissions are granted (location, drawing
 * over other apps, notification access) and whether earbuds are connected through MainService, and
 * it maps option controls to values stored in Settings and to calls on the service. onResume
 * registers the status receiver, resumes the gear animations, loads the controls from Settings,
 * refreshes the status, and polls until the service exists so it can run refreshAll. onPause
 * undoes each of these steps. refreshStatus is the central update: the receiver, the listeners and
 * the permission results all call it, and it re-posts itself every 100 ms while a device is
 * connected. The static resumed flag, the handler and retryDelay are the state these paths share.
 */
package kr.pe.designerj.airbudspopup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import kr.pe.designerj.airbudspopup.data.DeviceInfo;
import kr.pe.designerj.airbudspopup.data.ScanHistory;
import kr.pe.designerj.airbudspopup.data.ScanLog;
import kr.pe.designerj.airbudspopup.free.R;
import kr.pe.designerj.airbudspopup.util.Settings;
import kr.pe.designerj.airbudspopup.util.ThemeHelper;
import kr.pe.designerj.airbudspopup.ui.CheckImageView;
import kr.pe.designerj.airbudspopup.ui.DeviceFormatter;
import kr.pe.designerj.airbudspopup.ui.TextFadeSwitcher;
import kr.pe.designerj.airbudspopup.ui.WidgetUpdater;

/**
 * Expects ApplicationClass.getMainService() to return null at any time, so each call on the
 * service is preceded by a null check or is skipped.
 */
public class MainActivity extends AppCompatActivity {
	private CardView mainCard;
	private TextView titleText;
	private TextFadeSwitcher explSwitcher;
	private CardView locationCard;
	private View locationCheckImage;
	private View textExpl2;
	private CardView drawOverCard;
	private View drawOverCheckImage;
	private CardView notificationCard;
	private View notificationCheckImage;
	private TextView optionsLabel;
	private View notificationWidgetOption;
	private CheckBox notificationWidgetCheck;
	private TextView notificationWidgetText;
	private View officialVersionInfo;
	private CheckBox gen3ImageCheck;
	private CheckBox proImageCheck;
	private CheckBox darkThemeCheck;
	private CheckBox wearingDetectionCheck;
	private TextView wearingDetectionText;
	private View visibleReadCallerOption;
	private View readCallerOption;
	private CheckBox readCallerCheck;
	private TextView readCallerText;
	private View officialVersionInfoReadCaller;
	private View micListenOption;
	private CheckBox micListenCheck;
	private TextView micListenText;
	private View officialVersionInfoMicListen;
	private View micListenDetail;
	private SeekBar micGainSeekBar;
	private CheckImageView voiceFocusImage;
	/**
	 * The tag holds a Boolean: the alpha direction fadeImage last started (true means fading in).
	 * It must be set before the first fadeImage call.
	 */
	private ImageView gearImage;
	private ImageView gearMicListenImage;
	/**
	 * Rotates gearImage with no end; onPause pauses it and onResume resumes it, so it runs only
	 * while the screen is in the foreground.
	 */
	private ObjectAnimator gearAnimator;
	private ObjectAnimator gearMicListenAnimator;
	/**
	 * Used only for the 100 ms refreshStatus loop. onPause and each re-post clear it with
	 * removeCallbacksAndMessages(null), which is safe only because nothing else posts to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * One listener shared by the three official-version info views, each of which opens the same
	 * dialog.
	 */
	private final View.OnClickListener officialInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showOfficialInfoDialog();
		}
	};

	/**
	 * Static, so it reflects the last onResume/onPause of any instance; read through
	 * isScreenResumed(), as Activity has a hidden isResumed() of its own.
	 */
	private static boolean resumed;
	/**
	 * The first poll in waitForServiceAndRefresh runs at once (0 ms). After it the delay is set to
	 * 50 ms and stays at 50 for the life of this instance.
	 */
	private long retryDelay = 0;

	public static boolean isScreenResumed() {
		return resumed;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// bindViews must run before setListeners, because the listeners read the bound fields.
		// ThemeHelper runs last so it finds the inflated views under the decor view.
		super.onCreate(savedInstanceState);
		Settings.log("");

		setupActionBar();
		setContentView(R.layout.activity_main);
		bindViews();
		setListeners();
		showFreeVersionDialog();
        ThemeHelper.apply(getWindow().getDecorView());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Only the clear-log item does anything, wiping both ScanLog and ScanHistory. Returning true
	 * marks every item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_clear_scan_log) {
			ScanLog.clear();
			ScanHistory.clear();
		}

		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag ends any pending waitForServiceAndRefresh chain at its next run.
		resumed = false;
		gearAnimator.pause();
		gearMicListenAnimator.pause();
		unregisterStatusReceiver();
		// Monitoring is stopped whenever the screen leaves the foreground; refreshStatus starts it
		// again on resume if a device is connected.
		stopMonitoring();
		// Cancels the pending 100 ms refreshStatus re-post, which would otherwise keep running
		// while paused.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		MainService ms;

		// Code 0 is the location flow. On Android Q and later a grant calls
		// requestLocationPermission again so it can continue. A denial is tolerated only if
		// Settings already reports location permission; otherwise the denied dialog appears. Below
		// Q the result is ignored.
		if (requestCode == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Settings.requestLocationPermission(this);
					return;
				}
				if (Settings.hasLocationPermission()) return;
			} else {
				return;
			}

			Settings.showPermissionDeniedDialog(this, null);
		}
		else if (requestCode == 1) {
			// Code 1: when the first permission is granted and the service exists, mic listening
			// starts and the screen refreshes to show it. A denial does nothing.
			ms = ApplicationClass.getMainService();

			if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && ms != null) {
				ms.startMicListen();
				refreshStatus();
			}
		}
		else if (requestCode == 2) {
			ms = ApplicationClass.getMainService();

			// Code 2 needs both results granted. It then does what readCallerOption's click does
			// with permission: toggle the checkbox, store the value and push it to the service.
			if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				readCallerCheck.toggle();
				Settings.setReadCallerEnabled(readCallerCheck.isChecked());
				if (ms != null) ms.setReadCaller(readCallerCheck.isChecked());
			}
		}
		else if (requestCode == 3) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Code 3 acts only on Q and later. An empty result or a grant returns quietly;
				// only a denial shows the dialog.
				if (grantResults.length < 1 || grantResults[0] == PackageManager.PERMISSION_GRANTED) return;

				Settings.showPermissionDeniedDialog(this, null);
			}
		}
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        Settings.log("");

		// Must be set before waitForServiceAndRefresh, whose posted runnable returns at once if
		// resumed is false.
		resumed = true;
        registerStatusReceiver();
        gearAnimator.resume();
        gearMicListenAnimator.resume();
        // updateOptionUi disables the mic-listen rows, and the refreshStatus call after it enables
        // them again when mic listening is available and a device is connected. Reversing the two
        // calls would leave them disabled.
        updateOptionUi();
        refreshStatus();
        waitForServiceAndRefresh();
    }

	/**
	 * Each of the five actions registered in registerStatusReceiver triggers a full refreshStatus.
	 * An intent with a null action is ignored, and so is any action not listed in the switch.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null) return;
			Settings.log("");

			switch (intent.getAction()) {
				case "com.example.airbudspopup.free.AIRBUDS_CONNECTED":
				case "com.example.airbudspopup.free.AIRBUDS_NAME_UPDATE":
				case "com.example.airbudspopup.free.AIRBUDS_DISCONNECTED":
				case "com.example.airbudspopup.free.AIRBUDS_FORCE_DISCONNECTED":
				case "com.example.airbudspopup.free.MIC_LISTEN_FINISHED":
					refreshStatus();
					break;
			}
		}
	};

	private void bindViews() {
		mainCard = findViewById(R.id.card_main);
		// The three permission cards reuse the id image_check, so each check mark is looked up
		// inside its own card rather than from the activity.
		titleText = mainCard.findViewById(R.id.text_title);
		explSwitcher = mainCard.findViewById(R.id.text_expl);
		explSwitcher.setLayout(R.layout.layout_text_fade_switcher);
		locationCard = findViewById(R.id.card_location);
		locationCheckImage = locationCard.findViewById(R.id.image_check);
		textExpl2 = findViewById(R.id.text_expl2);
		drawOverCard = findViewById(R.id.card_draw_over);
		drawOverCheckImage = drawOverCard.findViewById(R.id.image_check);
		notificationCard = findViewById(R.id.card_notification);
		notificationCheckImage = notificationCard.findViewById(R.id.image_check);

		optionsLabel = findViewById(R.id.text_options);
		notificationWidgetOption = findViewById(R.id.layout_notification_widget_option);
		notificationWidgetCheck = findViewById(R.id.checkbox_notification_widget);
		notificationWidgetText = findViewById(R.id.text_notification_widget);
		officialVersionInfo = findViewById(R.id.layout_official_version_info);
		gen3ImageCheck = findViewById(R.id.checkbox_3gen_image);
		proImageCheck = findViewById(R.id.checkbox_pro_image);
		darkThemeCheck = findViewById(R.id.checkbox_dark_theme);
		wearingDetectionCheck = findViewById(R.id.checkbox_wearing_detection);
		wearingDetectionText = findViewById(R.id.text_wearing_detection);
		visibleReadCallerOption = findViewById(R.id.visible_layout_read_caller_option);
		readCallerOption = findViewById(R.id.layout_read_caller_option);
		readCallerCheck = findViewById(R.id.checkbox_read_caller);
		readCallerText = findViewById(R.id.text_read_caller);
		officialVersionInfoReadCaller = findViewById(R.id.layout_official_version_info_read_caller);
		micListenOption = findViewById(R.id.layout_mic_listen_option);
		micListenCheck = findViewById(R.id.checkbox_mic_listen);
		micListenText = findViewById(R.id.text_mic_listen);
		officialVersionInfoMicListen = findViewById(R.id.layout_official_version_info_mic_listen);
		micListenDetail = findViewById(R.id.layout_mic_listen_detail);
		micGainSeekBar = findViewById(R.id.seek_bar_mic_gain);
		voiceFocusImage = findViewById(R.id.image_voice_focus);

		gearImage = findViewById(R.id.image_gear);
		// A tag of false matches the starting alpha of 0, so the first fadeImage(gearImage, true)
		// call really fades in.
		gearImage.setTag(false);
		gearImage.setAlpha(0f);
		// A linear 0 to 360 degree rotation over 6000 ms with infinite repeats gives one full turn
		// every 6 s, or 60 degrees per second.
		gearAnimator = ObjectAnimator.ofFloat(gearImage, "rotation", 0f, 360f);
		gearAnimator.setDuration(6000);
		gearAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		gearAnimator.setInterpolator(new LinearInterpolator());
		gearAnimator.start();

		gearMicListenImage = findViewById(R.id.image_gear_mic_listen);
		gearMicListenImage.setTag(false);
		gearMicListenImage.setAlpha(0f);
		gearMicListenAnimator = ObjectAnimator.ofFloat(gearMicListenImage, "rotation", 0f, 360f);
		gearMicListenAnimator.setDuration(6000);
		gearMicListenAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		gearMicListenAnimator.setInterpolator(new LinearInterpolator());
		gearMicListenAnimator.start();
	}

	private void registerStatusReceiver() {
		IntentFilter filter = new IntentFilter();

		// These actions must match the cases in statusReceiver. An action added here without a
		// case there is received but ignored.
		filter.addAction("com.example.airbudspopup.free.AIRBUDS_CONNECTED");
		filter.addAction("com.example.airbudspopup.free.AIRBUDS_NAME_UPDATE");
		filter.addAction("com.example.airbudspopup.free.AIRBUDS_DISCONNECTED");
		filter.addAction("com.example.airbudspopup.free.AIRBUDS_FORCE_DISCONNECTED");
		filter.addAction("com.example.airbudspopup.free.MIC_LISTEN_FINISHED");
		
		registerReceiver(statusReceiver, filter);
	}

	/**
	 * Runs once after the service is found: the status first, then the notification widget, which
	 * needs the service.
	 */
	private void refreshAll() {
		Settings.log("");
		refreshStatus();
		updateNotificationWidget();
	}

	private void stopMonitoring() {
		MainService ms = ApplicationClass.getMainService();
		if (ms == null) return;
		// The isMonitoring checks keep repeated calls from the 100 ms loop from restarting
		// monitoring that is already running.
		if (ms.isMonitoring()) ms.stopMonitoring();
	}

	private void startMonitoring() {
		MainService ms = ApplicationClass.getMainService();
		if (ms == null) return;
		if (!ms.isMonitoring()) ms.startMonitoring();
	}
	
	private void unregisterStatusReceiver() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is only logged.
			unregisterReceiver(statusReceiver);
		} catch (IllegalArgumentException e) {Settings.log(e.toString());}
	}

	private void refreshStatus() {
		Settings.log("");
		boolean hasLocation = Settings.hasLocationPermission();
		boolean hasDrawOver = Settings.canDrawOverlays();
		boolean hasNotification = Settings.hasNotificationAccess();

		// INVISIBLE rather than GONE keeps each card's layout the same whether or not its check
		// mark shows.
		locationCheckImage.setVisibility(hasLocation ? View.VISIBLE : View.INVISIBLE);
		drawOverCheckImage.setVisibility(hasDrawOver ? View.VISIBLE : View.INVISIBLE);
		notificationCheckImage.setVisibility(hasNotification ? View.VISIBLE : View.INVISIBLE);

		// A free build with the official version installed takes priority over the permission
		// checks. The card turns gray but stays clickable, and a tap opens the official version.
		if (ApplicationClass.isFreeVersion && Settings.isOfficialVersionInstalled()) {
			mainCard.setEnabled(true);
			mainCard.setCardBackgroundColor(getResources().getColor(R.color.colorGray));
			mainCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Settings.openOfficialVersion(MainActivity.this);
				}
			});
			titleText.setText(R.string.deactivated);
			explSwitcher.setText(R.string.official_version_exist);
		}
		else if (hasLocation && hasDrawOver && hasNotification) {
			mainCard.setEnabled(true);
			mainCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccent));
			mainCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ApplicationClass.getMainService() != null) ApplicationClass.getMainService().showPopup();
				}
			});

			titleText.setText(R.string.activated);

			// A connected device starts monitoring and shows the latest scan's model name in
			// parentheses. It also refreshes the widgets and schedules another refreshStatus in
			// 100 ms, so the loop lasts as long as this branch is taken.
			if (ApplicationClass.getMainService() != null && ApplicationClass.getMainService().getConnectedDevice() != null) {
				startMonitoring();

				DeviceInfo di = ScanLog.getLatest();
				String modelName = DeviceFormatter.getModelName(di, true);
				explSwitcher.setText("(" + modelName + ")");

				WidgetUpdater.update(di);
				// Keep refreshing while a device is connected
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshStatus();
					}
				}, 100);
			} else {
				// No service or no connected device: monitoring stops and the card shows the
				// availability hint.
				stopMonitoring();
				explSwitcher.setText(R.string.check_availability);
			}
		} else {
			// A missing permission disables the card and removes its click listener, so taps do
			// nothing.
			mainCard.setEnabled(false);
			mainCard.setCardBackgroundColor(getResources().getColor(R.color.colorGray));
			mainCard.setOnClickListener(null);

			titleText.setText(R.string.deactivated);
			explSwitcher.setText(R.string.to_use_this_app);
		}

		// Runs after every branch, so wearing detection is started or stopped to match the outcome
		// chosen above.
		applyServiceState();
		if (ApplicationClass.getMainService() != null) fadeImage(gearImage, ApplicationClass.getMainService().isWearingDetectionRunning());

		// The mic-listen controls are updated only in non-free builds where Settings reports mic
		// listening as available. The option is enabled only while a device is connected, and the
		// detail rows only while listening runs.
		if (!ApplicationClass.isFreeVersion && Settings.isMicListenAvailable() && ApplicationClass.getMainService() != null) {
			boolean isConnected = ApplicationClass.getMainService().getConnectedDevice() != null;

			boolean isRunning = MainService.isMicListening();
			Settings.setViewEnabled(micListenOption, isConnected);
			micListenCheck.setChecked(isRunning);
			fadeImage(gearMicListenImage, isRunning);
			Settings.setViewEnabled(micListenDetail, isRunning);
		}
	}

	/**
	 * Wearing detection ends up running only when the service exists, the free/official block does
	 * not apply, a device is connected and the setting is on; in every other reachable case it is
	 * stopped. Each start or stop is guarded by isWearingDetectionRunning, so the 100 ms loop does
	 * not restart it.
	 */
	private void applyServiceState() {
		if (ApplicationClass.getMainService() == null) return;

		MainService ms = ApplicationClass.getMainService();
		boolean isFoundAirBuds = ms.getConnectedDevice() != null;

		if (ApplicationClass.isFreeVersion && Settings.isOfficialVersionInstalled()) {
			if (ms.isWearingDetectionRunning()) ms.stopWearingDetection();
			return;
		} else if (!isFoundAirBuds) {
			if (ms.isWearingDetectionRunning()) ms.stopWearingDetection();
			return;
		}

		if (Settings.isWearingDetectionEnabled()) {
			if (!ms.isWearingDetectionRunning()) ms.startWearingDetection();
		} else {
			if (ms.isWearingDetectionRunning()) ms.stopWearingDetection();
		}
	}

	/**
	 * The notification widget is hidden in the free build, with no connected device, or when the
	 * setting is off; otherwise it is shown.
	 */
	private void updateNotificationWidget() {
		MainService ms = ApplicationClass.getMainService();
		if (ms == null) return;

		if (ApplicationClass.isFreeVersion || ms.getConnectedDevice() == null || !Settings.isNotificationWidgetEnabled()) {
			ms.hideNotificationWidget();
		} else {
			ms.showNotificationWidget();
		}
	}

	/**
	 * Polls until the service exists, then runs refreshAll once. It posts on a new Handler, so
	 * onPause does not cancel it; a pause or destroy ends the chain, and onResume starts another.
	 */
	private void waitForServiceAndRefresh() {
		Settings.log(ApplicationClass.getMainService() + "");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Stops the chain once the activity is destroyed or paused; onResume starts a new
				// one.
				if (isDestroyed() || !resumed) return;

				if (ApplicationClass.getMainService() == null) {
					waitForServiceAndRefresh();
				} else {
					refreshAll();
				}
			}
		}, retryDelay);

		// Set after posting, so only the first poll of this instance uses 0 ms. For example, the
		// first onResume polls at 0 ms, then every 50 ms until the service appears.
		retryDelay = 50;
	}

	private void fadeImage(final ImageView v, boolean isFadeIn) {
		// Returns early if the view's last started fade already heads toward isFadeIn. For
		// example, tag false with isFadeIn true animates alpha to 1 over 200 ms and sets the tag
		// to true, so a repeat call with true does nothing.
		if ((boolean) v.getTag() == isFadeIn) return;

		ViewPropertyAnimator animator = isFadeIn ? v.animate().setDuration(200).alpha(1f) : v.animate().setDuration(200).alpha(0f);
		animator.setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The tag changes when the animation starts, not when fadeImage is called.
				v.setTag(isFadeIn);
			}

			@Override
			public void onAnimationEnd(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationCancel(Animator animation) {}
		}).start();
	}

	private void setupActionBar() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setIcon(R.drawable.ic_logo);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			// The title is the app name padded with two spaces on each side.
			getSupportActionBar().setTitle("  " + getString(R.string.app_name) + "  ");
		}
	}

	private void setListeners() {
		locationCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings.requestLocationPermission(MainActivity.this);
			}
		});
		notificationCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings.requestNotificationAccess(MainActivity.this);
			}
		});
		drawOverCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings.requestDrawOverlayPermission(MainActivity.this);
			}
		});
		notificationWidgetOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling the checkbox fires its change listener, which stores the setting and
				// shows or hides the widget.
				notificationWidgetCheck.toggle();
			}
		});
		// Fires on every change of checked state, including setChecked from updateOptionUi, so
		// loading the setting there also shows or hides the widget.
		notificationWidgetCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.setNotificationWidgetEnabled(isChecked);

				MainService ms = ApplicationClass.getMainService();
				if (ms == null) return;

				if (isChecked) {
					ms.showNotificationWidget();
				} else {
					ms.hideNotificationWidget();
				}
			}
		});
		officialVersionInfo.setOnClickListener(officialInfoClickListener);

		findViewById(R.id.layout_3gen_image_option).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The third-gen and pro images are mutually exclusive. For example, with pro on,
				// tapping third-gen stores third-gen true and then unchecks pro and stores false.
				gen3ImageCheck.toggle();
				Settings.setThirdGenImageEnabled(gen3ImageCheck.isChecked());

				if (gen3ImageCheck.isChecked() && proImageCheck.isChecked()) {
					proImageCheck.setChecked(false);
					Settings.setProImageEnabled(proImageCheck.isChecked());
				}
			}
		});
		findViewById(R.id.layout_pro_image_option).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				proImageCheck.toggle();
				Settings.setProImageEnabled(proImageCheck.isChecked());

				if (gen3ImageCheck.isChecked() && proImageCheck.isChecked()) {
					gen3ImageCheck.setChecked(false);
					Settings.setThirdGenImageEnabled(gen3ImageCheck.isChecked());
				}
			}
		});
		findViewById(R.id.layout_dark_theme_option).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the widget unlocked, the checkbox switches only between mode 0 (off) and
				// mode 1. The mode is chosen from the state before the toggle.
				boolean isUnlocked = !ApplicationClass.isFreeVersion && Settings.isWidgetAvailable();
				if (!isUnlocked) {
					if (!darkThemeCheck.isChecked()) {
						Settings.setDarkThemeMode(1);
					} else {
						Settings.setDarkThemeMode(0);
					}

					darkThemeCheck.toggle();
					return;
				}

				// When unlocked and already checked, a tap turns the theme off (mode 0) with no
				// dialog.
				if (darkThemeCheck.isChecked()) {
					Settings.setDarkThemeMode(0);
					darkThemeCheck.toggle();
					return;
				}

				String[] items = {
						getString(R.string.popup_only),
						getString(R.string.widget_only),
						getString(R.string.both_popup_and_widget)
				};
				AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
				b.setTitle(R.string.dark_theme);
				// The first item is preselected, and clicking an item only moves the selection;
				// the mode is read when OK is pressed.
				b.setSingleChoiceItems(items, 0, null);
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog alertDialog = (AlertDialog) dialog;
						ListView listView = alertDialog.getListView();
						// Mode 1: popup only, 2: widget only, 3: both
						int mode = 1;
						if (listView != null) {
							// Maps the list position to a mode: 0 gives 1, 1 gives 2, 2 gives 3,
							// and any other value, including no selection, falls back to 1.
							int checkedItem = listView.getCheckedItemPosition();
							switch (checkedItem) {
								case 1:
									mode = 2;
									break;
								case 2:
									mode = 3;
									break;
								default:
									mode = 1;
									break;
							}
						}
						Settings.setDarkThemeMode(mode);
						// The checkbox changes only on OK. Touching outside the dialog does not
						// close it.
						darkThemeCheck.toggle();
						dialog.dismiss();
					}
				});

				AlertDialog alertDialog = b.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
		});
		darkThemeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Any change of the checkbox, including setChecked in updateOptionUi, pushes the
				// theme to the widgets.
				WidgetUpdater.update(null);
			}
		});
		findViewById(R.id.layout_wearing_detection_option).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning the option off is immediate; turning it on needs the explanation dialog
				// to be confirmed with OK.
				if (wearingDetectionCheck.isChecked()) {
					wearingDetectionCheck.toggle();
					return;
				}

				AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
				b.setTitle(R.string.wearing_detection);
				b.setMessage(getString(R.string.wearing_detection_description_1) + "\n\n" + getString(R.string.wearing_detection_description_2));
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						wearingDetectionCheck.toggle();
						dialog.dismiss();
					}
				});

				AlertDialog alertDialog = b.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
		});
		wearingDetectionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The setting is stored even with no service. In that case the method returns
				// before refreshStatus, so the screen is not updated.
				Settings.setWearingDetectionEnabled(isChecked);

				MainService ms = ApplicationClass.getMainService();

				if (isChecked) {
					if (ms == null) return;

					ms.startWearingDetection();
				} else {
					if (ms == null) return;

					ms.stopWearingDetection();
				}

				refreshStatus();
			}
		});
		readCallerOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without permission, the request's result arrives in onRequestPermissionsResult
				// with code 2, which completes the toggle.
				if (Settings.hasReadCallerPermission()) {
					readCallerCheck.toggle();
					Settings.setReadCallerEnabled(readCallerCheck.isChecked());

					MainService ms = ApplicationClass.getMainService();
					if (ms != null) ms.setReadCaller(readCallerCheck.isChecked());
				} else {
					Settings.requestReadCallerPermission(MainActivity.this);
				}
			}
		});
		micListenOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Settings.hasMicPermission()) {
					// The checkbox mirrors MainService.isMicListening, set by refreshStatus. A tap
					// starts or stops listening, and refreshStatus then reads the new state back.
					if (micListenCheck.isChecked()) {
						if (ApplicationClass.getMainService() == null) return;
						ApplicationClass.getMainService().stopMicListen();
					} else {
						if (ApplicationClass.getMainService() == null) return;
						ApplicationClass.getMainService().startMicListen();
					}
					refreshStatus();
				} else {
					// The result arrives with code 1, which starts listening if the permission is
					// granted.
					Settings.requestMicPermission(MainActivity.this);
				}
			}
		});
		officialVersionInfoReadCaller.setOnClickListener(officialInfoClickListener);
		officialVersionInfoMicListen.setOnClickListener(officialInfoClickListener);

		// The seek bar starts at 0 while the stored gain starts at 20
		micGainSeekBar.setProgress(Settings.getMicGain() - 20);
		micGainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Settings.setMicGain(progress + 20);
				MainService.setMicGain(progress + 20);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// The icon's state is loaded from Settings before the click listener is attached. Each tap
		// flips the state, stores it and asks the service, if present, to apply it.
		voiceFocusImage.setChecked(Settings.isVoiceFocusEnabled());
		voiceFocusImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean newState = !voiceFocusImage.isChecked();
				voiceFocusImage.setChecked(newState);
				Settings.setVoiceFocusEnabled(newState);
				if (ApplicationClass.getMainService() != null) {
					ApplicationClass.getMainService().updateVoiceFocus();
				}
			}
		});
	}

	/**
	 * Called on each resume to load the controls from Settings. setChecked fires the change
	 * listeners attached in setListeners whenever a value actually changes.
	 */
	private void updateOptionUi() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) textExpl2.setVisibility(View.GONE);

		optionsLabel.setText(getString(R.string.options) + " :");

		// The free build disables the widget row, shows the info link, adds a lowercase
		// official-version suffix to the label in parentheses and stores the widget setting as
		// off.
		if (ApplicationClass.isFreeVersion) {
			Settings.setViewEnabled(notificationWidgetOption, false);
			officialVersionInfo.setVisibility(View.VISIBLE);
			notificationWidgetText.setText(getString(R.string.notification_widget) + " (" + getString(R.string.official_version).toLowerCase() + ")");
			Settings.setNotificationWidgetEnabled(false);
			notificationWidgetCheck.setChecked(false);
		} else {
			Settings.setViewEnabled(notificationWidgetOption, true);
			officialVersionInfo.setVisibility(View.INVISIBLE);
			notificationWidgetText.setText(getString(R.string.notification_widget));
			notificationWidgetCheck.setChecked(Settings.isNotificationWidgetEnabled());
		}

		gen3ImageCheck.setChecked(Settings.isThirdGenImageEnabled());
		proImageCheck.setChecked(Settings.isProImageEnabled());
		darkThemeCheck.setChecked(Settings.isDarkThemeEnabled());
		wearingDetectionCheck.setChecked(Settings.isWearingDetectionEnabled());
		wearingDetectionText.setText(getString(R.string.wearing_detection) + " (" + getString(R.string.first_gen_only) + ")");

		// The free build always shows read-caller as unchecked. Otherwise the row is enabled only
		// when Settings reports the feature as available.
		if (ApplicationClass.isFreeVersion) {
			Settings.setViewEnabled(readCallerOption, false);
			officialVersionInfoReadCaller.setVisibility(View.VISIBLE);
			readCallerText.setText(getString(R.string.read_caller) + " (" + getString(R.string.official_version).toLowerCase() + ")");
			readCallerCheck.setChecked(false);
		} else {
			Settings.setViewEnabled(readCallerOption, Settings.isReadCallerAvailable());
			officialVersionInfoReadCaller.setVisibility(View.INVISIBLE);
			readCallerCheck.setChecked(Settings.isReadCallerEnabled());
		}

		// On Android P and later the read-caller row is disabled and hidden, whatever the branch
		// above decided.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Settings.setViewEnabled(readCallerOption, false);
			visibleReadCallerOption.setVisibility(View.GONE);
		}

		// Both mic-listen rows start disabled here; refreshStatus enables them again when the
		// conditions are met.
		Settings.setViewEnabled(micListenOption, false);
		Settings.setViewEnabled(micListenDetail, false);
		if (ApplicationClass.isFreeVersion) {
			officialVersionInfoMicListen.setVisibility(View.VISIBLE);
			micListenText.setText(getString(R.string.mic_listen) + " (" + getString(R.string.official_version).toLowerCase() + ")");
		} else {
			officialVersionInfoMicListen.setVisibility(View.INVISIBLE);
		}
	}

	private void showOfficialInfoDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
		b.setMessage(R.string.would_see_official_info);
		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before Settings opens the official version's info.
				dialog.dismiss();
				Settings.openOfficialVersionInfo(MainActivity.this);
			}
		});

		AlertDialog alertDialog = b.create();
		alertDialog.show();
	}

	// Offers to open the free version's app details when it is installed alongside this one
	private void showFreeVersionDialog() {
		// Shown only in the official build, only while the free version is installed, and at most
		// once while ApplicationClass.freeVersionDialogShown stays false.
		if (ApplicationClass.isFreeVersion) return;
		if (ApplicationClass.freeVersionDialogShown) return;
		if (!Settings.isFreeVersionInstalled()) return;

		AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
		b.setMessage(R.string.free_version_exist);
		b.setCancelable(true);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.example.airbudspopup.free")));
			}
		});
		b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = b.create();
		alertDialog.show();

		// The flag is set right after showing, so recreating the activity, for example on
		// rotation, does not show the dialog again.
		ApplicationClass.freeVersionDialogShown = true;
	}
}
