/*
 * Shows a hint image once per action over the screen, deciding through ActionRecord, which is
 * backed by PreferencesHelper, whether the hint for an action is due. show stores the expected
 * fling direction and the action id as tags on the prompt page, and dismiss reads them back. A
 * matching fling fades the page out and abolishes the action, which show checks first. The
 * OnDestroyEvent observer drops the activity reference.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ActionRecord;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;

public class PromptHandler {
	private Activity activity;
	private RelativeLayout promptPage;
	private PreferencesHelper prefHelper;

	@Inject
	public PromptHandler(Activity activity, PreferencesHelper prefHelper) {
		this.activity = activity;
		this.prefHelper = prefHelper;
	}

	/**
	 * Returns true only when the prompt was displayed. An abolished action shows nothing, and an
	 * action that is not yet due only has this occurrence recorded.
	 */
	public boolean show(int actionId, int drawableResourceId,
			FlingDirection direction) {
		boolean shown = false;

		ActionRecord actionRecord = ActionRecord.getInstance(prefHelper,
				activity);
		if (actionRecord.isAbolished(actionId)) {
			shown = false;
		} else if (actionRecord.shouldTrigger(actionId, false)) {
			// The page is cached after the first inflate because a ViewStub can be inflated only
			// once; afterwards it is no longer found by its id.
			if (promptPage == null) {
				ViewStub stub = (ViewStub) activity
						.findViewById(R.id.prompt_layout);
				promptPage = (RelativeLayout) stub.inflate();
				// Consuming every touch keeps the views underneath from reacting while the prompt
				// covers them.
				promptPage.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
			((ImageView) promptPage.findViewById(R.id.prompt_view))
					.setImageResource(drawableResourceId);
			Utils.startAnimation(promptPage, AnimationUtils.loadAnimation(
					activity, R.anim.prompt_fade_in), View.VISIBLE);
			promptPage.setTag(R.id.prompt_view_fling_direction, direction);
			promptPage.setTag(R.id.prompt_view_action_id, actionId);

			shown = true;
		} else {
			// When the action is not yet due, this occurrence is counted in ActionRecord instead
			// of showing anything.
			actionRecord.increaseRecord(actionId);
		}

		return shown;
	}

	public boolean dismiss(FlingDirection direction) {
		boolean dismissed = false;
		// Comparing with == is valid here because enum constants are singletons. A fling in the
		// other direction leaves the prompt up.
		if (isShown()
				&& promptPage.getTag(R.id.prompt_view_fling_direction) == direction) {
			Utils.startAnimation(promptPage, AnimationUtils.loadAnimation(
					activity, R.anim.prompt_fade_out), View.GONE);
			// The unboxed id is the tag that show set when it displayed the page.
			int actionId = (Integer) promptPage
					.getTag(R.id.prompt_view_action_id);
			ActionRecord.getInstance(prefHelper, activity).abolishAction(
					actionId);
			dismissed = true;
		}
		return dismissed;
	}

	public boolean isShown() {
		return promptPage != null && promptPage.isShown();
	}

	void destroy(@Observes OnDestroyEvent event) {
		this.activity = null;
	}

	public enum FlingDirection {
		LEFT, RIGHT;
	}

}
