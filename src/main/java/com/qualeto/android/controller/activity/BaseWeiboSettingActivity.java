/*
 * Loads a connected social app's sync settings from the server, shows them in three check boxes
 * and a display-style label, and posts the whole set back whenever one of them changes. onCreate
 * reads the app, builds the views, creates the single reusable save task and then starts the load
 * task. The load task fills the widgets before it attaches their listeners, so restoring the
 * loaded values does not trigger a save. likeFormat and the check box states are the shared state
 * the save task sends. After a successful save the user's detail info is reloaded, and each
 * MobilePrompt the user lacks is added one at a time.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.WeiboSyncStyle;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.event.EventManager;

public class BaseWeiboSettingActivity extends FlingGestureRoboActivity {
    /**
     * Used both as the bundle key for the app and as the "app" request parameter in the load and
     * save calls.
     */
    private static final String EXTRA_APP = "app";

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private EventManager eventManager;
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    protected SettingCheckBox likeArticle;
    protected SettingCheckBox comment;
    protected SettingCheckBox likeComment;
    protected LinearLayout syncLikeItemDownLayout;
    protected TextView displayStyle;
    private SetWeiboSettingTask setWeiboSettingTask;
    private RadioSelectionDialog<WeiboSyncStyle> weiboSyncStyleDialog;
    private String[] weiboDisplayStyle;
    private String likeFormat;
    protected MobileSocialConnectApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app is read from the bundle that Utils.getExtras returns, and onSaveInstanceState
        // stores it under the same key so that it survives recreation.
        this.app = (MobileSocialConnectApp) Utils.getExtras(savedInstanceState, this).getSerializable(EXTRA_APP);
        setContentView(R.layout.activity_weibo_setting);
        // This array is indexed by WeiboSyncStyle ordinal here and in the dialog, so its order
        // must match the order of the enum constants.
        weiboDisplayStyle = getResources().getStringArray(R.array.weibo_display_style);
        initViews();
        // One save task serves every change, and its execute override cancels any save still
        // running before it starts a new one.
        setWeiboSettingTask = new SetWeiboSettingTask(this);
        // Started after initViews because its onSuccess writes into the views found there.
        new LoadWeiboSettingsTask(this).execute();
    }

    @Override
    protected int getNightTheme() {
        return R.style.WeiboSettingActivityNight;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EXTRA_APP, app);
        super.onSaveInstanceState(outState);
    }

    protected void initViews() {
        likeArticle = (SettingCheckBox) findViewById(R.id.like_article);
        comment = (SettingCheckBox) findViewById(R.id.comment);
        likeComment = (SettingCheckBox) findViewById(R.id.like_comment);
        displayStyle = (TextView) findViewById(R.id.display_style);
        syncLikeItemDownLayout = (LinearLayout) findViewById(R.id.sync_like_item_down_layout);
    }

    /**
     * The dialog is built on first use and then kept, and each show preselects the entry for the
     * current likeFormat. Picking a style stores its format, updates the label and saves all
     * settings.
     */
    public void showWeiboSyncStyleDialog(View view) {
        if (weiboSyncStyleDialog == null) {
            weiboSyncStyleDialog = new RadioSelectionDialog<WeiboSyncStyle>(this, getString(R.string.weibo_sync_style),
                    new RadioSelectionDialog.EnumConverter<WeiboSyncStyle>(WeiboSyncStyle.class), eventManager) {
                @Override
                protected void onSelected(WeiboSyncStyle t) {
                    likeFormat = t.getFormat();
                    displayStyle.setText(weiboDisplayStyle[t.ordinal()]);
                    setWeiboSettingTask.execute();
                }

                @Override
                protected RadioSelectionDialogAdapter<WeiboSyncStyle> getAdapter() {
                    return new RadioSelectionDialogAdapter<WeiboSyncStyle>(getContext(), weiboDisplayStyle);
                }
            };
        }
        weiboSyncStyleDialog.show(WeiboSyncStyle.toStyle(likeFormat).ordinal());
    }

    public class LoadWeiboSettingsTask extends ProgressWithLoginAccessTask<JsonNode> {

        public LoadWeiboSettingsTask(Context context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(EXTRA_APP, app);
            return httpHelper.get("tool/apps", params).get("settings");
        }

        @Override
        protected void onSuccess(JsonNode result) throws Exception {
            likeFormat = result.get("likeFormat").asText();
            displayStyle.setText(weiboDisplayStyle[WeiboSyncStyle.toStyle(likeFormat).ordinal()]);
            likeArticle.setChecked(result.get("syncLike").asBoolean());
            // If like sync is already on, the sub-options under it are expanded without saving
            // anything.
            if (likeArticle.isChecked()) {
                afterSyncLikeArticleChecked();
            }
            // The listener is attached only after setChecked, so applying the loaded value does
            // not post it straight back.
            likeArticle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning like sync on reveals the sub-options and opens the style dialog, and
                    // turning it off hides them. A save runs in both cases, and a style picked in
                    // the dialog saves again.
                    if (isChecked) {
                        afterSyncLikeArticleChecked();
                        showWeiboSyncStyleDialog(likeArticle);
                    } else {
                        syncLikeItemDownLayout.setVisibility(View.GONE);
                        SkinUtil.updateViewBackgroundResource(likeArticle, R.drawable.round_corner_item_single_bg,
                                R.drawable.round_corner_item_single_bg_night, themeMode);
                    }
                    setWeiboSettingTask.execute();
                }
            });

            // Comment and comment-like changes need no extra UI work, so both share this listener,
            // which only saves.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setWeiboSettingTask.execute();
                }
            };
            comment.setChecked(result.get("syncComment").asBoolean());
            comment.setOnCheckedChangeListener(onCheckedChangeListener);
            likeComment.setChecked(result.get("syncCommentLike").asBoolean());
            likeComment.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        /**
         * The top-rounded background joins the like item visually to the expanded layout below it,
         * and the single-item background is restored when that layout is hidden.
         */
        private void afterSyncLikeArticleChecked() {
            syncLikeItemDownLayout.setVisibility(View.VISIBLE);
            SkinUtil.updateViewBackgroundResource(likeArticle, R.drawable.round_corner_item_up_bg,
                    R.drawable.round_corner_item_up_bg_night, themeMode);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            // On a load failure only a toast is shown; onSuccess does not run, so no check-change
            // listeners are attached.
            contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
        }

    }

    private class SetWeiboSettingTask extends QualetoAsyncTask<Boolean> {

        private SetWeiboSettingTask(Context context) {
            super(context);
        }

        @Override
        public Boolean call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(EXTRA_APP, app);
            params.put("likeFormat", likeFormat);
            params.put("syncLike", likeArticle.isChecked());
            params.put("syncComment", comment.isChecked());
            params.put("syncCommentLike", likeComment.isChecked());
            return jacksonMapper.fromJson(httpHelper.post("tool/apps", params), Boolean.class,
                    "success");
        }

        @Override
        protected void onSuccess(Boolean t) throws Exception {
            // After a save succeeds, the user detail is reloaded. The prompts list holds every
            // MobilePrompt value minus those the user already has; for example, with four values
            // and one already present, three remain, and they are added one per AddPromptTask run.
            if (t) {
                loadUserDetailInfoTask
                        .execute(context, false, new LoadUserDetailInfoTask.LoadCallback() {
                            @Override
                            protected void onSuccess(Context context, UserDetailInfo t) {
                                final List<MobilePrompt> prompts = new ArrayList<MobilePrompt>(Arrays
                                        .asList(MobilePrompt.values()));
                                prompts.removeAll(t.getPrompts());
                                if (!prompts.isEmpty()) {
                                    new AddPromptTask(context) {
                                        @Override
                                        protected void onSuccess(Void t) throws Exception {
                                            // The finished prompt is dropped and the same task
                                            // runs again on the next one, so the adds happen in
                                            // sequence; the default onSuccess runs only after the
                                            // last one.
                                            prompts.remove(0);
                                            if (!prompts.isEmpty()) {
                                                execute(prompts.get(0));
                                            } else {
                                                super.onSuccess(t);
                                            }
                                        }
                                    }.execute(prompts.get(0));
                                }
                            }
                        }, false);
            } else {
                // A reply with success false is reported the same way as a failed request.
                contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onInterrupted(Exception e) {
            // Interruptions are expected, because execute cancels a running save whenever a newer
            // change arrives.
            logger.w("Ignore interrupted.");
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
        }

        @Override
        public void execute() {
            try {
                cancel(true);
            } catch (UnsupportedOperationException ignore) {
            }
            super.execute();
        }

    }

}
