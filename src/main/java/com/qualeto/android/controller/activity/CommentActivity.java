/*
 * Composes and posts a comment, reply, repost or share for one item, with optional sync to linked
 * third-party accounts. The launch extras (or the saved state) choose the mode, and initViews sets
 * the title and starting text to match. It also starts tasks that load the comment-sync flag and
 * the per-app sync list (syncInfos). Each text change recomputes the remaining length through
 * completeComment, so a reply prefix counts toward the limit. clickOnPublish chooses between a
 * warning, a first-comment prompt or a direct AddCommentTask, which posts the text and hands the
 * new comment id back to the caller.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.WeiboBindingHandler;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LoadCommentSyncSettingTask;
import com.qualeto.android.controller.task.LoadSyncSettingTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.controller.task.UpdateCommentSyncSettingTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileThirdPartySyncInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class CommentActivity extends LoginAccessActivity {
	private static final String EXTRA_REPLIED_COMMENT_ID = "rcid";
	private static final String EXTRA_REPLIED_USER_SCREEN_NAME = "replyTo";
	private static final String EXTRA_REPOST_COMMENT = "repostComment";
	private static final String EXTRA_REPLY_TO_WEIBO_SCREEN_NAME = "replyToWeiboScreenName";
	private static final String EXTRA_IS_SHARE = "isShare";
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private ContextToast contextToast;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;
	/**
	 * Mode fields: a non-null replyToWeiboScreenName means repost, a non-null
	 * repliedUserScreenName means reply, and isShare means share.
	 */
	private String repliedUserScreenName;
	private String itemId;
	private String repliedCommentId;
	private String repostComment;
	private String replyToWeiboScreenName;
	private boolean isShare;
	private TextView title;
	private CheckBox syncCheck;
	private TextView remainingTextLength;
	private ImageView sinaSync;
	private ImageView qqSync;
	private ImageView at;
	private ImageView publish;
	private EditText editBox;

	/**
	 * Null until LoadSyncSettingTask succeeds, and filled asynchronously; the views, publish logic
	 * and binding handler all read it.
	 */
	private List<MobileThirdPartySyncInfo> syncInfos;
	private LoadSyncSettingTask loadSyncSettingTask;
	private WeiboBindingHandler weiboBindingHandler;

	private int remainingTextValidColor;
	private int remainingTextValidColorNight;
	private int remainingTextInvalidColor;
	private int remainingTextInvalidColorNight;

	/**
	 * Compared with Utils.getDisplayLength of the completed comment, not with the raw character
	 * count.
	 */
	private static final int MAX_TEXT_LENGTH = 300;

	@Override
	protected int getNightTheme() {
		return R.style.CommentActivityNight;
	}

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		// Reads the same keys that onSaveInstanceState and the startFrom methods write, so a
		// recreated activity keeps its mode and target.
		Bundle extras = Utils.getExtras(savedInstanceState, this);
		itemId = extras.getString("itemId");
		repliedCommentId = extras.getString(EXTRA_REPLIED_COMMENT_ID);
		repliedUserScreenName = extras.getString(EXTRA_REPLIED_USER_SCREEN_NAME);
		repostComment = extras.getString(EXTRA_REPOST_COMMENT);
		replyToWeiboScreenName = extras.getString(EXTRA_REPLY_TO_WEIBO_SCREEN_NAME);
		isShare = extras.getBoolean(EXTRA_IS_SHARE);

		// Day and night colors are resolved once here; updateCommentState picks between them on
		// each keystroke.
		Resources res = getResources();
		remainingTextValidColor = res.getColor(R.color.top_bar_remaining_text_valid);
		remainingTextValidColorNight = res.getColor(R.color.top_bar_remaining_text_valid_night);
		remainingTextInvalidColor = res.getColor(R.color.top_bar_remaining_text_invalid);
		remainingTextInvalidColorNight = res.getColor(R.color.top_bar_remaining_text_invalid_night);

		initViews();
		// Needed because initViews fills the box before the TextWatcher is attached, so prefilled
		// share or repost text would otherwise show no count and a stale publish state; it must
		// run after initViews, which binds publish and remainingTextLength.
		updateCommentState(editBox.getText().toString());
	}

	private void initViews() {
		setContentView(R.layout.activity_comment);
		title = (TextView) this.findViewById(R.id.top_bar_title);
		syncCheck = (CheckBox) this.findViewById(R.id.sync_check);
		remainingTextLength = (TextView) this.findViewById(R.id.remaining_text_length);
		sinaSync = (ImageView) this.findViewById(R.id.sina_sync);
		qqSync = (ImageView) this.findViewById(R.id.qq_sync);
		at = (ImageView) this.findViewById(R.id.at);
		editBox = (EditText) this.findViewById(R.id.edit_box);
		publish = (ImageView) this.findViewById(R.id.publish);
		// Share mode hides the checkbox and the at-user button, forces sync on and also stores
		// that setting through UpdateCommentSyncSettingTask.
		if (isShare) {
			title.setText(R.string.share);
			editBox.setText(R.string.share_hint);
			at.setVisibility(View.GONE);
			syncCheck.setVisibility(View.GONE);
			syncCheck.setChecked(true);
			new UpdateCommentSyncSettingTask(this).execute(true);
			updateSyncState();
		} else {
			// A repost title takes priority over a reply title; with neither name set, the plain
			// comment title is used.
			if (null == replyToWeiboScreenName) {
				if (null == repliedUserScreenName) {
					title.setText(R.string.top_bar_title_comment);
				} else {
					title.setText("回复 " + repliedUserScreenName);
				}
			} else {
				title.setText(R.string.grid_popup_item_name_repost);
			}
			if (null == repostComment) {
				editBox.setHint(R.string.comment_edit_hint);
			} else {
				// For example, replyToWeiboScreenName "bob" and repostComment "nice" give
				// "//@bob:nice".
				String comment = "//@" + replyToWeiboScreenName + ":" + repostComment;
				editBox.setText(comment);
			}

			// The change listener is attached only after the stored value is applied, so
			// setChecked(sync) does not write the same value back.
			new LoadCommentSyncSettingTask(this) {

				@Override
				protected void onSuccess(Boolean sync) throws Exception {
					syncCheck.setChecked(sync);
					syncCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							updateSyncViews();

							new UpdateCommentSyncSettingTask(CommentActivity.this).execute(isChecked);
						}
					});
				}
			}.execute();

			updateSyncState();
		}
		// Attached after any prefill, so only user edits (and later inserts) trigger
		// updateCommentState.
		editBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCommentState(editBox.getText().toString());
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the same keys that onAccessibleCreate reads back.
		outState.putString("itemId", itemId);
		outState.putString(EXTRA_REPLIED_COMMENT_ID, repliedCommentId);
		outState.putString(EXTRA_REPLIED_USER_SCREEN_NAME, repliedUserScreenName);
		outState.putString(EXTRA_REPOST_COMMENT, repostComment);
		outState.putString(EXTRA_REPLY_TO_WEIBO_SCREEN_NAME, replyToWeiboScreenName);
		outState.putBoolean(EXTRA_IS_SHARE, isShare);
		super.onSaveInstanceState(outState);
	}

	/**
	 * A single task instance is created once and executed again on every call.
	 */
	private void updateSyncState() {
		if (null == loadSyncSettingTask) {
			loadSyncSettingTask = new LoadSyncSettingTask(this) {

				@Override
				protected void onSuccess(List<MobileThirdPartySyncInfo> syncInfos) throws Exception {
					CommentActivity.this.syncInfos = syncInfos;
					updateSyncViews();
				}
			};
		}
		loadSyncSettingTask.execute();
	}

	/**
	 * Created lazily and then reused for every binding request and activity result.
	 */
	private WeiboBindingHandler getWeiboBindingHandler() {
		if (null == weiboBindingHandler) {
			weiboBindingHandler = new WeiboBindingHandler(this) {

				@Override
				public void onBound(MobileSocialConnectApp app) {
					// After an account is bound, the whole sync list is reloaded from the server.
					updateSyncState();
				}

				@Override
				protected void afterBound(MobileSocialConnectApp app) {
					// Flips the local sync flag of the matching app without reloading, then
					// redraws the icons.
					for (MobileThirdPartySyncInfo info : syncInfos) {
						if (app == info.getApp()) {
							info.setSync(!info.isSync());
						}
					}
					updateSyncViews();
				}
			};
		}

		return weiboBindingHandler;
	}

	/**
	 * Does nothing until syncInfos is loaded; both icons show only while the checkbox is checked.
	 */
	private void updateSyncViews() {
		if (null != syncInfos) {
			sinaSync.setVisibility(syncCheck.isChecked() ? View.VISIBLE : View.GONE);
			qqSync.setVisibility(syncCheck.isChecked() ? View.VISIBLE : View.GONE);
			for (MobileThirdPartySyncInfo info : syncInfos) {
				// An icon is drawn "on" only when the app is both set to sync and bound; for
				// example, sync true and bound false draws it "off".
				boolean isSyncOn = info.isSync() && info.isBound();
				if (MobileSocialConnectApp.SINA == info.getApp()) {
					if (themeMode.isDayMode()) {
						sinaSync.setImageResource(isSyncOn ? R.drawable.ic_sina_sync_on : R.drawable.ic_sina_sync_off);
					} else {
						sinaSync.setImageResource(isSyncOn ? R.drawable.ic_sina_sync_on_night : R.drawable.ic_sina_sync_off_night);
					}
				} else if (MobileSocialConnectApp.QQ == info.getApp()) {
					if (themeMode.isDayMode()) {
						qqSync.setImageResource(isSyncOn ? R.drawable.ic_qq_sync_on : R.drawable.ic_qq_sync_off);
					} else {
						qqSync.setImageResource(isSyncOn ? R.drawable.ic_qq_sync_on_night : R.drawable.ic_qq_sync_off_night);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The chosen screen name is inserted at the cursor as "@name " (with a trailing space),
		// and the cursor is then placed again.
		if (requestCode == R.id.request_code_at_user_list_activity && resultCode == RESULT_OK) {
			Editable text = editBox.getText();
			text.insert(editBox.getSelectionStart(), "@" + data.getStringExtra("screenName") + " ");
			editBox.setSelection(editBox.getSelectionStart());
		}
		// Every result is also forwarded, so binding flows started by the handler can complete.
		getWeiboBindingHandler().onActivityResult(requestCode, resultCode, data);
	}

	public void clickOnBack(View view) {
		finish();
	}

	public void clickOnPublish(View view) {
		// isSync becomes true when the checkbox is checked and at least one loaded app has its
		// sync flag set; bound state is not checked here.
		boolean isSync = false;
		if (syncCheck.isChecked() && null != syncInfos) {
			for (MobileThirdPartySyncInfo info : syncInfos) {
				if (info.isSync()) {
					isSync = true;
					break;
				}
			}
		}
		// A share needs sync, so without it the user gets a hint, and the list is reloaded if it
		// never arrived.
		if (isShare && !isSync) {
			contextToast.show(R.string.comment_sync_hint, Toast.LENGTH_SHORT);
			if (null == syncInfos) {
				updateSyncState();
			}
		} else if (isSync && !isShare) {
			// In a non-share post with sync, the user's prompts are fetched first, so the
			// first-comment notice can be shown once.
			loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {

				@Override
				protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
					if (!userDetailInfo.getPrompts().contains(MobilePrompt.FIRST_COMMENT)) {
						new UserPromptDialogBuilder(context, R.string.first_action_hint_comment) {

							@Override
							public void onClickButton1() {
								// On confirming, the comment is posted and FIRST_COMMENT is
								// recorded, so later posts skip the dialog.
								new AddCommentTask(this.context).execute();
								new AddPromptTask(this.context).execute(MobilePrompt.FIRST_COMMENT);
							}
						}.show();
					} else {
						new AddCommentTask(context).execute();
					}
				}
			});
		} else {
			// Covers a share with sync and any post without sync.
			new AddCommentTask(this).execute();
		}
	}

	public void clickOnSinaSync(View view) {
		if (!syncInfos.isEmpty()) {
			for (MobileThirdPartySyncInfo info : syncInfos) {
				if (MobileSocialConnectApp.SINA == info.getApp()) {
					// Passes the app's current bound state, so the handler can choose between
					// binding and toggling.
					getWeiboBindingHandler().clickOnSinaWeibo(info.isBound());
				}
			}
		}
	}

	public void clickOnQQSync(View view) {
		if (!syncInfos.isEmpty()) {
			for (MobileThirdPartySyncInfo info : syncInfos) {
				if (MobileSocialConnectApp.QQ == info.getApp()) {
					getWeiboBindingHandler().clickOnQQWeibo(info.isBound());
				}
			}
		}
	}

	private void updateCommentState(String input) {
		// For example, if the completed text measures 305, remainTextLength is -5: the count shows
		// in the invalid color and publish is disabled.
		int inputTextLength = Utils.getDisplayLength(completeComment(input));
		int remainTextLength = MAX_TEXT_LENGTH - inputTextLength;
		// An empty input disables publish even when a reply prefix exists, except in share mode,
		// where an empty text may be sent.
		boolean disabled = (input.length() == 0 && !isShare) || remainTextLength < 0;
		publish.setEnabled(!disabled);
		remainingTextLength.setText(String.valueOf(remainTextLength));
		if (remainTextLength < 0) {
			remainingTextLength.setTextColor(themeMode.isDayMode() ? remainingTextInvalidColor : remainingTextInvalidColorNight);
		} else {
			remainingTextLength.setTextColor(themeMode.isDayMode() ? remainingTextValidColor : remainingTextValidColorNight);
		}
		if (disabled) {
			publish.setImageResource(themeMode.isDayMode() ? R.drawable.ic_top_bar_send_disabled : R.drawable.ic_top_bar_send_disabled_night);
		} else {
			publish.setImageResource(themeMode.isDayMode() ? R.drawable.ic_top_bar_send_enabled : R.drawable.ic_top_bar_send_enabled_night);
		}
	}

	private String completeComment(String input) {
		return (null == repliedUserScreenName ? "" : "@" + repliedUserScreenName + ":") + input;
	}

	public void showAtUserListPage(View view) {
		Utils.startActivityForResult(this, R.string.uri_at_user_list_component, null, R.id.request_code_at_user_list_activity);
	}

	/**
	 * Posts the comment in call(); on success it returns the id to the caller and always finishes
	 * the activity.
	 */
	private class AddCommentTask extends ProgressWithLoginAccessTask<JsonNode> {
		private static final String FIELD_COMMENT_ID = "commentId";

		protected AddCommentTask(Context context) {
			super(context, R.string.progressing_text_comment);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("id", itemId);
			httpParams.put("c", completeComment(editBox.getText().toString()));
			// repliedCommentId is null for plain comments, reposts and shares.
			httpParams.put("rcid", repliedCommentId);
			List<MobileSocialConnectApp> apps = new ArrayList<MobileSocialConnectApp>();
			// sync settings may not have been loaded yet
			if (null != syncInfos) {
				// An app is added only when its sync flag is on and the checkbox is checked.
				for (MobileThirdPartySyncInfo info : syncInfos) {
					if (info.isSync() && syncCheck.isChecked()) {
						apps.add(info.getApp());
					}
					// Rewritten on each pass, so the value from the last pass stands: the app
					// list, or an empty string when no app qualified. With an empty syncInfos, no
					// "app[]" entry is sent.
					httpParams.put("app[]", apps.isEmpty() ? "" : apps);
				}
			}
			return httpHelper.post("comment/add", httpParams);
		}

		@Override
		protected void onSuccess(JsonNode jsonNode) throws Exception {
			if (isShare) {
				contextToast.show(R.string.toast_success_share, Toast.LENGTH_SHORT);
			}
			// A result is set only when the response carries commentId; the caller then receives
			// RESULT_OK with the id, the completed text and rcid.
			if (jsonNode.has(FIELD_COMMENT_ID)) {
				Intent intent = new Intent();
				intent.putExtra("commentId", jsonNode.get(FIELD_COMMENT_ID).getTextValue());
				intent.putExtra("comment", completeComment(editBox.getText().toString()));
				intent.putExtra("rcid", repliedCommentId);
				setResult(RESULT_OK, intent);
			}
			finish();
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// The error message depends on whether this was a share or a comment.
			contextToast.show(isShare ? R.string.toast_fail_share : R.string.toast_comment_error, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Plain comment on an item; the caller gets a result under request_code_comment_activity.
	 */
	public static void startFrom(Activity activity, String itemId) {
		Bundle bundle = new Bundle();
		bundle.putString("itemId", itemId);
		Utils.startActivityForResult(activity, R.string.uri_comment_component, bundle, (short) R.id.request_code_comment_activity);
	}

	/**
	 * A share is started without a request code, so no result returns to the launcher.
	 */
	public static void startForShareFrom(Context context, String itemId) {
		Bundle bundle = new Bundle();
		bundle.putString("itemId", itemId);
		bundle.putBoolean(EXTRA_IS_SHARE, true);
		Utils.startActivity(context, R.string.uri_comment_component, bundle);
	}

	public static void startFrom(Activity activity, String itemId, String rcid, String replyTo) {
		Bundle bundle = new Bundle();
		bundle.putString("itemId", itemId);
		bundle.putString(EXTRA_REPLIED_COMMENT_ID, rcid);
		bundle.putString(EXTRA_REPLIED_USER_SCREEN_NAME, replyTo);
		Utils.startActivityForResult(activity, R.string.uri_comment_component, bundle, (short) R.id.request_code_comment_activity);
	}

	/**
	 * Repost: replyTo is stored only when non-null, so a null value leaves the activity without a
	 * reply prefix.
	 */
	public static void startFrom(Activity activity, String itemId, String replyTo, String repostComment, String replyToWeiboScreenName) {
		Bundle bundle = new Bundle();
		bundle.putString("itemId", itemId);
		if (null != replyTo) {
			bundle.putString(EXTRA_REPLIED_USER_SCREEN_NAME, replyTo);
		}
		bundle.putString(EXTRA_REPOST_COMMENT, repostComment);
		bundle.putString(EXTRA_REPLY_TO_WEIBO_SCREEN_NAME, replyToWeiboScreenName);
		Utils.startActivityForResult(activity, R.string.uri_comment_component, bundle, (short) R.id.request_code_comment_activity);
	}
}
