/*
 * A borderless dialog that shows a text label at given screen coordinates, plays a fade-out
 * animation on it and dismisses itself when the animation ends. The text size is passed in pixels.
 * Views and the animation are created in onCreate, which runs on the first show().
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.qualeto.android.commons.R;

public class UpView extends Dialog {

	private TextView plusOne;
	private Animation fadeOutAnimation;
	private float textSize;

	public UpView(Context context, float textSize) {
		super(context, R.style.UpAnimationDialogStyle);
		this.textSize = textSize;

		setCancelable(false);
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.up_animation_view);

		plusOne = (TextView) findViewById(R.id.plus_one);
		// COMPLEX_UNIT_PX makes the given size raw pixels rather than scaled units.
		plusOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.up_fade_out);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		});
		// 位置
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// TOP|LEFT makes the x and y set in show(int, int) offsets from the screen's top-left
		// corner.
		params.gravity = Gravity.TOP | Gravity.LEFT;
	}

	public void show(int x, int y) {
		Window window = getWindow();
		WindowManager.LayoutParams windowParams = window
				.getAttributes();
		windowParams.x = x;
		windowParams.y = y;
		// show() comes first because on the first call it runs onCreate, which creates plusOne and
		// the animation; starting the animation earlier would hit null.
		show();
		plusOne.startAnimation(fadeOutAnimation);
	}
}
