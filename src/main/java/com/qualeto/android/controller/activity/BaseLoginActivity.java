/*
 * Routes login actions for authentication screens: subclasses supply the main login click, while
 * the two third-party login buttons and the returning authorization result go to an AccountHelper.
 * The helper is built in onCreate from this activity and the injected ActivityService, so those
 * handlers need onCreate to have run.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.AccountHelper;
import com.qualeto.android.model.service.ActivityService;

public abstract class BaseLoginActivity extends TrackedRoboFragmentActivity {
    protected boolean remainInCurrentActivity;

    protected AccountHelper accountHelper;

    @Inject
    protected ActivityService activityService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountHelper = new AccountHelper(this, activityService);
    }

    @Override
    protected boolean isAuthenticationActivity() {
        return true;
    }

    public abstract void clickOnLogin(View v);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The resource id is narrowed to short, so only a request code equal to its low 16 bits,
        // sign-extended, reaches the helper; other codes go only to the superclass.
        if (requestCode == (short) R.id.request_code_sina_sso) {
            accountHelper.onAuthorizeResult(requestCode, resultCode, data);
        }
    }

    public void clickOnLoginBySina(View v) {
        accountHelper.loginBySina();
    }

    public void clickOnLoginByQQ(View v) {
        accountHelper.loginByQQ();
    }

}
