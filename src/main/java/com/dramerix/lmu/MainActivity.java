/*
 * Main menu of the app. On start it makes sure ADB keys exist, running setup on a background
 * thread behind a non-cancelable progress dialog, and shows the label of the current default home
 * app. Button clicks either open settings screens or start AdbShell with an action extra. The
 * static appContext is set here and read by AdbShell and AlertTask, so this activity must exist
 * before them. The clicked flag separates navigating through a button from leaving the app, and
 * restartOnResume, set by AlertTask, makes the next onResume relaunch this activity.
 */
package com.dramerix.lmu;

import a.b.c.e;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lib.adb.app.SetupTask;
import lib.adb.app.ShellUtils;
import lib.adb.app.dialog.ProgressTask;
import lib.adb.core.AdbKeys;

public class MainActivity extends e implements View.OnClickListener {
	public TextView activeLauncherText;
	public AdbKeys keys;
	public ProgressTask setupDialog;
	/**
	 * Set by onClick and cleared in onResume; onPause reads it.
	 */
	public boolean clicked = false;
	/**
	 * Assigned only the first time, so every later instance shares the first application context.
	 */
	public static Context appContext;
	public static boolean restartOnResume = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (appContext == null) {
			appContext = getApplicationContext();
		}
		super.onCreate(savedInstanceState);
		setTitle("Launcher Manager - Ultimate");
		setContentView(R.layout.activity_main);
		// Cleared on every create, so a relaunch triggered by onResume happens only once.
		restartOnResume = false;
		keys = ShellUtils.loadKeys(getFilesDir());

		// Null keys means setup has not run yet; SetupTask runs off the UI thread.
		if (keys == null) {
			setupDialog = new ProgressTask( //
					this, "Initial Setup", "Please wait while the Setup is running.", false);
			runOnUiThread(setupDialog);
			new Thread(new SetupTask(this)).start();
		}

		// The extra view appears only on devices that report this system feature.
		if (getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
			findViewById(R.id.amz_shrt).setVisibility(View.VISIBLE);
		}

		Button enLauncher = findViewById(R.id.bt_en_launcher);
		Button disLauncher = findViewById(R.id.bt_dis_launcher);
		Button equipment = findViewById(R.id.bt_equipment_control);
		Button remote = findViewById(R.id.bt_remote);
		Button network = findViewById(R.id.bt_network);
		Button myFireTV = findViewById(R.id.bt_myfiretv);
		Button manageApps = findViewById(R.id.bt_manage_apps);
		activeLauncherText = findViewById(R.id.tv_activeLauncher);

		enLauncher.setOnClickListener(this);
		disLauncher.setOnClickListener(this);
		network.setOnClickListener(this);
		equipment.setOnClickListener(this);
		remote.setOnClickListener(this);
		myFireTV.setOnClickListener(this);
		manageApps.setOnClickListener(this);
		showActiveLauncher();
	}

	@Override
	public void onResume() {
		super.onResume();
		clicked = false;
		showActiveLauncher();
		// finish followed by starting the same intent recreates the activity, so the launcher
		// label and layout are rebuilt.
		if (restartOnResume) {
			finish();
			startActivity(getIntent());
		}
	}

	public void showActiveLauncher() {
		PackageManager packageManager = appContext.getPackageManager();
		String label = null;
		try {
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);

			// Resolving the home intent gives the default launcher's package, which is then turned
			// into its display label.
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo( // for finding the packageName which is being set as the default launcher
					packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName, PackageManager.GET_META_DATA);
			label = (String) packageManager.getApplicationLabel(applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package lookup fails, label stays null and the text ends up empty.
		activeLauncherText.setText(label);
	}

	/**
	 * Starts an explicit component in a new task. Any exception, such as the activity being absent
	 * on this device, is logged, so the button then does nothing.
	 */
	public final void openSettingsActivity(final String packageName, final String activityClass) {
		try {
			final Intent intent = new Intent(Intent.ACTION_MAIN) //
					.setComponent(new ComponentName(packageName, activityClass)) //
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		String packageName = null;
		Intent intent;
		String nextAction;
		// Set first so the onPause caused by leaving for the next screen does not close the app.
		clicked = true;
		if (view.getId() == R.id.bt_equipment_control) {
			packageName = "com.amazon.tv.devicecontrolsettings";
			openSettingsActivity(packageName, "com.amazon.tv.devicecontrolsettings.screens.main_menu.OzOobeSettingsActivity");
		} else if (view.getId() == R.id.bt_remote) {
			packageName = "com.amazon.tv.settings.v2";
			openSettingsActivity(packageName, "com.amazon.tv.settings.v2.tv.controllers_bluetooth_devices.ControllersAndBluetoothActivity");
		} else if (view.getId() == R.id.bt_network) {
			packageName = "com.amazon.tv.settings.v2";
			openSettingsActivity(packageName, "com.amazon.tv.settings.v2.tv.network.NetworkActivity");
		} else if (view.getId() == R.id.bt_myfiretv) {
			packageName = "com.amazon.tv.settings.v2";
			openSettingsActivity(packageName, "com.amazon.tv.settings.v2.tv.device.DeviceActivity");
		} else if (view.getId() == R.id.bt_manage_apps) {
			// Above API 25 the app-management settings action is used; older versions use the
			// all-applications list.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
				intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			} else {
				intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
			}
			startActivity(intent);
		} else {
			if (view.getId() == R.id.bt_en_launcher) {
				nextAction = "ENABLE_LAUNCHER";
			} else if (view.getId() == R.id.bt_dis_launcher) {
				nextAction = "DISABLE_LAUNCHER";
			} else {
				// Clicks from any other view return without starting anything.
				return;
			}
			intent = new Intent(this, AdbShell.class);
			// AdbShell reads this extra into its mode field.
			intent.putExtra("CMP_NAME", nextAction);
			startActivity(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving without a button click, for example by pressing Home, finishes every activity in
		// this task's affinity.
		if (!clicked) {
			finishAffinity();
		}
	}

}
