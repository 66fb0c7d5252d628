/*
 * Robolectric tests of the main screen. They cover the default home name it shows, key creation
 * behind a spinner on first start, the Fire TV block, the settings shortcuts, and finishing when
 * the screen is left. setUp creates the key pair, so only the first-start test, which deletes it,
 * meets the spinner. setUp also installs a user home for the label checks.
 */
package com.dramerix.lmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import lib.adb.app.ShellUtils;
import lib.adb.core.AdbKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// A new process
		MainActivity.appContext = null;
		AdbKeys.create(app.getFilesDir());
		Homes.install("org.user.home", "User Home", false);
	}

	@Test
	public void showsTheDefaultHomeAgainOnResume() {
		// Only create runs here, so the label is checked once before start and resume refresh it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		TextView text = controller.get().findViewById(R.id.tv_activeLauncher);
		assertEquals("User Home", text.getText().toString());
		// A system home is installed after the first check; the test expects resume to show it as
		// the default.
		Homes.install("com.amazon.tv.launcher", "Fire TV Home", true);
		controller.start().resume();
		assertEquals("Fire TV Home", text.getText().toString());
	}

	@Test
	public void firstStartCreatesTheKeysBehindASpinner() throws Exception {
		// Deleting only the private key makes loadKeys fail, so the activity takes its first-start
		// path.
		new File(app.getFilesDir(), AdbKeys.PRIVATE_KEY).delete();
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog spinner = ShadowDialog.getLatestDialog();
		// The spinner shown during key creation must not be cancelable.
		assertFalse(shadowOf(spinner).isCancelable());
		AdbShellTest.waitFor(() -> !spinner.isShowing());
		assertNotNull(ShellUtils.loadKeys(app.getFilesDir()));
		Robolectric.buildActivity(MainActivity.class).setup();
		// The second start finds the keys and shows no dialog, so the count of shown dialogs stays
		// at one.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void fireTvBlockShowsOnlyOnAFireTv() {
		MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, other.findViewById(R.id.amz_shrt).getVisibility());
		// Only this feature flag differs between the two screens, and it alone decides whether the
		// Fire TV block shows.
		shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
		MainActivity fireTv = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, fireTv.findViewById(R.id.amz_shrt).getVisibility());
	}

	@Test
	public void shortcutsStartTheirSettings() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Buttons and expected activity classes are paired by index; each click must start exactly
		// that component.
		int[] buttons = {R.id.bt_equipment_control, R.id.bt_remote, R.id.bt_network, R.id.bt_myfiretv};
		String[] screens = {"com.amazon.tv.devicecontrolsettings.screens.main_menu.OzOobeSettingsActivity",
				"com.amazon.tv.settings.v2.tv.controllers_bluetooth_devices.ControllersAndBluetoothActivity",
				"com.amazon.tv.settings.v2.tv.network.NetworkActivity", "com.amazon.tv.settings.v2.tv.device.DeviceActivity"};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// The manage-apps button starts a settings action rather than a named component.
		activity.findViewById(R.id.bt_manage_apps).performClick();
		assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void leavingWithoutAClickFinishesTheApp() {
		// Pausing without any click finishes the screen; after a click on a launcher button, the
		// pause leaves it running.
		MainActivity left = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
		assertTrue(left.isFinishing());
		ActivityController<MainActivity> clicked = Robolectric.buildActivity(MainActivity.class).setup();
		clicked.get().findViewById(R.id.bt_en_launcher).performClick();
		assertFalse(clicked.pause().get().isFinishing());
	}

}
