/*
 * Shows and edits a user's email and push notification settings: it fetches both sets from the
 * server when the screen opens and posts them back after each change. onCreate binds the views,
 * hides sections for logged-out or foreign users, then starts LoadNotifyPreferenceTask, which
 * fills the controls and only then attaches the change listeners. Checkbox toggles and choices
 * made in the two radio dialogs write into the shared notifyPreference and re-run one of two
 * reusable save tasks. Every label is read from a string array at an enum's ordinal.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobileEmailFrequency;
import com.qualeto.model.domain.mobile.MobileNotifyPreference;
import com.qualeto.model.domain.mobile.MobileNotifyRangeOption;
import com.qualeto.model.domain.mobile.MobilePushOptions;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.event.EventManager;

/**
 * Subclasses must implement initTopBar, which onCreate calls once the views, label arrays and save
 * tasks are ready. The friend-join and discuss push checkboxes are protected, so subclasses can
 * reach them.
 */
public abstract class BaseNotificationSettingActivity extends FlingGestureRoboActivity {

  /**
   * Stays null until LoadNotifyPreferenceTask succeeds, and stays null for a logged-out user.
   * showSettingDialog checks it before opening any dialog. The dialogs and SetNotifyPreferenceTask
   * read and modify this one shared instance.
   */
  private MobileNotifyPreference notifyPreference;
  private SettingCheckBox emailFollow;
  private TextView emailFollowFrequency;
  private LinearLayout layoutSendFrequency;
  private SettingCheckBox emailPrivateMsg;
  private SettingCheckBox emailAt;
  private TextView notifyItemLike;
  private TextView notifyComment;
  private TextView notifyCommentLike;
  /**
   * Entries are looked up by MobileEmailFrequency ordinal, so the resource array must list labels
   * in the enum's declaration order. For example, if AT_ONCE had ordinal 1, its label would be
   * element 1.
   */
  private String[] emailFollowFrequencyDisplayName;
  /**
   * Indexed by MobileNotifyRangeOption ordinal in the same way, and shared by all three range rows
   * and the range dialog's adapter.
   */
  private String[] notifyRangeOptionDiaplayName;

  @Inject
  private JacksonMapper jacksonMapper;
  @Inject
  private UserService userService;
  @Inject
  private HttpHelper httpHelper;
  @Inject
  private ContextToast contextToast;
  @Inject
  private EventManager eventManager;

  /**
   * Created lazily on the first click on the frequency row, then reused.
   */
  private RadioSelectionDialog<MobileEmailFrequency> emailFrequencyDialog;
  /**
   * One dialog instance serves all three range rows; the row it currently edits is stored inside
   * it.
   */
  private NotifyRangeOptionDialog notifyRangeOptionDialog;

  /**
   * A single instance is created in onCreate and re-executed for every save; its execute first
   * tries to cancel the previous run.
   */
  private SetNotifyPreferenceTask setNotifyPreferenceTask;

  private SettingCheckBox pushNotificationImportant;
  private SettingCheckBox pushNotificationPrivateMsg;
  private SettingCheckBox pushNotificationFollowing;
  private SettingCheckBox pushNotificationAt;
  private SettingCheckBox pushNotificationCommentLiked;
  protected SettingCheckBox pushNotificationFriendJoin;
  protected SettingCheckBox pushNotificationDiscuss;
  /**
   * Used only to set the initial checkbox states. SetPushOptionsTask reads the checkboxes
   * themselves, not this object.
   */
  private MobilePushOptions pushOptions;
  private SetPushOptionsTask setPushOptionsTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before initViews, because every findViewById there looks in it.
    setContentView(R.layout.activity_notification_setting);
    initViews();

    final Resources res = getResources();
    emailFollowFrequencyDisplayName = res.getStringArray(R.array.email_follow_frequency);
    notifyRangeOptionDiaplayName = res.getStringArray(R.array.notify_range_option);

    setNotifyPreferenceTask = new SetNotifyPreferenceTask(this);

    setPushOptionsTask = new SetPushOptionsTask(this);

