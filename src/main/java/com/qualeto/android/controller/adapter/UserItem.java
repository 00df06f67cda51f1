/*
 * Holds the views of one user row and fills them from a MobileUser. The three-argument display
 * sets the name, avatar and optional description. The four-argument form calls it, then shows the
 * follow button with an image chosen by following state and day or night theme. The five-argument
 * form calls the four-argument form and then hides the button for the user themselves. The screen
 * name is set as the tag of the avatar and container, and the follow button carries the user and
 * the following flag, so click handlers can read them.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;

public class UserItem {
	private ImageView avatar;

	private TextView screenName;

	private TextView description;

	private ImageButton follow;

	private LinearLayout container;

	public UserItem(View view) {
		avatar = (ImageView) view.findViewById(R.id.avatar);
		screenName = (TextView) view.findViewById(R.id.screen_name);
		description = (TextView) view.findViewById(R.id.description);
		follow = (ImageButton) view.findViewById(R.id.follow);
		container = (LinearLayout) view.findViewById(R.id.container);
	}

	public void display(ImageLoader imageLoader, MobileUser user,
			boolean isFollowing, String discription) {
		display(user, discription, imageLoader);
		follow.setVisibility(View.VISIBLE);
		// The button's context must implement ThemeContext, or this cast throws
		// ClassCastException.
		if (((ThemeContext)follow.getContext()).themeMode().isDayMode()) {
			follow.setImageResource(isFollowing ? R.drawable.follow_cancel_btn
					: R.drawable.follow_btn);
		} else {
			follow.setImageResource(isFollowing ? R.drawable.follow_cancel_btn_night
					: R.drawable.follow_btn_night);
		}
		follow.setTag(user);
		// A keyed tag lets the following flag sit beside the plain tag that holds the user.
		follow.setTag(R.id.user_info_tag, isFollowing);
	}

	public void display(ImageLoader imageLoader, MobileUser user,
			boolean isFollowing, String discription, boolean isSelf) {
		display(imageLoader, user, isFollowing, discription);
		// This must run after the four-argument call, which always sets the button to VISIBLE.
		follow.setVisibility(isSelf ? View.GONE : View.VISIBLE);
	}

	public void display(MobileUser user, String content,
			ImageLoader imageLoader) {
		String screenname = user.getScreenName();
		avatar.setTag(screenname);
		screenName.setText(screenname);
		container.setTag(screenname);
		imageLoader.displayRoundAvatarByName(user.getImageName(), avatar);
		// Only null hides the description; an empty string keeps an empty line visible.
		if (content != null) {
			description.setVisibility(View.VISIBLE);
			description.setText(content);
		} else {
			description.setVisibility(View.GONE);
		}
	}
}
