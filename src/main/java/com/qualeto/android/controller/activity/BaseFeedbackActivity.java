/*
 * Collects free-text feedback and hands it to a task supplied by the subclass. A TextWatcher
 * reports after every edit whether the box has text, through the subclass's updateBtnState, and
 * the button starts disabled.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BaseSendFeedbackTask;

public abstract class BaseFeedbackActivity extends FlingGestureRoboActivity {

	private EditText editBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		editBox = (EditText) findViewById(R.id.edit_box);
		editBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reads the whole current text rather than the change, so deleting the last
				// character disables the button again.
				updateBtnState(editBox.getText().length() > 0);
			}
		});

		// Disables the button before any typing.
		updateBtnState(false);
	}

	public void clickOnBack(View v) {
		finish();
	}

	public void clickOnSend(View v) {
		// Sends the box's text as the task's argument.
		getSendFeedbackTask().execute(editBox.getText().toString());
	}

	protected abstract BaseSendFeedbackTask getSendFeedbackTask();

	protected abstract void updateBtnState(boolean enabled);
}
