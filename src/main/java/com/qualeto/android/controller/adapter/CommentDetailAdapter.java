/*
 * Shows a comment thread as alternating chat-style bubbles. Even positions put the avatar on the
 * left and odd ones on the right, and the bubble's background, padding and margins are mirrored to
 * match. The bubble background and the like counter's color and icon depend on whether the comment
 * is the logged-in user's and on the day or night theme. The list given to the constructor is used
 * directly, so add and remove change the caller's list too. The avatar and name are tagged with
 * the screen name, and the like count and bubble with the comment detail.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.List;

public class CommentDetailAdapter extends BaseAdapter {
	
	private List<MobileCommentDetail> commentDetails;
	private ImageLoader imageLoader;
	private String loginUserScreenName;
	private LayoutInflater inflater;
	private String anonymousUserName;
	private int paddingBig;
	private int paddingSmall;
	private int paddingVertical;
	private int itemEndMargin;
	
	/**
	 * The list is kept by reference and must be mutable for add and remove to work.
	 */
	public CommentDetailAdapter(Context context, List<MobileCommentDetail> commentDetails,
			ImageLoader imageLoader, String loginUserScreenName) {
		this.commentDetails = commentDetails;
		this.imageLoader = imageLoader;
		this.loginUserScreenName = loginUserScreenName;
		this.inflater = LayoutInflater.from(context);
		Resources resources = context.getResources();
		this.anonymousUserName = resources.getString(R.string.anonymous_user);
		// Dimensions are resolved once as pixel offsets. The big padding goes on the bubble side
		// nearest the avatar, and itemEndMargin goes on the side away from it.
		paddingBig = resources.getDimensionPixelOffset(R.dimen.dip_22);
		paddingSmall = resources.getDimensionPixelOffset(R.dimen.dip_12);
		paddingVertical = resources.getDimensionPixelOffset(R.dimen.dip_10);
		itemEndMargin = resources.getDimensionPixelOffset(R.dimen.comment_dialog_item_end_margin);
	}

	@Override
	public int getCount() {
		return commentDetails.size();
	}

	@Override
	public MobileCommentDetail getItem(int position) {
		return commentDetails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void add(MobileCommentDetail commentDetail) {
		commentDetails.add(commentDetail);
		notifyDataSetChanged();
	}
	
	/**
	 * location must be within the list's bounds, or List.remove throws IndexOutOfBoundsException.
	 */
	public void remove(int location) {
		commentDetails.remove(location);
		notifyDataSetChanged();
	}

	private static final class CommentDetailItemHolder {
		ImageView avatarRight;
		ImageView avatarLeft;
		TextView screenName;
		TextView commentTime;
		TextView commentContent;
		TextView commentLikedCount;
		RelativeLayout contentContainer;

		CommentDetailItemHolder(View view) {
			avatarRight = (ImageView) view.findViewById(R.id.avatar_right);
			avatarLeft = (ImageView) view.findViewById(R.id.avatar_left);
			screenName = (TextView) view.findViewById(R.id.screen_name);
			commentTime = (TextView) view.findViewById(R.id.comment_time);
			commentContent = (TextView) view.findViewById(R.id.comment_content);
			commentLikedCount = (TextView) view.findViewById(R.id.comment_liked_count);
			contentContainer = (RelativeLayout) view.findViewById(R.id.content_container);
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		CommentDetailItemHolder vholder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.comment_detail_item, parent, false);
			vholder = new CommentDetailItemHolder(view);
			view.setTag(vholder);
		} else {
			vholder = (CommentDetailItemHolder) view.getTag();
		}

		MobileCommentDetail item = getItem(position);
		MobileUser user = item.getComment().getUser();
		String userScreenName = user.getScreenName();
		// loginUserScreenName must be non-null. A comment whose user has a null screen name never
		// counts as the logged-in user's.
		boolean loginUserComment = loginUserScreenName.equals(userScreenName);
        boolean dayMode = ((ThemeContext)view.getContext()).themeMode().isDayMode();

		// Positions 0, 2, 4 go left and 1, 3, 5 go right. The unused avatar is set to GONE every
		// time because recycled rows may have shown it.
		if (position % 2 == 0) {
			vholder.avatarLeft.setVisibility(View.VISIBLE);
			vholder.avatarRight.setVisibility(View.GONE);
			vholder.avatarLeft.setTag(userScreenName);
			imageLoader.displayRoundCornerAvatar(item.getComment().getUser()
					.getImageName(), vholder.avatarLeft);
			if (dayMode) {
				vholder.contentContainer.setBackgroundResource(loginUserComment ?
						R.drawable.dialog_mine_bg_left : R.drawable.dialog_bg_left);
			} else {
				vholder.contentContainer.setBackgroundResource(loginUserComment ?
						R.drawable.dialog_mine_bg_left_night : R.drawable.dialog_bg_left_night);
			}
			// Padding and margins are mirrored per side. The margin is set on the existing layout
			// params, which must be MarginLayoutParams for the cast.
			vholder.contentContainer.setPadding(paddingBig, paddingVertical, paddingSmall, paddingVertical);
			((ViewGroup.MarginLayoutParams)vholder.contentContainer.getLayoutParams()).setMargins(0, 0, itemEndMargin, 0);
		} else {
			vholder.avatarRight.setVisibility(View.VISIBLE);
			vholder.avatarLeft.setVisibility(View.GONE);
			vholder.avatarRight.setTag(userScreenName);
			imageLoader.displayRoundCornerAvatar(item.getComment().getUser()
					.getImageName(), vholder.avatarRight);
			if (dayMode) {
				vholder.contentContainer.setBackgroundResource(loginUserComment ?
						R.drawable.dialog_mine_bg_right : R.drawable.dialog_bg_right);
			} else {
				vholder.contentContainer.setBackgroundResource(loginUserComment ?
						R.drawable.dialog_mine_bg_right_night : R.drawable.dialog_bg_right_night);
			}
			vholder.contentContainer.setPadding(paddingSmall, paddingVertical, paddingBig, paddingVertical);
			((ViewGroup.MarginLayoutParams)vholder.contentContainer.getLayoutParams()).setMargins(itemEndMargin, 0, 0, 0);
		}

		// A null screen name shows the anonymous label, while the tag keeps the raw null.
		vholder.screenName.setText(userScreenName == null ? anonymousUserName : userScreenName);
		vholder.screenName.setTag(userScreenName);
		vholder.commentTime.setText(Utils.calcDisplayTime(item.getComment().getCommentTime()));
		TextUtil.setDialogCommentContent(vholder.commentContent, item.getComment().getContent());
		// The logged-in user's own comments always get the disabled color and icon. Others show
		// the liked or not-liked style from isLikedByLogin, with night variants in night mode.
		int likedColorResId, likedIconId;
		if (dayMode) {
			if (loginUserComment) {
				likedColorResId = R.color.up_count_disabled;
				likedIconId = R.drawable.ic_up_disabled;
			} else {
				likedColorResId = item.isLikedByLogin() ? R.color.up_count : R.color.not_up_count;
				likedIconId = item.isLikedByLogin() ? R.drawable.ic_up : R.drawable.ic_not_up;
			}
		} else {
			if (loginUserComment) {
				likedColorResId = R.color.up_count_disabled_night;
				likedIconId = R.drawable.ic_up_disabled_night;
			} else {
				likedColorResId = item.isLikedByLogin() ? R.color.up_count_night : R.color.not_up_count_night;
				likedIconId = item.isLikedByLogin() ? R.drawable.ic_up_night : R.drawable.ic_not_up_night;
			}
		}
		TextUtil.setCommentLikeCount(vholder.commentLikedCount, item.getLikeCount(), likedColorResId, likedIconId);
		// The comment detail goes on both the like counter and the bubble, so code handling either
		// view gets the item without looking up its position.
		vholder.commentLikedCount.setTag(item);
		vholder.contentContainer.setTag(item);
		
		return view;
	}
}
