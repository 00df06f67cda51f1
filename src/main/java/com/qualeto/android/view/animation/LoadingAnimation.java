/*
 * Spins a view endlessly about its center at constant speed; stop() flags getTransformation to end
 * repeats on the next frame, and start() undoes that.
 */
package com.qualeto.android.view.animation;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class LoadingAnimation extends RotateAnimation {
	private boolean paused = false;
	public LoadingAnimation() {
		// A full turn pivoting on the view's midpoint, since both pivots are 0.5 of its own size.
		super(0.0f,360.0f,Animation.RELATIVE_TO_SELF,0.5f,
				Animation.RELATIVE_TO_SELF,0.5f);
		this.setDuration(700);
		this.setInterpolator(new LinearInterpolator());
		this.setRepeatCount(Animation.INFINITE);
		this.setRepeatMode(Animation.RESTART);
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		if(paused){
			this.setRepeatCount(0);
		}
		return super.getTransformation(currentTime, outTransformation);
	}
	// Stops repeating; the current rotation still runs to its end.
	public void stop(){
		paused = true;
	}
	@Override
	public void start() {
		paused = false;
		// Needed because a stopped run left the repeat count at zero.
		this.setRepeatCount(Animation.INFINITE);
		super.start();
	}
}
