/*
 * A header view that inflates user_header_view into itself and fills it from a UserDetailInfo:
 * avatar, screen name, description, activity counts and social-app logos. The action button shows
 * the settings drawable for the logged-in user and follow or unfollow for anyone else. Drawables
 * are picked by the day or night mode from the ThemeContext. Subclasses supply only the avatar
 * display step.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;

import java.net.URLEncoder;
import java.util.Map;

public abstract class BaseUserListViewHeader extends RelativeLayout{
    private ImageView avatar;
    private TextView numCommentLikesByOthers;
    private TextView screenName;
    private TextView description;
    private ImageButton button;
    private TextView numLikes;
    private TextView numFollowings;
    private TextView numFans;
    private ImageView sina;
    private ImageView qq;

    private RelativeLayout userHeaderView;

    public BaseUserListViewHeader(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inflated without a parent, so the layout root's own layout params are ignored. The
        // MATCH_PARENT/WRAP_CONTENT params passed to addView apply instead.
        userHeaderView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.user_header_view,
                null);
        this.addView(userHeaderView, layoutParams);

        // These lookups through this find the children of the header that was just added.
        avatar = (ImageView) this.findViewById(R.id.avatar);
        numCommentLikesByOthers = (TextView) this.findViewById(R.id.num_comment_likes_by_others);
        screenName = (TextView) this.findViewById(R.id.screen_name);
        description = (TextView) this.findViewById(R.id.description);
        button = (ImageButton) this.findViewById(R.id.button);
        numLikes = (TextView) this.findViewById(R.id.num_likes);
        numFollowings = (TextView) this.findViewById(R.id.num_followings);
        numFans = (TextView) this.findViewById(R.id.num_fans);
        sina = (ImageView) this.findViewById(R.id.sina);
        qq = (ImageView) this.findViewById(R.id.qq);
    }

    public void displayUserInfo(Context context,
                                ImageLoader imageLoader,
                                UserDetailInfo userDetailInfo,
                                boolean isLoginUser) {
        MobileUser user = userDetailInfo.getUser();
        imageLoader.displayAvatar(user.getImageName(),
                avatar, true);
        displayAvatar(imageLoader, user.getImageName(),avatar);
        screenName.setText(user.getScreenName());
        // Only null falls back to the default description; an empty string is shown as it is.
        description.setText(user.getDescription() == null ? context.getString(R.string.default_description) : user.getDescription());
        MobileUserDetail userDetail = userDetailInfo.getUserDetail();
        numLikes.setText(String.valueOf(userDetail.getNumLikeActivities()));
        numFollowings.setText(String.valueOf(userDetail.getNumFollowings()));
        numFans.setText(String.valueOf(userDetail.getNumFans()));
        numCommentLikesByOthers.setText(String.valueOf(userDetail.getNumCommentLikesByOthers()));
        Map<MobileSocialConnectApp, String> appUserNames = userDetail.getAppUserNames();
        displaySocialConnectAppLogo(appUserNames, qq, MobileSocialConnectApp.QQ);
        displaySocialConnectAppLogo(appUserNames, sina, MobileSocialConnectApp.SINA);
        if (!isLoginUser) {
            updateRelationButton(userDetailInfo.getFollowing());
        } else {
            // getContext() must be a ThemeContext. The theme is read on each call, so the button
            // follows the current mode.
            button.setImageResource(((ThemeContext) getContext()).themeMode().isDayMode() ? R.drawable.user_setting_btn : R.drawable.user_setting_btn_night);
        }
    }

    /**
     * Follow state and theme together pick one of four drawables.
     */
    public void updateRelationButton(boolean isFollowing) {
        if (((ThemeContext) getContext()).themeMode().isDayMode()) {
            button.setImageResource(isFollowing ? R.drawable.user_header_view_follow_cancel_btn
                    : R.drawable.user_header_view_follow_btn);
        } else {
            button.setImageResource(isFollowing ? R.drawable.user_header_view_follow_cancel_btn_night
                    : R.drawable.user_header_view_follow_btn_night);
        }
    }

    /**
     * A subclass hook that gets the same loader, image name and view used for the avatar above.
     */
    protected abstract void displayAvatar(ImageLoader imageLoader,String imageName, ImageView avatar);

    /**
     * The link is the app's base link plus the user name. For non-QQ apps it is "n/" plus the name
     * URL-encoded, so "a b" becomes "n/a+b"; for QQ the name is appended raw. The single-argument
     * URLEncoder.encode uses the platform default charset. The link is stored under user_info_tag
     * for click handling, and apps with no entry are hidden with GONE.
     */
    private void displaySocialConnectAppLogo(Map<MobileSocialConnectApp,String> appUserNames,ImageView image,MobileSocialConnectApp app) {
        if (appUserNames.containsKey(app)) {
            String link = app.getLink();
            if (app != MobileSocialConnectApp.QQ) {
                link += "n/" + URLEncoder.encode(appUserNames.get(app));
            } else {
                link += appUserNames.get(app);
            }
            image.setTag(R.id.user_info_tag, link);
            image.setVisibility(VISIBLE);
        } else {
            image.setVisibility(GONE);
        }
    }
}
