package com.norledor.forscancore;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Makes a playback button step once on press, then repeat while held.
 */
class RepeatTouchListener implements View.OnTouchListener {
	Handler handler;
	final PidsFragment fragment; 
	final boolean rewind;
	final int amount;
	Runnable repeatTask;

	RepeatTouchListener(PidsFragment parent, boolean rw, int shift) {
		fragment = parent;
		rewind = rw;
		amount = shift;
		repeatTask = new RepeatRunnable(this);
	}
	
	@Override
	public boolean onTouch(View aView, MotionEvent aEvent) {
		if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
			if (rewind)
				fragment.rewind(amount);
			else
				fragment.fastForward(amount);
			// A non-null handler means repeating is already scheduled.
			if (handler != null)
				return true;
			// Keep repeating while the button is held down
			handler = new Handler();
			// The first repeat comes 500 ms after the press, and later ones every 100 ms from
			// RepeatRunnable.
			handler.postDelayed(repeatTask, 500);
		} else
		if (aEvent.getAction() == MotionEvent.ACTION_UP || aEvent.getAction() == MotionEvent.ACTION_CANCEL) {
			if (handler == null)
				return true;
			// A release or a cancelled gesture cancels the pending repeat, and clearing handler
			// allows the next press to schedule again.
			handler.removeCallbacks(repeatTask);
			handler = null;
		}
		return false;
	}
}
