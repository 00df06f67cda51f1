/*
 * A per-context top bar controller whose views RoboGuice injects from the activity layout. On each
 * start event it binds the back button, which finishes the activity unless another listener was
 * set. Callers set the title, an optional right button and the day or night skin. On destroy it
 * drops its reference to the activity.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.SkinUtil;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.activity.event.OnStartEvent;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;

/**
 * ContextSingleton gives each context its own TopBar, so the injected views belong to that
 * activity.
 */
@ContextSingleton
public class TopBar {
	@InjectView(R.id.top_bar_back)
	private ImageView backView;
	@InjectView(R.id.top_bar_title)
	private TextView titleView;
	/**
	 * Stays null until setBackListener is called or init installs the default.
	 */
	private View.OnClickListener backListener;
	@InjectView(R.id.top_bar_right_btn)
	private ImageView rightBtn;

	@InjectView(R.id.top_bar)
	private RelativeLayout topBarLayout;

	@Inject
	private Activity activity;

	/**
	 * The default finish listener is created only when no listener was set, and is then kept, so a
	 * later start event rebinds the same object.
	 */
	void init(@Observes OnStartEvent onStartEvent) {
		if (backListener == null) {
			backListener = new View.OnClickListener() {
				public void onClick(View view) {
					activity.finish();
				}
			};
		}
		backView.setOnClickListener(backListener);
	}

	public void setBackListener(View.OnClickListener backListener) {
		// The new listener reaches the button only on the next start event, when init binds it; a
		// call after onStart has no visible effect until then.
		this.backListener = backListener;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitle(int titleResId) {
		titleView.setText(titleResId);
	}

	public void addRightButton(int btnRes, View.OnClickListener listener) {
		setRightBtnImageResource(btnRes);
		// The right button is made visible here, which implies the layout can start with it
		// hidden.
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(listener);
	}

	public void setRightBtnImageResource(int btnRes) {
		rightBtn.setImageResource(btnRes);
	}

	public void setRightButtonState(boolean enabled, int btnRes) {
		setRightBtnImageResource(btnRes);
		rightBtn.setEnabled(enabled);
	}

	/**
	 * Each SkinUtil call takes a day and a night resource, and the theme mode passed in selects
	 * between them.
	 */
	public void updateSkins(ThemeMode themeMode) {
		SkinUtil.updateViewBackgroundColor(topBarLayout, R.color.top_bar_bg_color, R.color.top_bar_bg_color_night, themeMode);
		SkinUtil.updateViewBackgroundResource(backView, R.drawable.top_bar_image_btn_bg, R.drawable.top_bar_image_btn_bg_night, themeMode);
		SkinUtil.updateViewBackgroundResource(rightBtn, R.drawable.top_bar_image_btn_bg, R.drawable.top_bar_image_btn_bg_night, themeMode);

		SkinUtil.updateImageResource(backView, R.drawable.ic_top_bar_back, R.drawable.ic_top_bar_back_night, themeMode);
		SkinUtil.updateTextColor(titleView, R.color.top_bar_title, R.color.top_bar_title_night, themeMode);
	}

	void destroy(@Observes OnDestroyEvent onDestroyEvent) {
		// Releases the activity so this context-scoped object keeps no reference to it after
		// destroy.
		activity = null;
	}
}
