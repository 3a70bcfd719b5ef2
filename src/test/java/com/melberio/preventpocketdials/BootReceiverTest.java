/*
 * Checks that a completed-boot broadcast starts SensorService only when the Settings package is
 * installed with its switch on. It also checks that the started service then listens to the
 * proximity sensor.
 */
package com.melberio.preventpocketdials;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import host.SettingsApp;

/** Boots the app on its host: the README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends ACTION_BOOT_COMPLETED and runs the main looper until idle so the receiver has handled
	 * it, then pops the next started service intent; that intent is null when nothing was started.
	 */
	private Intent boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootWithSwitchOnStartsSensorService() throws Exception {
		// The proximity sensor has to be added to the shadow sensor manager before the service
		// starts, or hasListener below has nothing to match.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(proximity);
		SettingsApp.install(true);

		Intent started = boot();
		assertEquals(SensorService.class.getName(), started.getComponent().getClassName());
		// The intent only records the start request, so the service is built from it and run
		// through create and startCommand before its listener is checked.
		SensorService service = Robolectric.buildService(SensorService.class, started)
				.create().startCommand(0, 1).get();
		assertTrue(sensors.hasListener(service, proximity));
	}

	@Test
	public void bootWithSwitchOffOrNoSettingsStartsNothing() throws Exception {
		// First boot has no Settings package installed at all; the second covers an installed
		// package whose switch is off.
		assertNull(boot());
		SettingsApp.install(false);
		assertNull(boot());
	}
}
