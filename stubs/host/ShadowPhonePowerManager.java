/*
 * Stand-in for the phone's power service on the Robolectric host, registered for every test in
 * robolectric.properties: PowerManager.goToSleep turns the screen off, which
 * PowerManager.isInteractive() then reports.
 */
package host;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ShadowPhonePowerManager extends ShadowPowerManager {
	@Implementation
	protected void goToSleep(long time) {
		setIsInteractive(false);
	}
}
