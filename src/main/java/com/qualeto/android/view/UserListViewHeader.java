/*
 * Extends the base user list header with a collection count label and round avatars. The count
 * shown depends on whether the header belongs to the signed-in user.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUserDetail;

public class UserListViewHeader extends BaseUserListViewHeader {
	private TextView numCollections;
	public UserListViewHeader(Context context) {
		super(context);
		// Looked up after the super constructor, which must already have placed a view with this
		// id in the hierarchy, or the field is null.
		numCollections = (TextView) findViewById(R.id.num_collections);
	}

	@Override
	public void displayUserInfo(Context context, ImageLoader imageLoader,
			UserDetailInfo userDetailInfo, boolean isAuthUser) {
		super.displayUserInfo(context, imageLoader, userDetailInfo, isAuthUser);
		
		MobileUserDetail userDetail = userDetailInfo.getUserDetail();
		// The signed-in user sees the count of all collection items; others see only the public
		// count.
		numCollections.setText(String.valueOf(isAuthUser ? userDetail.getNumCollectionItems() : userDetail.getNumPublicCollectionItems()));
	}

	protected void displayAvatar(ImageLoader imageLoader, String iconUrl, ImageView imageView) {
		// Avatars are drawn round, loaded by name through the image loader with the true flag.
		imageLoader.displayRoundAvatarByName(iconUrl, imageView, true);
	}
}
