package com.dramerix.lmu;

import a.b.c.e;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import lib.adb.app.ShellReadyTask;
import lib.adb.app.ShellUtils;
import lib.adb.app.ToastTask;
import lib.adb.app.connection.ConnectTask;
import lib.adb.app.connection.ConnectionListener;
import lib.adb.app.connection.ShellConnection;
import lib.adb.app.dialog.AlertTask;
import lib.adb.app.dialog.ProgressTask;
import lib.adb.app.output.ShellOutput;
import lib.adb.core.AdbKeys;

import com.dramerix.lmu.service.ShellService;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * The public fields are written both by lifecycle methods and by connection callbacks, and those
 * callbacks are not always on the UI thread.
 */
public class AdbShell extends e implements ConnectionListener {

	public static final int DEFAULT_MODE = 0;

	public Intent serviceIntent;
	public ShellService.ShellBinder shellService;
	public ShellConnection client;
	public ProgressTask connectingDialog;
	public String host;
	public int port;
	/**
	 * Set only in onConnected, so "exit" is queued only on a connection that actually came up.
	 */
	public boolean shellStarted;
	/**
	 * Holds the "CMP_NAME" extra, which MainActivity sets to "ENABLE_LAUNCHER" or
	 * "DISABLE_LAUNCHER".
	 */
	public String mode;
	public SharedPreferences prefs;
	/**
	 * Last shell output that contained "package:", with every "package:" prefix replaced by "|".
	 */
	public String packageList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shell);
		prefs = getSharedPreferences("WOLF", Context.MODE_PRIVATE);
		mode = getIntent().getStringExtra("CMP_NAME");
		serviceIntent = new Intent(this, ShellService.class);
		// The service is started as well as bound, so the later unbind does not end it; it keeps
		// running until it calls stopSelf.
		getApplicationContext().startService(serviceIntent);
		host = "127.0.0.1";
		port = 5555;
		// connect dereferences shellService, so on a fresh create it must wait for
		// onServiceConnected; the else branch reuses a binder that is already set.
		if (shellService == null) {
			getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			if (client != null) {
				shellService.removeListener(client, this);
			}
			client = connect(host, port);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		BackPressHandler.handle();
		if (shellStarted) {
			sendCommand("exit");
		}
		// finishAndRemoveTask also drops the task from the recents list.
		finishAndRemoveTask();
		finish();
	}

	@Override
	public void onDestroy() {
		if (shellStarted) {
			sendCommand("exit");
		}
		if (shellService != null && client != null) {
			// A foreground connection has a service notification keyed by this client, which is
			// cancelled here.
			if (client.foreground) {
				NotificationManager notificationManager = (NotificationManager) shellService.service.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(shellService.service.getNotificationId(client));
			}
			// The service stops itself once it holds no connections; it keeps running while any
			// connection remains.
			if (shellService.service.connections.isEmpty()) {
				shellService.service.stopSelf();
			}
			shellService.removeListener(client, this);
		}
		// A non-null connectingDialog means onConnected never ran, so the connection still being
		// opened is closed.
		if (connectingDialog != null) {
			ShellUtils.closeConnection(client);
		}
		if (serviceIntent != null) {
			getApplicationContext().unbindService(serviceConnection);
		}
		// pending is static, so this dismisses progress dialogs from every activity, not only this
		// one.
		for (ProgressTask task : ProgressTask.pending) {
			task.dialog.dismiss();
		}
		ProgressTask.pending.clear();
		super.onDestroy();
	}

	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			shellService = (ShellService.ShellBinder) iBinder;
			// Drops this activity's registration on any earlier connection before connect
			// registers it again.
			if (client != null) {
				shellService.removeListener(client, AdbShell.this);
			}
			client = connect(host, port);
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			shellService = null;
		}
	};

	/**
	 * Looks up "host:port" in the service's map. On a miss it creates the connection, registers
	 * both the service and this activity as listeners, and connects on a new thread so the UI
	 * thread never blocks; results come back through the listener callbacks. On a hit it only adds
	 * this activity as a listener. Requires shellService to be non-null.
	 */
	public final ShellConnection connect(String host, int port) {
		String key = host + ":" + port;
		ShellConnection client = shellService.service.connections.get(key);
		if (client == null) {
			connectingDialog = new ProgressTask( //
					this, "Launcher Manager - Ultimate", "Please make sure USB Debugging is turned on.\nRestart this device if this shows for more than 10 seconds.", true);
			runOnUiThread(connectingDialog);
			ShellService service = shellService.service;
			client = new ShellConnection(service.listeners, host, port);
			service.listeners.addListener(client, service);
			shellService.service.listeners.addListener(client, this);
			new Thread(new ConnectTask(client)).start();
		} else {
			shellService.service.listeners.addListener(client, this);
		}
		return client;
	}

	/**
	 * The trailing newline makes the shell run the line; the bytes are only queued on
	 * client.commandQueue, which must already exist.
	 */
	public final void sendCommand(final String command) {
		String line = command + "\n";
		try {
			client.commandQueue.add(line.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available
		}
	}

	@Override
	public void onConnected(final ShellConnection client) {
		// Running the same ProgressTask a second time dismisses it; it is posted to the dialog's
		// own activity because this callback may arrive off the UI thread.
		connectingDialog.activity.runOnUiThread(connectingDialog);
		connectingDialog = null;
		shellStarted = true;
		runOnUiThread(new ShellReadyTask(this));
	}

	@Override
	public void onConnectionFailed(final ShellConnection client) {
		if (connectingDialog != null) {
			connectingDialog.activity.runOnUiThread(connectingDialog);
			connectingDialog = null;
		}
		final String message = getResources().getString(R.string.connection_failed);
		// The alert's button opens the developer settings screen, and because closeActivity is
		// true this activity then finishes.
		final Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
		runOnUiThread(new AlertTask(this, "Connection Failed", message, true, true, "Open ADB Settings", intent));
	}

	@Override
	public boolean isInteractive() {
		return true;
	}

	@Override
	public AdbKeys getKeys(final ShellConnection client) {
		// Reads the same key files that MainActivity checks and creates at startup.
		return ShellUtils.loadKeys(getFilesDir());
	}

	@Override
	public void onError(final ShellConnection client, final Exception ignored) {
		finish();
	}

	@Override
	public void onClosed(final ShellConnection client) {
		finish();
	}

	@Override
	public void onOutputUpdated(final ShellConnection client, final ShellOutput result) {
	}

	/**
	 * Two separate checks run on each chunk of output: a marker line triggers the default-launcher
	 * check, and package listing output triggers re-enabling matching home apps.
	 */
	@Override
	public void onDataReceived(final ShellConnection client, final byte[] bytes, final int offset, final int length) {
		String s = new String(bytes);

		// Marker printed together with a shell prompt: check the current default launcher
		if (s.contains("WOLF_DIS_EXEC") && (s.contains("$") || s.contains("#"))) {
			// A home intent with no default chosen resolves to the system chooser package
			// "android", so the user is asked to press Home and pick a launcher.
			if (getHomePackage().equals("android")) {
				Looper mainLooper = Looper.getMainLooper();
				if (mainLooper != null) {
					Context context = MainActivity.appContext;
					try {
						new Handler(mainLooper).post(new ToastTask(context, "Press Home Button to select new Launcher"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				sendCommand("exit");
			} else {
				try {
					String homePackage = getHomePackage();
					int flags = MainActivity.appContext.getPackageManager().getApplicationInfo(homePackage, PackageManager.GET_META_DATA).flags;
					// FLAG_SYSTEM is bit value 1, so comparing the masked flags with 1 tests
					// exactly that bit.
					boolean isSystemPackage = ((flags & ApplicationInfo.FLAG_SYSTEM) == 1);
					if (isSystemPackage) {
						// The package is recorded before the disable command is queued.
						saveEnabledPackage(homePackage);
						sendCommand(ShellUtils.disableCommand + homePackage);
						sendCommand(ShellUtils.recheckCommand);
					} else if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						sendCommand("exit");
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

			}
		}

		if (s.contains("package:")) {
			// "package:a.b" becomes "|a.b"; below a package matches only a whole "|a.b" token.
			packageList = s.replaceAll("package:", "|");

			final PackageManager pm = MainActivity.appContext.getPackageManager();
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// MATCH_DISABLED_COMPONENTS also returns home apps that are currently disabled, which
			// are the ones this branch can re-enable.
			final List<ResolveInfo> apks = pm.queryIntentActivities(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
			String finalCmd = "";

			for (ResolveInfo info : apks) {
				String packageName = info.activityInfo.packageName;
				// Example: output "package:x.home" becomes "|x.home"; a home app "x.home" yields
				// token "|x.home" and matches, while "x" gives "|x" and does not.
				if (Arrays.asList(packageList.split("\\s+")).contains("|" + packageName)) {
					finalCmd += ShellUtils.enableCommand + packageName + System.getProperty("line.separator");
				}
			}
			// All enable lines go out as one queued write; with no match, finalCmd is empty and
			// only a newline is sent.
			sendCommand(finalCmd);
			sendCommand("exit");
		}
	}

	/**
	 * Appends to the "pak" preference with "|" separators: "" becomes "a.b", then "a.b|c.d".
	 * Duplicates are kept, and commit writes synchronously.
	 */
	public final void saveEnabledPackage(String packageName) {
		String installedPackages = prefs.getString("pak", "");
		if (!installedPackages.isEmpty()) {
			packageName = installedPackages + "|" + packageName;
		}
		SharedPreferences.Editor myEdit = prefs.edit();
		myEdit.putString("pak", packageName);
		myEdit.commit();
	}

	/**
	 * Uses MainActivity.appContext, so MainActivity must have been created first;
	 * MATCH_DEFAULT_ONLY returns the current default home activity.
	 */
	public static String getHomePackage() {
		PackageManager pm = MainActivity.appContext.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo result = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return result.activityInfo.packageName;
	}

}
