/*
 * Shows whether the current user has linked Sina and QQ weibo accounts and lets them bind one or
 * open its sync settings. On creation and after each binding, user detail info is loaded. Each
 * button then gets its text and its day or night background from whether that app is in
 * appUserNames. A button click reloads the detail info and hands the bound flag for that app to a
 * WeiboBindingHandler. The handler is created lazily and is the same one that receives
 * onActivityResult.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.WeiboBindingHandler;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

public abstract class BaseWeiboBindingActivity extends FlingGestureRoboActivity {

    /**
     * Created on first use and then reused, so the instance that started a binding also gets its
     * activity result.
     */
    private WeiboBindingHandler weiboBindingHandler;
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weibo_binding);

        initTopBar();
        updateBindingState();
    }

    @Override
    protected int getNightTheme() {
        return R.style.WeiboBindingActivityNight;
    }

    private void updateBindingState() {
        loadUserDetailInfoTask.execute(this, true, new LoadUserDetailInfoTask.LoadCallback() {

            @Override
            protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                Map<MobileSocialConnectApp, String> appUserNames = userDetailInfo.getUserDetail().getAppUserNames();
                Button sinaButton = (Button) findViewById(R.id.sina_weibo);
                Button qqButton = (Button) findViewById(R.id.qq_weibo);
                // Bound apps get the sync-setting text with the state-2 background. Unbound apps
                // get the binding text with the state-1 background.
                if (appUserNames.containsKey(MobileSocialConnectApp.SINA)) {
                    sinaButton.setText(R.string.weibo_sync_setting);
                    // Picks the day or the night drawable from the current theme mode.
                    sinaButton.setBackgroundResource(themeMode.isDayMode() ? R.drawable.ic_btn_state_2_bg
                            : R.drawable.ic_btn_state_2_bg_night);

                } else {
                    sinaButton.setText(R.string.unbinding_weibo);
                    sinaButton.setBackgroundResource(themeMode.isDayMode() ? R.drawable.ic_btn_state_1_bg
                            : R.drawable.ic_btn_state_1_bg_night);

                }

                if (appUserNames.containsKey(MobileSocialConnectApp.QQ)) {
                    qqButton.setText(R.string.weibo_sync_setting);
                    qqButton.setBackgroundResource(themeMode.isDayMode() ? R.drawable.ic_btn_state_2_bg
                            : R.drawable.ic_btn_state_2_bg_night);
                } else {
                    qqButton.setText(R.string.unbinding_weibo);
                    qqButton.setBackgroundResource(themeMode.isDayMode() ? R.drawable.ic_btn_state_1_bg
                            : R.drawable.ic_btn_state_1_bg_night);
                }
            }
        });
    }

    private WeiboBindingHandler getWeiboBindingHandler() {
        // Anonymous subclass that refreshes the buttons once binding is done and then opens the
        // setting screen.
        if (weiboBindingHandler == null)
            weiboBindingHandler = new WeiboBindingHandler(this) {
                @Override
                public void onBound(MobileSocialConnectApp app) {
                    updateBindingState();
                    // Binding changed the user's state, so the caller receives RESULT_OK when this
                    // activity finishes.
                    BaseWeiboBindingActivity.this.setResult(Activity.RESULT_OK);
                }

                @Override
                protected void afterBound(MobileSocialConnectApp app) {
                    Bundle extras = new Bundle();
                    extras.putSerializable("app", app);
                    // The bound app travels to the setting screen as the Serializable extra "app".
                    Utils.startActivity(activity, R.string.uri_weibo_setting_component, extras);
                }
            };
        return weiboBindingHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to the handler, creating it first if needed.
        getWeiboBindingHandler().onActivityResult(requestCode, resultCode, data);
    }

    public void clickForSinaAuth(View button) {
        // The flag passed is true only while the clicked button's text is empty.
        loadUserDetailInfoTask.execute(this, ((Button) button).getText().length() == 0,
                new LoadUserDetailInfoTask.LoadCallback() {

                    @Override
                    protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                        // The handler receives whether Sina is already bound and acts on that.
                        getWeiboBindingHandler().clickOnSinaWeibo(
                                userDetailInfo.getUserDetail().getAppUserNames()
                                        .containsKey(MobileSocialConnectApp.SINA));
                    }
                });
    }

    public void clickForQQAuth(View button) {
        loadUserDetailInfoTask.execute(this, ((Button) button).getText().length() == 0,
                new LoadUserDetailInfoTask.LoadCallback() {

                    @Override
                    protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                        // The QQ counterpart of the Sina click, keyed on
                        // MobileSocialConnectApp.QQ.
                        getWeiboBindingHandler().clickOnQQWeibo(
                                userDetailInfo.getUserDetail().getAppUserNames()
                                        .containsKey(MobileSocialConnectApp.QQ));
                    }
                });
    }

    /**
     * Called from onCreate after setContentView, so the subclass can find its views.
     */
    protected abstract void initTopBar();

}
