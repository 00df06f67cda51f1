/*
 * Lets the logged-in user edit their screen name, starting from the stored one. Subclasses call
 * updateScreenName. If the text is unchanged, the activity just finishes; otherwise
 * ChangeScreenNameTask posts the new name to "setting/screen_name". A null "error" in the reply
 * means success: the reply's user and cookie replace the stored login info, the activity returns
 * RESULT_OK and finishes. A server error message is shown as a long toast, and a failed request
 * shows a generic failure toast.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseScreenNameSettingActivity extends FlingGestureRoboActivity {

	private EditText editText;
	
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private UserService userService;
	@Inject
	private JacksonMapper jacksonMapper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_name_setting);
        editText = (EditText) findViewById(R.id.edit_box);
        editText.setText(userService.getLoginUserInfo().getUser().getScreenName());
	}
	
	@Override
	protected int getNightTheme() {
		return R.style.ScreenNameSettingActivityNight;
	}
	
	protected void updateScreenName() {
		// The comparison is exact, so "Ann" and "Ann " count as a change and send a request. It
		// also needs the stored screen name to be non-null.
		if (userService.getLoginUserInfo().getUser().getScreenName().equals(editText.getText().toString())) {
			finish();
		} else {
			new ChangeScreenNameTask(this).execute();
		}
	}

	private class ChangeScreenNameTask extends ProgressAsyncTask<String> {
		
		private ChangeScreenNameTask(Context context) {
			super(context);
		}

		@Override
		public String call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("sn", editText.getText().toString());
			JsonNode rootNode = httpHelper.post("setting/screen_name", params);
			// Only a missing or null "error" field counts as success; any error text skips the
			// update and is passed on to onSuccess.
			String error = jacksonMapper.fromJson(rootNode, String.class, "error");
			if (error == null) {
				MobileUser user = jacksonMapper.fromJson(rootNode, MobileUser.class, "loginUser");
				UserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
				// The cookie and user are replaced together and then stored through
				// updateUserInfo, so later reads of the login info see the new name.
				loginUserInfo.setCookie(jacksonMapper.fromJson(rootNode, String.class, "cookie"));
				loginUserInfo.setUser(user);
				userService.updateUserInfo(loginUserInfo);
			}
			return error;
		}

		@Override
		protected void onSuccess(String error) throws Exception {
			if (error == null) {
				// RESULT_OK tells the launching activity that the name really changed.
				setResult(RESULT_OK);
				finish();
			} else {
				contextToast.show(error, Toast.LENGTH_LONG);
			}
		}
		
		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// This runs when the request or parsing throws, as opposed to the server returning an
			// error message.
			contextToast.show(R.string.toast_setting_screenname_failed, Toast.LENGTH_SHORT);
		}
	}
}
