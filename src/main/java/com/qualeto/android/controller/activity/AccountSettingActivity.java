/*
 * Manages the signed-in account screen and its logout sequence. After confirmation, logout stops
 * the offline download service and clears unread notification counts. When MainActivity and its
 * read ids exist, it saves those ids first. doLogout then clears user data, tells PushService to
 * stop and starts a new authentication. While that runs, isAuthenticating makes Back, from the key
 * or the top bar, need two presses within Constants.DOUBLE_CLICK_INTERVAL to cancel the task and
 * clear the activity stack.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.SaveReadItemIdsTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.TopBar;

import java.util.LinkedHashSet;
import java.util.Map;

public class AccountSettingActivity extends BaseAccountSettingActivity {
    //services.
    @Inject
    ActivityService activityService;
    @Inject
    FileHelper fileHelper;
    //views.
    @Inject
    private TopBar topBar;

    @Inject
    private AuthenticateTask authenticateTask;
    //other fields.
    private boolean isAuthenticating;
    /**
     * This starts at 0, so the first Back press during authentication never counts as the second
     * one.
     */
    private long lastBackInMillis;


    @Override
    protected void initTopBar() {
        topBar.setTitle(R.string.account_management);
        topBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During re-authentication the top-bar back button follows the same double-press
                // rule as the hardware key.
                if (isAuthenticating) {
                    forceBack();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected int getNightTheme() {
        return R.style.AccountSettingActivityNight;
    }

    public void clickOnLogout(View view) {
        new MessageDialog.ConfirmDialogBuilder(this, R.string.login_out_msg) {
            @Override
            protected void onConfirm() {
                //stop offline download service before logout.
                stopService(Utils.createIntent(AccountSettingActivity.this, R.string.uri_offline_download_service_component, null));
                ((MainApplication) getApplication()).getUnreadNotificationCount().clear();
                // Each of the three branches ends in doLogout, so logout goes ahead whether or not
                // read ids are saved.
                MainActivity mainActivity = (MainActivity) activityService.getMainActivity();
                if (mainActivity != null) {
                    mainActivity.notifyUpdateNotificationCount();
                    Map<String, LinkedHashSet<String>> articleReadIds = mainActivity.getArticleReadIds();
                    if (articleReadIds != null) {
                        // doLogout runs in onFinally, after the write has finished, so the ids are
                        // saved before user data is cleared. onFinally runs even if the save
                        // fails.
                        new SaveReadItemIdsTask(context, fileHelper) {
                            @Override
                            protected void onFinally() throws RuntimeException {
                                super.onFinally();
                                doLogout(context);
                            }
                        }.execute(mainActivity.getArticleReadIds());
                    } else {
                        doLogout(context);
                    }
                } else {
                    doLogout(context);
                }
            }
        }.show();
    }

    /**
     * The order is: clear user data, signal PushService, then re-authenticate. This is called
     * directly from the dialog or from the save task's onFinally.
     */
    final void doLogout(Context context) {
        //clear user data.
        userService.logoutAndClean();
        //stop push service.
        Intent pushService = new Intent(context, PushService.class);
        // startService delivers this intent to PushService with the stop flag set, instead of
        // calling stopService.
        pushService.putExtra("com.qualeto.android.MQTT_STOP", true);
        startService(pushService);
        //re-authenticate.
        reAuthenticate();
    }

    private void reAuthenticate() {
        // This is set before execute so that a Back press during the task goes to forceBack.
        // onFinally clears it whatever the outcome.
        isAuthenticating = true;
        authenticateTask.execute(this, new AuthenticateTask.LoadCallback() {
            @Override
            protected void onSuccess() {
                // With no MainActivity counted, the stack is cleared first. Otherwise
                // FLAG_ACTIVITY_CLEAR_TOP brings the existing MainActivity forward and finishes
                // the activities above it.
                if (activityService.getCount(MainActivity.class) == 0) {
                    activityService.clearActivityStack();
                }
                Intent it = new Intent(AccountSettingActivity.this, MainActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }

            @Override
            protected void onException() {
                authenticateTask.release();
                activityService.clearActivityStack();
            }

            @Override
            protected void onFinally() {
                isAuthenticating = false;
                super.onFinally();
            }
        });
    }

    private void forceBack() {
        // With an interval of 2000 ms and a first press at t=10000, a press at t=11500 cancels,
        // because 12000 > 11500. A press at t=12500 only restarts the window and shows the toast
        // again.
        if (lastBackInMillis + Constants.DOUBLE_CLICK_INTERVAL > System.currentTimeMillis()) {
            authenticateTask.cancel(true);
            activityService.clearActivityStack();
        } else {
            lastBackInMillis = System.currentTimeMillis();
            contextToast.show(R.string.exit_msg, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While authenticating, Back is consumed on both DOWN and UP, but only UP calls forceBack,
        // so each press counts once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isAuthenticating) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                forceBack();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