    initTopBar();
    // A logged-out user sees neither email nor app notification settings, and neither
    // push_setting_layout. The "important" push box then stands alone, so it gets the single
    // rounded background instead of its grouped one. A foreign user loses only the email section.
    if (!userService.isLoggedIn()) {
      findViewById(R.id.email_notification).setVisibility(View.GONE);
      findViewById(R.id.notification_app).setVisibility(View.GONE);
      findViewById(R.id.push_setting_layout).setVisibility(View.GONE);
      SkinUtil.updateViewBackgroundResource(pushNotificationImportant,
          R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night,
          themeMode);
    } else if (userService.getLoginUserInfo().isForeignUser()) {
      findViewById(R.id.email_notification).setVisibility(View.GONE);
    }

    // Runs after the listeners-free views are ready; the listeners are attached only once this
    // load succeeds.
    new LoadNotifyPreferenceTask(this).execute();
  }

  protected abstract void initTopBar();

  @Override
  protected int getNightTheme() {
    return R.style.NotificationSettingActivityNight;
  }

  private void initViews() {
    pushNotificationImportant =
        (SettingCheckBox) findViewById(R.id.push_notification_important);
    pushNotificationPrivateMsg =
        (SettingCheckBox) findViewById(R.id.push_notification_private_msg);
    pushNotificationFollowing =
        (SettingCheckBox) findViewById(R.id.push_notification_following);
    pushNotificationAt = (SettingCheckBox) findViewById(R.id.push_notification_at);
    pushNotificationCommentLiked =
        (SettingCheckBox) findViewById(R.id.push_notification_comment_liked);
    pushNotificationFriendJoin =
        (SettingCheckBox) findViewById(R.id.push_notification_friend_join);
    pushNotificationDiscuss = 
        (SettingCheckBox) findViewById(R.id.push_notification_discuss);
    emailFollow = (SettingCheckBox) findViewById(R.id.follow_me);
    layoutSendFrequency = (LinearLayout) findViewById(R.id.layout_send_frequency);
    emailPrivateMsg = (SettingCheckBox) findViewById(R.id.message_me);
    emailAt = (SettingCheckBox) findViewById(R.id.at_me);
    emailFollowFrequency = (TextView) findViewById(R.id.email_follow_frequency);
    notifyItemLike = (TextView) findViewById(R.id.notify_item_like);
    notifyComment = (TextView) findViewById(R.id.notify_comment);
    notifyCommentLike = (TextView) findViewById(R.id.notify_comment_like);
  }

  /**
   * Guards against use before loading by showing a "please wait" toast while notifyPreference is
   * null. The frequency row opens the email dialog; any other view id opens the shared range
   * dialog. Each dialog starts with the current value's ordinal preselected.
   */
  public void showSettingDialog(View view) {
    if (null == notifyPreference) {
      contextToast.show(R.string.toast_please_wait_util_settings_loaded, 0);
      return;
    }

    final int viewId = view.getId();
    if (viewId == R.id.layout_send_frequency) {
      if (null == emailFrequencyDialog) {
        emailFrequencyDialog =
            new RadioSelectionDialog<MobileEmailFrequency>(this, getString(R.string.send_frequency),
                new RadioSelectionDialog.EnumConverter<MobileEmailFrequency>(MobileEmailFrequency.class), eventManager) {

              @Override
              protected RadioSelectionDialogAdapter<MobileEmailFrequency> getAdapter() {
                return new RadioSelectionDialogAdapter<MobileEmailFrequency>(getContext(),
                    emailFollowFrequencyDisplayName);
              }

              @Override
              protected void onSelected(MobileEmailFrequency option) {
                // Updates the model and the label at once; saving happens in dismiss below.
                notifyPreference.setEmailFollowFrequency(option);
                emailFollowFrequency.setText(emailFollowFrequencyDisplayName[option.ordinal()]);
              }

              // Saves on every close, whether or not an option was picked. This also covers the
              // case where the follow checkbox was just switched on and AT_ONCE was set.
              @Override
              public void dismiss() {
                super.dismiss();
                setNotifyPreferenceTask.execute();
              }
            };
      }
      emailFrequencyDialog.show(notifyPreference.getEmailFollowFrequency().ordinal());
    } else {
      if (null == notifyRangeOptionDialog) {
        notifyRangeOptionDialog =
            new NotifyRangeOptionDialog(this, null,
                new RadioSelectionDialog.EnumConverter<MobileNotifyRangeOption>(MobileNotifyRangeOption.class),
                eventManager);
      }
      // The last else branch takes any id other than item-like and comment, so it covers the
      // comment-like row.
      MobileNotifyRangeOption initOption;
      if (viewId == R.id.item_like_notify) {
        notifyRangeOptionDialog.setTitle(getString(R.string.someone_like_my_article));
        initOption = notifyPreference.getNotifyItemLike();
      } else if (viewId == R.id.comment_notify) {
        notifyRangeOptionDialog.setTitle(getString(R.string.someone_comment_my_article));
        initOption = notifyPreference.getNotifyComment();
      } else {
        notifyRangeOptionDialog.setTitle(getString(R.string.someone_like_my_comment));
        initOption = notifyPreference.getNotifyCommentLike();
      }
      // Passes viewId along so the dialog's onSelected knows which preference field and label to
      // update.
      notifyRangeOptionDialog.show(initOption.ordinal(), viewId);
    }
  }

  /**
   * Loads the server settings with a progress indicator and then populates the screen.
   */
  private class LoadNotifyPreferenceTask extends ProgressAsyncTask<Void> {

    protected LoadNotifyPreferenceTask(Context context) {
      super(context);
    }

    @Override
    public Void call() throws Exception {
      // Notify preferences are fetched only when logged in, while push options are always fetched,
      // so pushOptions is set even when notifyPreference stays null.
      if (userService.isLoggedIn()) {
        notifyPreference =
            httpHelper.get("setting/notify", Collections.<String, Object> emptyMap(),
                MobileNotifyPreference.class, "notifyPref");
      }
      pushOptions =
          httpHelper.get("setting/push", Collections.<String, Object> emptyMap(),
              MobilePushOptions.class, "pushOptions");
      return null;
    }

    @Override
    protected void onSuccess(Void result) throws Exception {
      // The email and range controls are filled only when preferences were loaded. A logged-out
      // user has those sections hidden anyway.
      if (null != notifyPreference) {
        // A NEVER frequency counts as the follow email being off. Any other value turns it on,
        // shows the frequency row and gives the checkbox the upper rounded background so it joins
        // that row.
        final boolean isNever =
            notifyPreference.getEmailFollowFrequency() == MobileEmailFrequency.NEVER;
        emailFollow.setChecked(!isNever);
        if (!isNever) {
          layoutSendFrequency.setVisibility(View.VISIBLE);
          emailFollowFrequency.setText(emailFollowFrequencyDisplayName[notifyPreference
              .getEmailFollowFrequency().ordinal()]);
          SkinUtil.updateViewBackgroundResource(emailFollow, R.drawable.round_corner_item_up_bg,
              R.drawable.round_corner_item_up_bg_night, themeMode);
        }
        // Attached after setChecked so that filling in the loaded state is not treated as a user
        // change.
        emailFollow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
              layoutSendFrequency.setVisibility(View.VISIBLE);
              SkinUtil.updateViewBackgroundResource(emailFollow, R.drawable.round_corner_item_up_bg,
                  R.drawable.round_corner_item_up_bg_night, themeMode);
              // Switching the follow email on always resets the frequency to AT_ONCE and then
              // opens the dialog to let the user change it. Switching it off only hides the row
              // and leaves the stored frequency untouched; the emailFollow flag sent by the save
              // task carries the off state.
              notifyPreference.setEmailFollowFrequency(MobileEmailFrequency.AT_ONCE);
              emailFollowFrequency.setText(emailFollowFrequencyDisplayName[MobileEmailFrequency.AT_ONCE
                  .ordinal()]);
              showSettingDialog(layoutSendFrequency);
            } else {
              layoutSendFrequency.setVisibility(View.GONE);
              SkinUtil.updateViewBackgroundResource(emailFollow,
                  R.drawable.round_corner_item_single_bg,
                  R.drawable.round_corner_item_single_bg_night, themeMode);
            }
            setNotifyPreferenceTask.execute();
          }
        });
        emailPrivateMsg.setChecked(notifyPreference.isEmailPrivateMsg());
        emailAt.setChecked(notifyPreference.isEmailAt());
        // Both boolean email options share one listener, which just re-posts everything.
        final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setNotifyPreferenceTask.execute();
          }
        };
        emailPrivateMsg.setOnCheckedChangeListener(onCheckedChangeListener);
        emailAt.setOnCheckedChangeListener(onCheckedChangeListener);
        notifyItemLike
            .setText(notifyRangeOptionDiaplayName[notifyPreference.getNotifyItemLike().ordinal()]);
        notifyComment
            .setText(notifyRangeOptionDiaplayName[notifyPreference.getNotifyComment().ordinal()]);
        notifyCommentLike
            .setText(notifyRangeOptionDiaplayName[notifyPreference.getNotifyCommentLike().ordinal()]);
      }
      pushNotificationImportant.setChecked(pushOptions.isPushMessage());
      pushNotificationPrivateMsg.setChecked(pushOptions.isPushNewPrivateMsg());
      pushNotificationFollowing.setChecked(pushOptions.isPushNewFollowing());
      pushNotificationAt.setChecked(pushOptions.isPushAt());
      pushNotificationCommentLiked.setChecked(pushOptions.isPushCommentLiked());
      pushNotificationFriendJoin.setChecked(pushOptions.isPushFriendJoin());
      pushNotificationDiscuss.setChecked(pushOptions.getPushDiscuss());

      final CompoundButton.OnCheckedChangeListener onPushSettingChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          setPushOptionsTask.execute();
        }
      };
      // All seven push boxes post the full set of push options on any change; they are wired only
      // after their loaded states are set.
      List<SettingCheckBox> checkBoxes = Arrays.asList(pushNotificationImportant,
          pushNotificationPrivateMsg, pushNotificationFollowing, pushNotificationAt,
          pushNotificationCommentLiked, pushNotificationFriendJoin, pushNotificationDiscuss);
      for (SettingCheckBox pushNotification : checkBoxes) {
        pushNotification.setOnCheckedChangeListener(onPushSettingChangeListener);
      }
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
      contextToast.show(R.string.toast_load_error, 0);
    }

  }

  /**
   * Posts every notify preference as one request. The emailPrivateMsg and emailAt values are first
   * copied from their checkboxes into the model.
   */
  protected class SetNotifyPreferenceTask extends QualetoAsyncTask<Boolean> {

    protected SetNotifyPreferenceTask(Context context) {
      super(context);
    }

    @Override
    public Boolean call() throws Exception {
      notifyPreference.setEmailPrivateMsg(emailPrivateMsg.isChecked());
      notifyPreference.setEmailAt(emailAt.isChecked());
      final Map<String, Object> params = new HashMap<String, Object>();
      params.put("notifyItemLike", notifyPreference.getNotifyItemLike());
      params.put("notifyComment", notifyPreference.getNotifyComment());
      params.put("notifyCommentLike", notifyPreference.getNotifyCommentLike());
      params.put("emailFollowFrequency", notifyPreference.getEmailFollowFrequency());
      // emailFollow is not kept in the model, so it comes straight from the checkbox.
      params.put("emailFollow", emailFollow.isChecked());
      params.put("emailPrivateMsg", notifyPreference.isEmailPrivateMsg());
      params.put("emailAt", notifyPreference.isEmailAt());
      // The reply is parsed into a Boolean under "success". A false result leads to the failure
      // toast in onSuccess.
      return jacksonMapper.fromJson(httpHelper.post("setting/notify", params), Boolean.class,
          "success");
    }

    @Override
    protected void onSuccess(Boolean t) throws Exception {
      if (!t) {
        contextToast.show(R.string.toast_save_failed, 0);
      }
    }

    /**
     * An interrupted run, for example one cancelled by a newer execute, is only logged and shows
     * no toast.
     */
    @Override
    protected void onInterrupted(Exception e) {
      logger.w("Ignore interrupted.");
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
      contextToast.show(R.string.toast_save_failed, 0);
    }

    @Override
    public void execute() {
      // If cancel throws UnsupportedOperationException, the exception is ignored and the new run
      // still starts.
      try {
        // 只保留最后一次修改
        cancel(true);
      } catch (UnsupportedOperationException e) {
      }
      super.execute();
    }
  }

  /**
   * Range dialog whose onSelected routes the choice by selectedViewId to the item-like, comment or
   * comment-like preference.
   */
  private class NotifyRangeOptionDialog extends RadioSelectionDialog<MobileNotifyRangeOption> {
    private int selectedViewId;

    public NotifyRangeOptionDialog(Context context, String title,
        RadioSelectionDialog.ValueConverter<MobileNotifyRangeOption> converter, EventManager eventManager) {
      super(context, title, converter, eventManager);
    }

    @Override
    protected RadioSelectionDialogAdapter<MobileNotifyRangeOption> getAdapter() {
      return new RadioSelectionDialogAdapter<MobileNotifyRangeOption>(getContext(),
          notifyRangeOptionDiaplayName);
    }

    @Override
    protected void onSelected(MobileNotifyRangeOption option) {
      if (selectedViewId == R.id.item_like_notify) {
        notifyPreference.setNotifyItemLike(option);
        notifyItemLike.setText(notifyRangeOptionDiaplayName[option.ordinal()]);
      } else if (selectedViewId == R.id.comment_notify) {
        notifyPreference.setNotifyComment(option);
        notifyComment.setText(notifyRangeOptionDiaplayName[option.ordinal()]);
      } else {
        notifyPreference.setNotifyCommentLike(option);
        notifyCommentLike.setText(notifyRangeOptionDiaplayName[option.ordinal()]);
        
        // Choosing NONE for comment-like notifications also turns off the matching push box, if it
        // is on, and posts the push options. That keeps the push setting in line with the range
        // choice.
        if (option == MobileNotifyRangeOption.NONE
            && pushNotificationCommentLiked.isChecked()) {
          pushNotificationCommentLiked.setChecked(false);
          setPushOptionsTask.execute();
        }
      }
      // The notify preferences are posted for every selection, including the comment-like case
      // above.
      setNotifyPreferenceTask.execute();
    }

    /**
     * selectedViewId must be set before show(initPosition) so that a later onSelected applies to
     * the right row.
     */
    public void show(int initPosition, int viewId) {
      selectedViewId = viewId;
      show(initPosition);
    }

  }

  /**
   * Posts all seven push flags as read from the checkboxes at call time. The reply is handled like
   * SetNotifyPreferenceTask's: false or an exception shows a save-failed toast, while an
   * interruption is only logged.
   */
  protected class SetPushOptionsTask extends QualetoAsyncTask<Boolean> {

    protected SetPushOptionsTask(Context context) {
      super(context);
    }

    @Override
    public Boolean call() throws Exception {
      final Map<String, Object> params = new HashMap<String, Object>();
      params.put("pushMessage", pushNotificationImportant.isChecked());
      params.put("pushNewPrivateMsg", pushNotificationPrivateMsg.isChecked());
      params.put("pushNewFollowing", pushNotificationFollowing.isChecked());
      params.put("pushAt", pushNotificationAt.isChecked());
      params.put("pushCommentLiked", pushNotificationCommentLiked.isChecked());
      params.put("pushFriendJoin", pushNotificationFriendJoin.isChecked());
      params.put("pushDiscuss", pushNotificationDiscuss.isChecked());
      return jacksonMapper.fromJson(httpHelper.post("setting/push", params), Boolean.class,
          "success");
    }

    @Override
    protected void onSuccess(Boolean t) throws Exception {
      if (!t) {
        contextToast.show(R.string.toast_save_failed, 0);
      }
    }

    @Override
    protected void onInterrupted(Exception e) {
      logger.w("Ignore interrupted.");
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
      contextToast.show(R.string.toast_save_failed, 0);
    }

    @Override
    public void execute() {
      // Same cancel-then-run pattern as SetNotifyPreferenceTask.execute: a previous run is
      // cancelled where supported, and the new one always starts.
      try {
        // 只保留最后一次修改
        cancel(true);
      } catch (UnsupportedOperationException e) {
      }
      super.execute();
    }
  }
}
