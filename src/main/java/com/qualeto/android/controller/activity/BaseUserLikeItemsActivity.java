/*
 * Shows the items a user has liked by reusing the user updates screen with the LIKED_ITEM list
 * type. Tapping a user there opens that user's profile.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UserUpdateType;

public abstract class BaseUserLikeItemsActivity extends BaseUserUpdatesActivity {

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		onLaunch(savedInstanceState, R.layout.activity_user_updates);
	}
	
	public static void startFrom(Context context, String screenName) {
		startFrom(context, screenName, UserUpdateType.LIKED_ITEM);
	}
	
    @Override
    public void clickOnUser(View view) {
    	// The tapped view's tag must hold the user's screen name as a String.
    	BaseUserActivity.startFrom(this, (String)view.getTag());
    }
    
    @Override
    protected int getNightTheme() {
    	return R.style.UserLikeItemsActivityNight;
    }
}
