package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.qualeto.android.R;
import com.qualeto.android.controller.AccountHelper;
import com.qualeto.android.controller.task.ShareFromAppTask;
import com.qualeto.android.util.Utils;

import roboguice.inject.InjectView;

/**
 * Login screen. When opened with a share request, the share is sent only after a successful login.
 */
public class LoginActivity extends BaseLoginActivity {

    @InjectView(R.id.container)
    private RelativeLayout container;
    @InjectView(R.id.email)
    private EditText emailField;
    @InjectView(R.id.password)
    private EditText passwordField;

    private Integer shareType;
    private String title;
    private String url;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it
     *                           is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // The keys read here match the ones onSaveInstanceState writes, so a recreated activity
        // keeps any pending share.
        Bundle bundle = Utils.getExtras(savedInstanceState, this);
        if (bundle != null) {
            shareType = (Integer) bundle.getSerializable("shareType");
            title = bundle.getString("title");
            url = bundle.getString("url");
        }
        // The after-login callback is registered only when a shareType was supplied. Without one,
        // login does no sharing.
        if (shareType != null) {
            accountHelper.setLoginCallback(new AccountHelper.LoginCallback() {
                @Override
                public void afterLogin() {
                    // shareType, title and url are read from the fields when the callback runs,
                    // not when it is registered.
                    new ShareFromAppTask(getApplicationContext()).execute(shareType.intValue(), title, url);
                }
            });
        }
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or
     * onRestoreInstanceState(Bundle) (the {@link android.os.Bundle} populated by this method
     * will be passed to both).
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null shareType is saved as null, so after restore no share callback is registered.
        outState.putSerializable("shareType", shareType);
        outState.putString("title", title);
        outState.putString("url", url);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A Sina or QQ sign-in on the web page ends as in AccountCreationActivity.
        if (resultCode == R.id.result_code_sina_oauth || resultCode == R.id.result_code_qq_oauth) {
            if (shareType != null) {
                new ShareFromAppTask(getApplicationContext()).execute(shareType.intValue(), title, url);
            }
            activityService.removeTemporaryActivities();
        }
    }

    public void clickOnBack(View view) {
        finish();
    }

    @Override
    public void clickOnLogin(View view) {
        accountHelper.login(emailField.getText().toString(), passwordField.getText().toString());
    }

    public void clickOnRegister(View view) {
        accountHelper.register();
    }

    @Override
    protected int getNightTheme() {
        return R.style.LoginActivityNight;
    }

    public static void startFrom(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }
}
