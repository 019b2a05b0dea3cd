/*
 * Repeats a held button's rewind or fast-forward on the listener's handler every 100 ms until the
 * listener removes it.
 */
package com.norledor.forscancore;

class RepeatRunnable implements Runnable {
	final RepeatTouchListener owner;
	
	RepeatRunnable(RepeatTouchListener parent) {
		owner = parent;
	}
	
	@Override
	public void run() {
		if (owner.rewind)
			owner.fragment.rewind(owner.amount);
		else
			owner.fragment.fastForward(owner.amount);
		owner.handler.postDelayed(this, 100);
	}
}
