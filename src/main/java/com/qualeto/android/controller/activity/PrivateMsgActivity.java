/*
 * Hosts PrivateMsgFragment under a private-message title, with a top bar button that opens the
 * receiver picker using request code 51. When a child activity returns RESULT_OK, the fragment's
 * chat list is refreshed. onDataChanged marks this activity's own result as RESULT_OK for its
 * caller. Tapping a user opens that user's page.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.fragment.PrivateMsgFragment;
import com.qualeto.android.view.TopBar;

public class PrivateMsgActivity extends TrackedRoboFragmentActivity implements DataChangeListener {

    @Inject
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_msg);

        topBar.setTitle(R.string.private_msg);

        topBar.addRightButton(themeMode.isDayMode() ? R.drawable.ic_private_msg_create
                : R.drawable.ic_private_msg_create_night, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PrivateMsgActivity.this, PrivateMsgReceiverListActivity.class), 51);
            }
        });
    }

    @Override
    protected int getNightTheme() {
        return R.style.PrivateMsgActivityNight;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any child activity that returns RESULT_OK triggers a
        // refresh.
        if (resultCode == RESULT_OK) {
            PrivateMsgFragment fragment = (PrivateMsgFragment) getSupportFragmentManager().findFragmentById(
                R.id.private_msg_fragment);
            fragment.updateChatInfoList();
        }
    }

    public void clickOnUser(View view) {
        // The tapped view's tag must hold the user's id as a String.
        UserActivity.startFrom(PrivateMsgActivity.this, (String) view.getTag());
    }

    @Override
    public void onDataChanged() {
        // Sets the result now so the caller sees RESULT_OK whenever this activity later finishes.
        setResult(RESULT_OK);
    }

}
