/*
 * Hosts the account-creation screen and carries an optional share request (shareType, title, url)
 * through sign-in. The three values come from the extras bundle, are saved again in
 * onSaveInstanceState, and are handed on to LoginActivity. A ShareFromAppTask posts them after a
 * login callback or after a Sina or QQ OAuth result. Touch events reach the screen-switch detector
 * only while the fragment shows item 0.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.qualeto.android.R;
import com.qualeto.android.controller.AccountHelper;
import com.qualeto.android.controller.fragment.AccountCreationFragment;
import com.qualeto.android.controller.task.ShareFromAppTask;
import com.qualeto.android.util.Utils;

public class AccountCreationActivity extends BaseLoginActivity {
    //views.
    private AccountCreationFragment fragment;

    //extras.
    private Integer shareType;
    private String title;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_creation);

        // dispatchTouchEvent uses this fragment without a null check, so the layout must contain
        // it.
        fragment = (AccountCreationFragment) getSupportFragmentManager().findFragmentById(R.id.account_creation_fragment);

        // When b is null, no share values are set and no login callback is registered here, so a
        // later login shares nothing.
        Bundle b = Utils.getExtras(savedInstanceState, this);
        if (b != null) {
            // A null shareType means there is nothing to share, and every share path checks it
            // first.
            shareType = (Integer) b.getSerializable("shareType");
            title = b.getString("title");
            url = b.getString("url");
            accountHelper.setLoginCallback(new AccountHelper.LoginCallback() {
                @Override
                public void afterLogin() {
                    // The fields are read when afterLogin runs, so values restored after
                    // recreation are the ones shared.
                    if (shareType != null) {
                        new ShareFromAppTask(AccountCreationActivity.this.getApplicationContext()).execute(shareType, title, url);
                    }
                }
            });
        }
    }

    @Override
    protected int getNightTheme() {
        return R.style.AccountCreationActivityNight;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys match the ones onCreate reads, so the share request survives recreation.
        outState.putSerializable("shareType", shareType);
        outState.putString("title", title);
        outState.putString("url", url);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void clickOnLogin(View view) {
        Intent login = new Intent(this, LoginActivity.class);
        // The extras are copied only when there is a share, so otherwise LoginActivity gets none.
        if (shareType != null) {
            login.putExtra("shareType", shareType);
            login.putExtra("title", title);
            login.putExtra("url", url);
        }
        startActivity(login);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these two result codes trigger the share and removeTemporaryActivities. Any other
        // result goes only to super.
        if (resultCode == R.id.result_code_sina_oauth || resultCode == R.id.result_code_qq_oauth) {
            if (shareType != null) {
                new ShareFromAppTask(getApplicationContext()).execute(shareType, title, url);
            }
            activityService.removeTemporaryActivities();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Because && short-circuits, the detector sees the event only on item 0. When it consumes
        // the event, normal dispatch is skipped.
        if (fragment.getCurrnetItem() == 0 && activitySwitchDetector.onTouchEvent(ev)) {
            return true;
        }
        return trackedDispatchTouchEvent(ev);
    }
}
