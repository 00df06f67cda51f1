/*
 * Base for about screens: it inflates the shared about layout, lets the subclass set up its top
 * bar, and supplies the night-mode style.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.qualeto.android.commons.R;

public abstract class BaseAboutActivity extends FlingGestureRoboActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_about);
				initTopBar();
		}
		
		@Override
		protected int getNightTheme() {
				return R.style.AboutActivityNight;
		}

		protected abstract void initTopBar();
}
