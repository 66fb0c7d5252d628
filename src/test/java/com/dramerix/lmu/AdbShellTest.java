package com.dramerix.lmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import adbd.AdbDaemon;

import com.dramerix.lmu.service.ShellService;

import lib.adb.app.connection.ShellConnection;
import lib.adb.app.dialog.AlertTask;
import lib.adb.app.dialog.ProgressTask;
import lib.adb.core.AdbKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdbShellTest {

	/**
	 * The daemon's pm acts on this package; the tests that need a launcher to disable or enable
	 * install it as a system home app.
	 */
	static final String SYSTEM_HOME = "com.amazon.tv.launcher";

	Application app = RuntimeEnvironment.getApplication();
	PackageManager pm = app.getPackageManager();
	ShellService service;
	AdbDaemon daemon;
	ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		// A new process
		MainActivity.appContext = null;
		MainActivity.restartOnResume = false;
		ProgressTask.pending.clear();
		AlertTask.pending.clear();
		AdbKeys.create(app.getFilesDir());
		// Each test starts with at least one non-system home app installed.
		Homes.install("org.user.home", "User Home", false);
		// The host's part: the service that bindService hands to AdbShell
		service = Robolectric.setupService(ShellService.class);
		// Makes bindService for ShellService hand over this service's binder, so AdbShell and the
		// test share one connections map.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShellService.class), service.onBind(null));
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() throws Exception {
		// Tests that never start a daemon leave this null; closing it frees port 5555 for the next
		// test.
		if (daemon != null) {
			daemon.close();
		}
	}

	AdbShell open(int button) {
		main.get().findViewById(button).performClick();
		// Builds AdbShell from the exact intent the click started, so the shell screen gets
		// whatever extras MainActivity put in it.
		return Robolectric.buildActivity(AdbShell.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times, 10 ms apart, which is about ten seconds. Each pass idles the
		// main looper, so tasks posted from the connection threads get to run.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last idle runs anything posted after the final check; the assert then fails the test
		// if the condition never held.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void disablesTheSystemLaunchers() throws Exception {
		Homes.install(SYSTEM_HOME, "Fire TV Home", true);
		// Started before the screen opens, so the connect from AdbShell finds the port listening.
		daemon = new AdbDaemon(pm, 5555);
		AdbShell shell = open(R.id.bt_dis_launcher);
		waitFor(shell::isFinishing);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, pm.getApplicationEnabledSetting(SYSTEM_HOME));
		assertEquals(SYSTEM_HOME, shell.prefs.getString("pak", ""));
		// The latest dialog is the progress spinner. The test expects it to be cancelable and
		// already dismissed once the shell has finished.
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(spinner).isCancelable());
		assertFalse(spinner.isShowing());
	}

	@Test
	public void asksForTheHomeButtonWhenTheChooserAnswers() throws Exception {
		Homes.install(SYSTEM_HOME, "Fire TV Home", true);
		// With the chooser set to show, the test expects a toast asking for the Home button and
		// nothing stored under "pak".
		shadowOf(pm).setShouldShowActivityChooser(true);
		daemon = new AdbDaemon(pm, 5555);
		AdbShell shell = open(R.id.bt_dis_launcher);
		waitFor(shell::isFinishing);
		assertEquals("Press Home Button to select new Launcher", ShadowToast.getTextOfLatestToast());
		assertEquals("", shell.prefs.getString("pak", ""));
	}

	@Test
	public void enablesTheDisabledLaunchers() throws Exception {
		Homes.install(SYSTEM_HOME, "Fire TV Home", true);
		pm.setApplicationEnabledSetting(SYSTEM_HOME, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
		// Disabled, but no launcher
		PackageInfo other = new PackageInfo();
		// This package is disabled but has no home activity. It appears in "pm list packages -d",
		// yet it must still be disabled after the run.
		other.packageName = "org.other.app";
		shadowOf(pm).installPackage(other);
		pm.setApplicationEnabledSetting("org.other.app", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
		daemon = new AdbDaemon(pm, 5555);
		AdbShell shell = open(R.id.bt_en_launcher);
		waitFor(shell::isFinishing);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting(SYSTEM_HOME));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, pm.getApplicationEnabledSetting("org.other.app"));
	}

	@Test
	public void failedConnectionOffersTheAdbSettings() throws Exception {
		// No daemon is started, so nothing listens on the port and the connection fails.
		AdbShell shell = open(R.id.bt_dis_launcher);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.connection_failed), shadowOf(alert).getMessage().toString());
		// The first dialog shown, the spinner, must already be closed once the failure alert is
		// up.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(shell.isFinishing());
		// After the settings screen was opened, pausing and resuming the main screen makes it
		// finish and relaunch its own intent.
		main.pause().resume();
		assertTrue(main.get().isFinishing());
		assertSame(main.get().getIntent(), shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void backClosesTheFailedAlertAndTheScreen() throws Exception {
		AdbShell viaAlert = open(R.id.bt_dis_launcher);
		waitFor(() -> AlertTask.pending.size() == 1);
		AlertDialog alert = AlertTask.pending.get(0).dialog;
		// First path: a back key sent to the alert itself must close the alert, finish the screen
		// and empty AlertTask.pending.
		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(viaAlert.isFinishing());
		assertFalse(alert.isShowing());
		assertTrue(AlertTask.pending.isEmpty());

		AdbShell viaScreen = open(R.id.bt_dis_launcher);
		waitFor(() -> AlertTask.pending.size() == 1);
		alert = AlertTask.pending.get(0).dialog;
		// Second path: back is pressed on the screen while the alert is showing.
		viaScreen.onBackPressed();
		assertFalse(alert.isShowing());
		assertTrue(AlertTask.pending.isEmpty());
		assertTrue(viaScreen.isFinishing());
	}

	@Test
	public void serviceKeepsTheShellOpenUntilBack() throws Exception {
		daemon = new AdbDaemon(pm, 5555);
		// With no mode the shell stays open
		ActivityController<AdbShell> controller = Robolectric.buildActivity(AdbShell.class).setup();
		AdbShell shell = controller.get();
		waitFor(() -> shell.shellStarted);
		ShellConnection client = service.connections.get("127.0.0.1:5555");
		assertSame(client, shell.client);
		assertTrue(client.foreground);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Same formula as ShellService.getNotificationId: the connection string's hashCode plus
		// 12111.
		int id = "127.0.0.1:5555".hashCode() + 12111;
		assertNotNull(shadowOf(notifications).getNotification(id));
		// A second screen gets the connection the service already holds instead of opening its
		// own.
		assertSame(client, Robolectric.buildActivity(AdbShell.class).setup().get().client);

		shell.onBackPressed();
		assertTrue(shell.isFinishing());
		// After back, the connection ends on a background thread, so the test polls for its
		// removal.
		waitFor(service.connections::isEmpty);
		assertNull(shadowOf(notifications).getNotification(id));
		controller.destroy();
		// Destroying the screen must stop the service and unbind the connection that the screen
		// held.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(shell.serviceConnection));
	}

	@Test
	public void destroyWhileConnectingClosesTheConnection() throws Exception {
		// This server accepts connections but never answers, which keeps AdbShell stuck in its
		// connect phase.
		try (ServerSocket silent = new ServerSocket(5555, 50, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(10000);
			ActivityController<AdbShell> controller = Robolectric.buildActivity(AdbShell.class).setup();
			Socket socket = silent.accept();
			socket.setSoTimeout(10000);
			InputStream in = socket.getInputStream();
			// The host's CNXN, which no one answers
			new DataInputStream(in).readFully(new byte[24]);
			// Once the 24-byte message header has been read, the connect is known to be under way
			// before destroy. The spinner taken here is the one shown for that connect.
			Dialog spinner = ShadowDialog.getLatestDialog();
			controller.destroy();
			assertFalse(spinner.isShowing());
			assertTrue(ProgressTask.pending.isEmpty());
			// Reading to end of stream returns only after the app closes its socket. If destroy
			// leaves the connection open, the 10 s timeout throws and the test fails.
			while (in.read() != -1) {
				// the rest of the CNXN, up to the close
			}
		}
	}

}
