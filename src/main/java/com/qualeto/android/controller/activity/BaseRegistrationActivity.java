/*
 * Builds a registration form with screen name, email and password fields, and can pre-fill the
 * email from a launch extra that is written back on save so it survives recreation. When the
 * screen name or email field loses focus, that field's tag and text are posted to "reg/validate"
 * on a background task, and any non-empty reply is shown as a toast. The register button first
 * checks all three fields locally and shows only the first error. If the checks pass, it runs a
 * RegistrationTask made by the overridable createRegistrationTask, and onDestroy cancels that
 * task.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.RegistrationTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.util.SafeAsyncTask;

public abstract class BaseRegistrationActivity extends FlingGestureRoboActivity {
	private static final Logger logger = new Logger(BaseRegistrationActivity.class);
	
	/**
	 * The same key is written by startFrom and by onSaveInstanceState and read in onCreate, so the
	 * launch value and the saved value come back the same way.
	 */
	private static final String EXTRA_DEFAULT_EMAIL = "defaultEmail";
	
	private String defaultEmail;
	private EditText screenName;
	private EditText email;
	private EditText password;
	private ValidationTask validationTask;
	private RegistrationTask registrationTask;
	
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private ContextToast contextToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		defaultEmail = Utils.getExtras(savedInstanceState, this).getString(EXTRA_DEFAULT_EMAIL);
		
		setContentView(R.layout.activity_registration);
		
		screenName = (EditText) findViewById(R.id.screen_name);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		// The email field keeps its layout content unless a default email was actually supplied.
		if (defaultEmail != null) {
			email.setText(defaultEmail);
		}
		// One task instance serves both fields. Each run hands its tag and value to a fresh task.
		validationTask = new ValidationTask();

		// Only these two fields are checked against the server; the password is checked only
		// locally when register is tapped.
		OnLostFocusListener onLostFocusListener = new OnLostFocusListener();
		screenName.setOnFocusChangeListener(onLostFocusListener);
		email.setOnFocusChangeListener(onLostFocusListener);
	}

	@Override
	protected int getNightTheme() {
		return R.style.RegistrationActivityNight;
	}

	@Override
	protected boolean isAuthenticationActivity() {
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// This stores the email given at launch, not whatever the user has typed since.
		outState.putString(EXTRA_DEFAULT_EMAIL, defaultEmail);
		super.onSaveInstanceState(outState);
	}
	
	public static void startFrom(Context context, String defaultEmail) {
		Bundle bundle = new Bundle();
		// The key is left out when there is no default, so onCreate reads it back as absent and
		// skips pre-filling.
		if (defaultEmail != null) {
			bundle.putString(EXTRA_DEFAULT_EMAIL, defaultEmail);
		}
		Utils.startActivity(context, R.string.uri_register_component, bundle);
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	public void clickOnBack(View view) {
		finish();
	}
	
	private class OnLostFocusListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				// Each watched field must carry a String tag in the layout, because the tag is
				// sent to the server as the field identifier.
				validationTask.execute((String)v.getTag(), ((EditText)v).getText().toString());
			}
		}
	}

	public void clickOnRegisterBtn(View view) {
		ValidatorHelper validatorHelper = new ValidatorHelper();
		validatorHelper.validate(ValidatorHelper.SCREEN_NAME_VALIDATOR, screenName.getText().toString())
						.validate(ValidatorHelper.EMAIL_VALIDATOR, email.getText().toString())
						.validate(ValidatorHelper.PASSWORD_VALIDATOR, password.getText().toString());
		if (validatorHelper.hasError()) {
			contextToast.show(validatorHelper.getFirstError(), Toast.LENGTH_SHORT);
		} else {
			// The task is built once on the first valid click and reused for later clicks and for
			// cancellation in onDestroy.
			if (registrationTask == null) {
				registrationTask = createRegistrationTask();
			}
			registrationTask.execute(screenName.getText().toString(), email.getText().toString(), password.getText().toString());
		}
	}

	/**
	 * Subclasses override this to supply their own registration task.
	 */
	protected RegistrationTask createRegistrationTask() {
		return new RegistrationTask(this);
	}
	
	private class ValidationTask extends SafeAsyncTask<String> {
		private String tag;
		private String value;
		
		@Override
		public String call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("tag", tag);
			httpParams.put("value", value);
			
			return httpHelper.postAsString("reg/validate", httpParams);
		}

		@Override
		protected void onSuccess(String error) throws Exception {
			if(!StringUtils.isEmpty(error)) {
				contextToast.show(error, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			// Network failures are dropped silently, and every other exception is logged.
			if (!(e instanceof HttpHelper.NetworkErrorException)) {
				logger.e(e);
			}
		}

		/**
		 * The shared instance never holds a tag or value itself, so checks of two fields that run
		 * at once cannot overwrite each other's input.
		 */
		public void execute(String tag, String value) {
			ValidationTask task = new ValidationTask();
			task.tag = tag;
			task.value = value;
			task.execute();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (registrationTask != null) {
			registrationTask.cancel(true);
		}
		super.onDestroy();
	}
}
