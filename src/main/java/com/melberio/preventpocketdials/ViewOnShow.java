/*
 * Builds the overlay content: a vertical stack of warning text, solve text and an image. The view
 * consumes every touch and key so input behind it is blocked. Each event also calls back into the
 * service to refresh the content and replay the fade-in.
 */
package com.melberio.preventpocketdials;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melberio.preventpocketdials.SensorService.IRemoveView;

public class ViewOnShow extends LinearLayout {
	/**
	 * Millisecond times of the last back and volume-up presses, which onKeyDown compares to detect
	 * the two keys pressed together.
	 */
	private long backClickTime = 0;
	private long volumeUpClickTime = 0;
	private AlphaAnimation animaExit;
	private AlphaAnimation animaEnter;
	private IRemoveView iRemoveView;
	private ImageView mImageView;
	private TextView mTextViewSolve;
	private TextView mTextViewWarning;

	public ViewOnShow(Context context,IRemoveView mIRemoveView) {
		super(context);
		// Focus lets this view receive onKeyDown while it sits in the overlay window.
		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundResource(R.drawable.transparent);
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0,getResources().getDimensionPixelSize(R.dimen.paddingtop), 0, 0);
		
		mImageView = new ImageView(context);
		mTextViewWarning = new TextView(context);
		mTextViewSolve = new TextView(context);
		mTextViewWarning.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textwarningsize));
		mTextViewSolve.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textsolvesize));
		mTextViewWarning.setGravity(Gravity.CENTER);
		mTextViewSolve.setGravity(Gravity.CENTER);
		addView(mTextViewWarning);
		addView(mTextViewSolve);
		addView(mImageView);
		
		
		initAnim();
		iRemoveView = mIRemoveView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		iRemoveView.onShow();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		iRemoveView.onShow();
		switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        	volumeUpClickTime = System.currentTimeMillis();
            break;
        // Menu, volume down and home return early, so they are consumed without reaching the
        // removal check.
        case KeyEvent.KEYCODE_MENU:
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	return true;
        case KeyEvent.KEYCODE_BACK:
            backClickTime = System.currentTimeMillis();
            break;
        case KeyEvent.KEYCODE_HOME:
        	return true;
		}
        // back and volume up pressed together dismiss the overlay
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        		&& Math.abs(backClickTime - volumeUpClickTime) < 300) {
			// For example, back at 1000 ms and volume up at 1250 ms differ by 250, which is under
			// 300, so the overlay fades out; the order of the two presses does not matter.
			iRemoveView.remove();
		}
		return true;
	}

	/**
	 * Enter fades alpha from 0 to 1 and exit from 1 to 0, each over 400 ms, and both hold their
	 * end state so the view does not snap back when the animation stops.
	 */
	private void initAnim() {
		animaEnter = new AlphaAnimation(0, 1);
		animaEnter.setDuration(400);
		animaEnter.setFillAfter(true);
		animaEnter.setRepeatCount(0);
		animaExit = new AlphaAnimation(1, 0);
		animaExit.setDuration(400);
		animaExit.setFillAfter(true);
		animaExit.setRepeatCount(0);
	}

	public AlphaAnimation getAnima_enter() {
		return animaEnter;
	}

	public AlphaAnimation getAnima_exit() {
		return animaExit;
	}

	public ImageView getmImageView() {
		return mImageView;
	}

	public TextView getmTextViewWarning() {
		return mTextViewWarning;
	}

	public TextView getmTextViewSolve() {
		return mTextViewSolve;
	}
}
