/*
 * Drives SensorService through shadowed sensor, window and power services to check when its
 * overlay appears, how it is lifted and when the phone is put to sleep. Before each test, setUp
 * adds a proximity sensor and creates the service, so the service's listener and receivers exist
 * before any event is sent. Helpers feed proximity readings, send screen broadcasts and advance
 * the main looper's clock. The tests then read the window manager's views and the power manager's
 * interactive state.
 */
package com.melberio.preventpocketdials;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	private ShadowSensorManager sensors;
	private ShadowWindowManagerImpl windows;
	/**
	 * Created in setUp but never started here; destroyedServiceHearsNothing is the only test that
	 * destroys it.
	 */
	private ServiceController<SensorService> service;

	@Before
	public void setUp() {
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(proximity);
		// Extracted as ShadowWindowManagerImpl so overlay() can list the views added to the window
		// manager.
		windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		service = Robolectric.buildService(SensorService.class).create();
	}

	private void sense(float value) {
		// Sends a one-value reading to every registered listener; these tests treat 0 as covered,
		// and 0.5 and 1 as uncovered.
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {value}).build());
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(getMainLooper()).idle();
	}

	private void idle(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The ViewOnShow of the overlay on screen, or null when there is none. */
	private ViewOnShow overlay() {
		List<View> views = windows.getViews();
		if (views.isEmpty()) {
			return null;
		}
		// At most one window is expected; its root is a LinearLayout whose first child is the
		// ViewOnShow.
		assertEquals(1, views.size());
		return (ViewOnShow) ((LinearLayout) views.get(0)).getChildAt(0);
	}

	private ViewOnShow cover() {
		// The reading comes before the screen-on broadcast, since the service only adds the
		// overlay while the last reading is 0.
		sense(0);
		broadcast(Intent.ACTION_SCREEN_ON);
		return overlay();
	}

	private boolean awake() {
		return app.getSystemService(PowerManager.class).isInteractive();
	}

	private boolean press(ViewOnShow view, int keyCode) {
		return view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void screenOnAddsOverlayOnlyWhileSensorReadsZero() {
		sense(0.5f);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertNull(overlay());

		assertNotNull(cover());
	}

	@Test
	public void touchShowsWarningOnTranslucentBlack() {
		ViewOnShow view = cover();
		long now = SystemClock.uptimeMillis();
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));

		assertEquals(app.getString(R.string.warning), view.getmTextViewWarning().getText().toString());
		assertEquals(app.getString(R.string.solve), view.getmTextViewSolve().getText().toString());
		assertEquals(R.drawable.ib, shadowOf(view.getmImageView().getDrawable()).getCreatedFromResId());
		ColorDrawable background = (ColorDrawable) ((View) view.getParent()).getBackground();
		// OR-ing in a full alpha byte compares only the RGB part of the color, because the
		// drawable carries the translucency; that alpha is checked on its own as 230 of 255, about
		// 90 percent opaque.
		assertEquals(Color.BLACK, background.getColor() | 0xff000000);
		assertEquals(230, background.getAlpha());
	}

	@Test
	public void backAndVolumeUpTogetherFadeOverlayOut() {
		ViewOnShow view = cover();
		press(view, KeyEvent.KEYCODE_BACK);
		press(view, KeyEvent.KEYCODE_VOLUME_UP);
		assertNotNull(overlay());
		// The overlay is still there right after the key pair; after 400 ms of looper time the
		// fade is over and the window is gone.
		idle(400);
		assertNull(overlay());
	}

	@Test
	public void backAndVolumeUpApartOrOtherKeysKeepOverlay() throws InterruptedException {
		ViewOnShow view = cover();
		// Each key returns true, so the view consumes keys other than the pair as well.
		assertTrue(press(view, KeyEvent.KEYCODE_A));
		idle(1000);
		assertTrue(press(view, KeyEvent.KEYCODE_MENU));
		// The warning text is already set after key presses, not only after a touch.
		assertEquals(app.getString(R.string.warning), view.getmTextViewWarning().getText().toString());
		assertTrue(press(view, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(press(view, KeyEvent.KEYCODE_HOME));
		press(view, KeyEvent.KEYCODE_VOLUME_UP);
		// ViewOnShow times the presses with System.currentTimeMillis, the wall clock: 300 ms or more.
		Thread.sleep(320);
		// Pressed after the sleep, BACK comes too late to pair with the earlier VOLUME_UP, so the
		// overlay stays even after a second of looper time.
		press(view, KeyEvent.KEYCODE_BACK);
		idle(1000);
		// assertSame shows the window still holds the original view rather than a newly added one.
		assertSame(view, overlay());
	}

	@Test
	public void sensorReadingOneFadesOverlayOut() {
		cover();
		sense(1);
		// A reading of 1 starts a fade; 500 ms of looper time is enough for the window to be
		// removed.
		idle(500);
		assertNull(overlay());
	}

	@Test
	public void screenOffRemovesOverlayAtOnce() {
		cover();
		// No idle follows: the overlay is gone as soon as the broadcast's looper run ends, with no
		// fade.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertNull(overlay());
	}

	@Test
	public void destroyedServiceHearsNothing() {
		SensorService destroyed = service.get();
		// The zero reading is sent while the service still listens; after destroy the sensor has
		// no listener, and a screen-on broadcast adds no overlay, so the receivers are gone too.
		sense(0);
		service.destroy();
		assertFalse(sensors.hasListener(destroyed));
		broadcast(Intent.ACTION_SCREEN_ON);
		assertNull(overlay());
	}

	@Test
	public void phoneSleepsTenSecondsAfterOverlay() {
		cover();
		// 9900 ms leaves the phone awake; 100 ms more reaches 10000 ms, where goToSleep makes
		// isInteractive false.
		idle(9900);
		assertTrue(awake());
		idle(100);
		assertFalse(awake());
	}

	@Test
	public void screenOffWithinTenSecondsKeepsPhoneAwake() {
		cover();
		// A screen-off before the 10 s mark means the full 10 s passes with the phone still awake.
		broadcast(Intent.ACTION_SCREEN_OFF);
		idle(10000);
		assertTrue(awake());
	}

	@Test
	public void overlayLiftedWithinTenSecondsKeepsPhoneAwake() {
		ViewOnShow view = cover();
		press(view, KeyEvent.KEYCODE_BACK);
		press(view, KeyEvent.KEYCODE_VOLUME_UP);
		idle(10000);
		assertNull(overlay());
		assertTrue(awake());

		// The second half repeats the check with the overlay lifted by a reading of 1 instead of
		// the key pair.
		cover();
		sense(1);
		idle(10000);
		assertTrue(awake());
	}
}
