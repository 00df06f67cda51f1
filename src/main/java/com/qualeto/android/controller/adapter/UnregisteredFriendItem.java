/*
 * Holds the avatar, name and invite button of one friend-profile row. dispay fills them from a
 * MobileWeiboUserProfile and tags the button with the Weibo screen name so a click handler can
 * read it. The constructor is package-private, so only code in this package builds the holder.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileWeiboUserProfile;

public class UnregisteredFriendItem {
    private ImageView avatar;
    private TextView screenName;
    private Button invite;

    UnregisteredFriendItem(View view) {
        avatar = (ImageView) view.findViewById(R.id.avatar);
        screenName = (TextView) view.findViewById(R.id.screen_name);
        invite = (Button) view.findViewById(R.id.invite);
    }

    public void dispay(ImageLoader imageLoader, MobileWeiboUserProfile userInfo) {
        screenName.setText(userInfo.getWeiboScreenName());
        imageLoader.displayRoundAvatarByUrl(userInfo.getAvatarUrl(), avatar);
        invite.setTag(userInfo.getWeiboScreenName());
    }
}
