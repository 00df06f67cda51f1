/*
 * Swaps in a registration task that adds one step after the base success handling.
 */
package com.qualeto.android.controller.activity;

import com.qualeto.android.R;
import com.qualeto.android.controller.task.RegistrationTask;

import org.codehaus.jackson.JsonNode;

public class RegistrationActivity extends BaseRegistrationActivity {

	@Override
	protected RegistrationTask createRegistrationTask() {
		return new RegistrationTask(this) {
			@Override
			protected void onSuccess(JsonNode result) throws Exception {
				super.onSuccess(result);
				// Runs only after the inherited onSuccess, and stores TRUE under the
				// show_first_subscription_channel key in the activity's preferences.
				RegistrationActivity.this.prefHelper.save(Boolean.TRUE, R.id.show_first_subscription_channel);
			}
		};
	}
}
