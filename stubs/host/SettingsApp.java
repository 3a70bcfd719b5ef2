/*
 * Stand-in for the Settings app (package com.android.settings), which this project does not hold.
 * On the Robolectric host it installs that package and sets its PreventPocketDials switch, kept as
 * the boolean isOn in the package's "PreventPocketDials" preferences, the way the switch does.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

public final class SettingsApp {
	public static final String PACKAGE = "com.android.settings";

	private SettingsApp() {
	}

	/** Installs the Settings package and sets its switch to isOn. */
	public static void install(boolean isOn) throws PackageManager.NameNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.dataDir = new File(context.getDataDir().getParentFile(), PACKAGE).getPath();
		// World-readable preferences are refused to a package that targets 24 or later.
		info.applicationInfo.targetSdkVersion = 23;
		shadowOf(context.getPackageManager()).installPackage(info);

		Context settings = context.createPackageContext(PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
		settings.getSharedPreferences("PreventPocketDials", Context.MODE_PRIVATE).edit()
				.putBoolean("isOn", isOn).commit();
	}
}
