/*
 * Runs as a service that listens to the proximity sensor and to screen on/off broadcasts. When the
 * screen turns on while the sensor reads 0, it covers the screen with a full-screen ViewOnShow
 * overlay and asks the power manager to sleep after 10 seconds. The overlay fades out when the
 * sensor reads 1 or the user presses back and volume up together, and it is dropped at once when
 * the screen goes off. mViewOnShow and mLinearLayout are set and cleared together, and a non-null
 * mViewOnShow marks an overlay on screen.
 */
package com.melberio.preventpocketdials;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.LinearLayout;

public class SensorService extends Service implements SensorEventListener{
	interface IRemoveView {
		void remove();
		void onShow();
	}
	private SensorManager mSensorManager = null;
	private ScreenBroadCastReceiver mScreenBroadCastReceiver = null;
	/**
	 * Last proximity reading. It starts at 1, which the code treats as far, so no overlay appears
	 * before the first sensor event.
	 */
	private float proximity = 1;

	private WindowManager  mWindowManager;
	private WindowManager.LayoutParams  mLayoutParams;
	private ViewOnShow mViewOnShow;
	private IRemoveView iRemoveView;
	private LinearLayout mLinearLayout;
	private PowerManager mPowerManager = null;
	private String TAG = "preventpocketdials";
	
	private final int SCREENOFF = 1;
	/**
	 * Handles the delayed SCREENOFF message posted by windowAddView; the device is put to sleep
	 * only if the overlay still exists when the message fires.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCREENOFF:
				if (mLinearLayout != null) {
					mPowerManager.goToSleep(SystemClock.uptimeMillis());
				}
				break;
			}
		}
	};
	public SensorService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "SensorService has created");
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_NORMAL);
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mScreenBroadCastReceiver = new ScreenBroadCastReceiver();
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("android.intent.action.SCREEN_ON");
		mIntentFilter.addAction("android.intent.action.SCREEN_OFF");
		mIntentFilter.addAction("android.intent.action.USER_PRESENT");
		registerReceiver(mScreenBroadCastReceiver, mIntentFilter);
		mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		mLayoutParams = new LayoutParams();

		// Callback handed to each ViewOnShow. remove fades the overlay out; onShow, only while the
		// reading is not 1 and no exit fade is running, re-applies the warning content and a black
		// background at alpha 230 of 255 and replays the enter fade.
		iRemoveView = new IRemoveView() {

			@Override
			public void remove() {
				removeAll();
			}

			@Override
			public void onShow() {
				if (proximity != 1 && mViewOnShow != null
						&& mViewOnShow.getAnimation() != mViewOnShow.getAnima_exit()) {
					mViewOnShow.getmImageView().setImageDrawable(
							getResources().getDrawable(R.drawable.ib));
					mViewOnShow.getmTextViewWarning().setText(R.string.warning);
					mViewOnShow.getmTextViewSolve().setText(R.string.solve);
					mLinearLayout.setBackgroundColor(Color.BLACK);
					mLinearLayout.getBackground().setAlpha(230);
					mViewOnShow.setAnimation(mViewOnShow.getAnima_enter());
					if (!mViewOnShow.getAnima_enter().hasStarted()) {
						mViewOnShow.getAnima_enter().startNow();
					}
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "SensorService has started");
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (sensorEvent.values != null
				&& sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// Only the first value is read; a reading of exactly 1 while an overlay is showing
			// starts the fade-out removal.
			proximity = sensorEvent.values[0];
			if (proximity == 1 &&  mViewOnShow != null) {
				removeAll();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "SensorService has destroyed");
		if (mScreenBroadCastReceiver != null) {
			unregisterReceiver(mScreenBroadCastReceiver);
		}
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	private class ScreenBroadCastReceiver extends BroadcastReceiver {
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if (action.equals("android.intent.action.SCREEN_ON")) {
				// The overlay is added only for a reading of exactly 0; any other value below 1
				// leaves the screen uncovered.
				if (proximity == 0) {
					windowAddView();
				}
			} else if (action.equals("android.intent.action.SCREEN_OFF")) {
				// Screen off cancels the pending sleep message and drops the overlay with no exit
				// animation.
				removeAllImmediate();
			} else if (action.equals("android.intent.action.USER_PRESENT")) {

			}
		}
	}
	private void removeAllImmediate() {
		if (mHandler != null && mHandler.hasMessages(SCREENOFF)) {
			mHandler.removeMessages(SCREENOFF);
		}
		if (mViewOnShow != null) {
			mLinearLayout.removeAllViews();
			mWindowManager.removeViewImmediate(mLinearLayout);
			mViewOnShow = null;
			mLinearLayout = null;
		}
	}
	/**
	 * The enter fade is cancelled first so the exit fade can replace it. The views are detached
	 * only in onAnimationEnd, after the 400 ms fade. Callers must ensure mViewOnShow is non-null.
	 */
	private void removeAll() {
		mViewOnShow.getAnima_enter().cancel();
		mViewOnShow.setAnimation(mViewOnShow.getAnima_exit());
		mViewOnShow.startAnimation(mViewOnShow.getAnima_exit());
		mViewOnShow.getAnima_exit().setAnimationListener(
				new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mLinearLayout.removeAllViews();
						mWindowManager.removeView(mLinearLayout);
						mViewOnShow = null;
						mLinearLayout = null;
					}
				});

	}
	private void windowAddView() {

		// TYPE_SYSTEM_ERROR places the overlay above application windows, and the translucent
		// format lets the partly transparent background show through.
		mLayoutParams.type = LayoutParams.TYPE_SYSTEM_ERROR;	
		mLayoutParams.format  = PixelFormat.TRANSLUCENT; 
		// platform-specific private window flag
		mLayoutParams.privateFlags  |= 0x80000000;
		// Assigning flags replaces all earlier ones, so the window stays focusable and receives
		// the key events that ViewOnShow consumes.
		mLayoutParams.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN;         		
		mLayoutParams.width = LayoutParams.MATCH_PARENT;
		mLayoutParams.height = LayoutParams.MATCH_PARENT;
		mViewOnShow = new ViewOnShow(getApplicationContext(),iRemoveView);
		mLinearLayout = new LinearLayout(getApplicationContext());
		mLinearLayout.addView(mViewOnShow);
		mLinearLayout.setGravity(Gravity.CENTER);
		mWindowManager.addView(mLinearLayout, mLayoutParams);
		// Starts the 10 second countdown to sleep; removeAllImmediate drops the message if the
		// screen goes off first.
		mHandler.sendEmptyMessageDelayed(SCREENOFF, 10000);
	}
}
