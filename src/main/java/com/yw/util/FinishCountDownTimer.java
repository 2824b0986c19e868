/*
 * Wraps CountDownTimer so that only the end of the countdown is reported, to a single listener;
 * ticks are ignored.
 */
package com.yw.util;

import android.os.CountDownTimer;

public class FinishCountDownTimer extends CountDownTimer  {
	public interface OnFinishListener
	{
		public void onTimerFinished();
	}
	OnFinishListener finishListener;
	public FinishCountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	@Override
	public void onFinish() {
        // setOnFinishListener must be called before the timer ends.
        finishListener.onTimerFinished();
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	public void setOnFinishListener(OnFinishListener l)
	{
	    finishListener = l;
	}
}
