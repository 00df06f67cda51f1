/*
 * Base activity that lets a subclass's setup run only when Utils.shouldBlock allows the current
 * login state. Otherwise it finishes at once, so subclasses put their setup in onAccessibleCreate,
 * not onCreate.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;

public abstract class LoginAccessActivity extends FlingGestureRoboActivity {
	@Inject
	protected UserService userService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is blocked, onAccessibleCreate never runs, so subclass fields set
		// there stay unset.
		if (Utils.shouldBlock(this, userService.isLoggedIn())) {
			finish();
		} else {
			onAccessibleCreate(savedInstanceState);
		}
	}

	protected abstract void onAccessibleCreate(Bundle savedInstanceState);
}
