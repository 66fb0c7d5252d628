/*
 * Installs a package with one activity that answers MAIN with the HOME and DEFAULT categories, so
 * the package manager treats it as a home app. Passing system sets FLAG_SYSTEM, which is how the
 * tests mark built-in launchers.
 */
package com.dramerix.lmu;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Installs home apps on the test device. */
class Homes {

	static void install(String packageName, String label, boolean system) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// When nonLocalizedLabel is set, loadLabel returns it; it is the name the main screen
		// shows.
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		pm.installPackage(info);
		ActivityInfo home = new ActivityInfo();
		home.packageName = packageName;
		home.name = packageName + ".Home";
		home.applicationInfo = info.applicationInfo;
		pm.addOrUpdateActivity(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		// Home intents are resolved with default matching, so the activity is found only with
		// DEFAULT alongside HOME.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(new ComponentName(packageName, home.name), filter);
	}

}
