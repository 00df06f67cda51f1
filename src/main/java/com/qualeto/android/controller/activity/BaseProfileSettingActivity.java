/*
 * Edits the logged-in user's profile description with a 100-unit limit measured by
 * Utils.getDisplayLength. A text watcher refreshes a remaining-count label after every edit,
 * coloured valid or invalid for the current day or night theme. saveProfile refuses over-long text
 * and otherwise runs SaveProfileTask, which posts the text and, on a success reply, stores the
 * returned user, sets RESULT_OK and closes the screen.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

public abstract class BaseProfileSettingActivity extends
		FlingGestureRoboActivity {

	private static final int MAX_DESCRIPTION_LENGTH = 100;
	private TextView remainingTextLength;
	private EditText editText;
	private int remainingTextValidColor;
	private int remainingTextInvalidColor;
	private int remainingTextValidColorNight;
	private int remainingTextInvalidColorNight;

	@Inject
	private UserService userService;
	@Inject
	private ContextToast contextToast;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private HttpHelper httpHelper;

	protected SaveProfileTask saveProfileTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_setting);
		Resources res = getResources();
		remainingTextValidColor = res
				.getColor(R.color.top_bar_remaining_text_valid);
		remainingTextValidColorNight = res
				.getColor(R.color.top_bar_remaining_text_valid_night);
		remainingTextInvalidColor = res
				.getColor(R.color.top_bar_remaining_text_invalid);
		remainingTextInvalidColorNight = res
				.getColor(R.color.top_bar_remaining_text_invalid_night);

		initViews();
		// One task instance is created per activity and executed by saveProfile.
		saveProfileTask = new SaveProfileTask(this);
	}

	@Override
	protected int getNightTheme() {
		return R.style.ProfileSettingActivityNight;
	}

	private void initViews() {
		remainingTextLength = (TextView) findViewById(R.id.remaining_text_length);
		String discription = userService.getLoginUserInfo().getUser()
				.getDescription();
		editText = (EditText) findViewById(R.id.edit_box);
		editText.setText(discription);
		// 默认光标在文本的最后方
		editText.setSelection(StringUtils.length(discription));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateRemainingTextLength();
			}
		});

		// Called once up front so the counter is correct before any typing.
		updateRemainingTextLength();
	}

	private void updateRemainingTextLength() {
		int numRemain = getEditTextRemainCount();
		remainingTextLength.setText(String.valueOf(numRemain));
		int color;
		// A negative count means the text is over the limit. Example: a display length of 103
		// shows -3 in the invalid colour.
		if (numRemain < 0) {
			color = themeMode.isDayMode() ? remainingTextInvalidColor
					: remainingTextInvalidColorNight;
		} else {
			color = themeMode.isDayMode() ? remainingTextValidColor
					: remainingTextValidColorNight;
		}
		remainingTextLength.setTextColor(color);
	}

	private int getEditTextRemainCount() {
		// Remaining = 100 minus the display length, which can go negative.
		return MAX_DESCRIPTION_LENGTH
				- Utils.getDisplayLength(editText.getText().toString());
	}

	protected void saveProfile() {
		int numRemain = getEditTextRemainCount();
		// Over-limit text is never sent; only a toast is shown.
		if (numRemain < 0) {
			contextToast.show(R.string.toast_profile_beyong_words,
					Toast.LENGTH_SHORT);
		} else {
			saveProfileTask.execute();
		}
	}
	
	public class SaveProfileTask extends ProgressAsyncTask<JsonNode> {

		public SaveProfileTask(Context context) {
			super(context);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("profile", editText.getText().toString());
			// Sends the current text under the "profile" key to the setting/profile endpoint.
			return httpHelper.post("setting/profile", params);
		}

		@Override
		protected void onSuccess(JsonNode object) throws Exception {
			Boolean success = jacksonMapper.fromJson(object, Boolean.class,
					"success");
			if (success) {
				BaseProfileSettingActivity.this.setResult(RESULT_OK);
				// The reply's "loginUser" holds the updated user, which replaces the local copy
				// before the screen closes.
				MobileUser user = jacksonMapper.fromJson(object,
						MobileUser.class, "loginUser");
				userService.updateUser(user);
				BaseProfileSettingActivity.this.finish();
			} else {
				contextToast.show(R.string.toast_profile_modification_error,
						Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// Any exception during the request gives the same error toast as a false "success"
			// reply.
			contextToast.show(R.string.toast_profile_modification_error,
					Toast.LENGTH_SHORT);
		}
	}
}
