/*
 * Renders a list of notification aggregates, each as one recycled row that shows either an article
 * block or a follow summary. getView picks the block by the aggregate's runtime type. An update
 * aggregate gets its title, an optional row naming users who liked the article, and one row per
 * comment group, each inflated fresh into the updates container. An aggregate whose first
 * notification is FOLLOW gets a single line of screen names. Names become spans that open a user
 * screen, or plain colored spans when the name is null. The theme is read from the context, which
 * must implement ThemeContext, and subclasses can supply their own holder and item through the two
 * protected factories.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentNotificationGroup;
import com.qualeto.model.domain.mobile.MobileNotification;
import com.qualeto.model.domain.mobile.MobileNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUpdateNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class BaseNotificationAggregateAdapter extends BaseAdapter {
	private static final Logger logger = new Logger(
            BaseNotificationAggregateAdapter.class);

	protected Context context;
	protected MobileUser loginUser;
	private LayoutInflater inflater;

	protected String anonyousUser;

	private List<MobileNotificationAggregate> notificationAggregates;

	public BaseNotificationAggregateAdapter(Context context,
			MobileUser loginUser) {
		this.context = context;
		this.loginUser = loginUser;
		inflater = LayoutInflater.from(context);
		notificationAggregates = new ArrayList<MobileNotificationAggregate>();
		anonyousUser = context.getString(R.string.anonymous_user);
	}

	public int getCount() {
		return notificationAggregates.size();
	}

	public MobileNotificationAggregate getItem(int position) {
		return notificationAggregates.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the passed list itself rather than a copy, then redraws.
	 */
	public void setNotificationAggregates(
			List<MobileNotificationAggregate> notificationAggregates) {
		this.notificationAggregates = notificationAggregates;
		notifyDataSetChanged();
	}

	public List<MobileNotificationAggregate> getNotificationAggregates() {
		return notificationAggregates;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationAggregateView notificationAggregateView;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.notification_aggregate, null);
			// In Android, setting any click listener, even null, marks the row clickable, so taps
			// on the row are handled by the row rather than passed on as list item clicks.
			convertView.setOnClickListener(null);
			notificationAggregateView = createNotificationAggregateView(convertView);
			convertView.setTag(notificationAggregateView);
		} else {
			// A recycled row may have been hidden by an earlier bind of an unknown aggregate type,
			// so its visibility is restored first.
			convertView.setVisibility(View.VISIBLE);
			notificationAggregateView = (NotificationAggregateView) convertView
					.getTag();
			// displayLikeItem and displayUpdateItem only add child rows, so rows left from the
			// previous bind must be cleared before rebinding.
			notificationAggregateView.updates.removeAllViews();
		}

		MobileNotificationAggregate aggregate = getItem(position);
		// The cast requires the adapter's context to implement ThemeContext.
		ThemeMode themeMode = ((ThemeContext)context).themeMode();
		
		// The update subtype is tested first because it is also a MobileNotificationAggregate and
		// would otherwise fall into the follow branch.
		if (aggregate instanceof MobileUpdateNotificationAggregate) {
			MobileUpdateNotificationAggregate articleAggregate = (MobileUpdateNotificationAggregate) aggregate;

			notificationAggregateView.updateNotificationAggregateContainer
					.setVisibility(View.VISIBLE);
			notificationAggregateView.notificationAggregateContainer
					.setVisibility(View.GONE);
			notificationAggregateView.title.setText(articleAggregate.getItem()
					.getMetadata());
			notificationAggregateView.title.setTag(articleAggregate.getItem());

			int commentNofiticationGroupsCount = articleAggregate
					.getCommentNotificationGroups().size();

			// The like row takes the bottom background only when no comment rows follow it;
			// otherwise it takes the middle one. With 2 comment groups, the like row and group 0
			// get middle, and group 1 gets bottom.
			if (articleAggregate.getItemLikeNotifications().size() > 0) {
			    int bgResId;
                if (commentNofiticationGroupsCount == 0) {
                    if (themeMode.isDayMode()) {
                        bgResId = R.drawable.notification_update_down_bg;
                    } else {
                        bgResId = R.drawable.notification_update_down_bg_night;
                    }
                }
                else {
                    if (themeMode.isDayMode()) {
                        bgResId = R.drawable.notification_update_middle_bg;
                    } else {
                        bgResId = R.drawable.notification_update_middle_bg_night;
                    }
                }
				notificationAggregateView.displayLikeItem(createNotificationItem(inflater,themeMode),
						articleAggregate, bgResId);
			}
			
			for (int i = 0; i < commentNofiticationGroupsCount; i++) {
				MobileCommentNotificationGroup commentNotificationGroup = articleAggregate
						.getCommentNotificationGroups().get(i);
				int bgResId;
				// Only the last comment group gets the bottom background, closing the block
				// visually.
				if (i == commentNofiticationGroupsCount - 1) {
					if (themeMode.isDayMode()) {
                        bgResId = R.drawable.notification_update_down_bg;
                    } else {
                        bgResId = R.drawable.notification_update_down_bg_night;
                    }
				}
				else {
					if (themeMode.isDayMode()) {
                        bgResId = R.drawable.notification_update_middle_bg;
                    } else {
                        bgResId = R.drawable.notification_update_middle_bg_night;
                    }
				}
				notificationAggregateView.displayUpdateItem(
						createNotificationItem(inflater,themeMode), commentNotificationGroup,
						bgResId);
			}
		} else if (aggregate instanceof MobileNotificationAggregate) {
			notificationAggregateView.updateNotificationAggregateContainer
					.setVisibility(View.GONE);
			notificationAggregateView.notificationAggregateContainer
					.setVisibility(View.VISIBLE);
			// The kind of the whole aggregate is judged by its first notification, so the
			// notification list must not be empty.
			if (aggregate.getNotifications().get(0).getType() == MobileNotification.MobileNotificationType.FOLLOW) {
				notificationAggregateView.displayFollow(aggregate
						.getNotifications());
			}
		} else {
			logger.w("Skip an unknown type of MobileNotificationAggregate: "
					+ aggregate.getClass());
			convertView.setVisibility(View.GONE);
		}

		// The skin is applied after the content on every bind, so recycled rows follow the current
		// theme.
		notificationAggregateView.updateSkins(themeMode);
		
		return convertView;
	}

	protected NotificationAggregateView createNotificationAggregateView(
			View convertView) {
		return new NotificationAggregateView(convertView);
	}

	/**
	 * Called once per child row on each bind; items are never reused, so each starts from the
	 * layout's defaults.
	 */
	protected NotificationUpdateItem createNotificationItem(
			LayoutInflater inflater, ThemeMode themeMode) {
		return new NotificationUpdateItem(inflater, themeMode);
	}

	/**
	 * Holds the views of one child row, either a like summary or one comment group.
	 */
	protected class NotificationUpdateItem {
		protected View itemView;
		protected SectionClickableTextView content;
		protected TextView creationTime;
		private TextView commentLikedCount;
		private SectionClickableTextView commentLikeUsers;
		
		NotificationUpdateItem(LayoutInflater inflater, ThemeMode themeMode) {
			itemView = inflater.inflate(
					R.layout.notification_update_item,
					null);
			content = (SectionClickableTextView) itemView
					.findViewById(R.id.comment_content);
			creationTime = (TextView) itemView.findViewById(R.id.creation_time);
			commentLikedCount = (TextView) itemView
					.findViewById(R.id.comment_liked_count);

			commentLikeUsers = (SectionClickableTextView) itemView
					.findViewById(R.id.comment_like_users);
			
			// Night resources are applied only at inflation. Day mode keeps the layout defaults,
			// which is correct because items are rebuilt on every bind.
			if (themeMode == ThemeMode.NIGHT) {
				updateNightModeResources();
			}
		}
		
		private void updateNightModeResources() {
			SkinUtil.updateViewBackgroundResource(commentLikeUsers, R.drawable.ic_notification_update_comment_like_users_bg_night);
			SkinUtil.updateTextColor(content, R.color.notification_aggregate_comment_content_night);
		}
	}

	/**
	 * Row holder that keeps both the article block and the follow line, so getView can show one
	 * and hide the other.
	 */
	protected class NotificationAggregateView extends SkinViewHolder {
		private RelativeLayout updateNotificationAggregateContainer;
		private TextView title;
		private LinearLayout updates;

		private SectionClickableTextView notificationAggregateContainer;

		NotificationAggregateView(View view) {
			super(view);

			updateNotificationAggregateContainer = (RelativeLayout) view
					.findViewById(R.id.update_notification_aggregate_container);
			title = (TextView) view.findViewById(R.id.title);
			updates = (LinearLayout) view.findViewById(R.id.updates);

			notificationAggregateContainer = (SectionClickableTextView) view.findViewById(R.id.notifiaction_aggregate_container);
		}

		/**
		 * Like rows carry no time or like count; subclasses may override this to hide more.
		 */
		protected void omitViews(NotificationUpdateItem updateItem) {
			updateItem.creationTime.setVisibility(View.GONE);
			updateItem.commentLikedCount.setVisibility(View.GONE);
		}

		/**
		 * Builds text of the form "A、B liked this article" from the like notifications' users.
		 */
		public void displayLikeItem(NotificationUpdateItem updateItem,
				MobileUpdateNotificationAggregate articleAggregate,
				int itemBg) {
			SkinUtil.updateViewBackgroundResource(updateItem.itemView, itemBg);

			appendScreenNames(updateItem.content, articleAggregate.getItemLikeNotifications());
			updateItem.content
					.append(" "
							+ context
									.getString(R.string.users_liked_this_article));
			omitViews(updateItem);

			updateItem.commentLikeUsers.setVisibility(View.GONE);
			updates.addView(updateItem.itemView);
		}
		
		public void displayUpdateItem(NotificationUpdateItem updateItem,
				MobileCommentNotificationGroup commentNotificationGroup, int itemBg) {

			MobileCommentDetail commentDetail = commentNotificationGroup
					.getDetail();
			MobileComment comment = commentDetail.getComment();

			// Mentions are scanned in the trimmed comment text.
			String pureContent = comment.getContent().trim();

			Matcher screenNameMatcher = TextUtil.AT_SCREEN_NAME_PATTERN
					.matcher(pureContent);

			int prevEnd = 0;
			// Each match is replaced by a user span for the pattern's group 1 with "@" prepended.
			// The text between matches is copied as is, and prevEnd moves past each match so the
			// tail can be appended after the loop.
			while (screenNameMatcher.find()) {
				updateItem.content.append(pureContent.substring(prevEnd,
						screenNameMatcher.start()));
				appendUserSpan(updateItem.content,
						screenNameMatcher.group(1),
						R.color.highlight_at_user, true);
				prevEnd = screenNameMatcher.end();
			}
			updateItem.content.append(pureContent.substring(prevEnd));

			updateItem.creationTime.setText(Utils.calcDisplayTime(comment
					.getCommentTime()));
			displayLikedNum(updateItem.commentLikedCount, commentDetail);

			List<MobileUser> likedUsers = commentNotificationGroup
					.getLikedUsers();
			// An empty list hides the liked-users line. The non-empty case needs no visibility
			// reset because the item is freshly inflated.
			if (likedUsers.isEmpty()) {
				updateItem.commentLikeUsers.setVisibility(View.GONE);
			} else {
				displayCommentLikeUsers(likedUsers, updateItem.commentLikeUsers);
			}

			// The same comment detail is tagged on three views, so code holding any of them can
			// read the comment back.
			updateItem.content.setTag(commentDetail);
			updateItem.itemView.setTag(commentDetail);
			updateItem.commentLikedCount.setTag(commentDetail);
			
			SkinUtil.updateViewBackgroundResource(updateItem.itemView, itemBg);

			updates.addView(updateItem.itemView);
		}

		/**
		 * The container is reused across recycled rows, so its text is cleared before names are
		 * appended. The displayed time comes from the last notification in the list.
		 */
		public void displayFollow(List<MobileNotification> notifications) {
			notificationAggregateContainer.setText("");
			appendScreenNames(notificationAggregateContainer, notifications);
			notificationAggregateContainer.append(" "
					+ context.getString(R.string.users_follow_me,
							Utils.calcDisplayTime(notifications.get(
									notifications.size() - 1).getTime())));
		}
		
		/**
		 * The theme is read from the view's own context, which must also implement ThemeContext.
		 */
		protected void displayLikedNum(TextView view, MobileCommentDetail commentDetail) {
			TextUtil.setItemLikeCount(view, commentDetail.getLikeCount(), commentDetail.isLikedByLogin(),
			        ((ThemeContext)view.getContext()).themeMode());
		}

		protected void displayCommentLikeUsers(List<MobileUser> likedUsers,
				SectionClickableTextView textView) {
			// Writes the count-bearing prefix first, then the names.
			textView.append(context.getString(
					R.string.users_liked_this_comment, likedUsers.size()));
			appendScreenNames(likedUsers, textView);
		}

		/**
		 * Each call picks between the day and night resource based on themeMode.
		 */
		@Override
		protected void updateResources(ThemeMode themeMode) {
			SkinUtil.updateViewBackgroundResource(title, R.drawable.notification_title_bg, R.drawable.notification_title_bg_night, themeMode);
			SkinUtil.updateTextColor(title, R.color.notification_aggregate_article_title, R.color.notification_aggregate_article_title_night, themeMode);
			SkinUtil.updateViewBackgroundResource(notificationAggregateContainer, R.drawable.round_corner_item_single_bg, R.drawable.notification_aggregate_container_bg_night, themeMode);
			SkinUtil.updateTextColor(notificationAggregateContainer, R.color.notification_aggregate_article_title, R.color.notification_aggregate_article_title_night, themeMode);
		}

		/**
		 * Maps each notification to its event user in order, then reuses the user-list overload.
		 */
		private void appendScreenNames(SectionClickableTextView textView, List<? extends MobileNotification> notifications) {
			List<MobileUser> users = new ArrayList<MobileUser>(
					notifications.size());
			for (MobileNotification n : notifications) {
				users.add(n.getEventUser());
			}
			appendScreenNames(users, textView);
		}

		protected void appendScreenNames(List<MobileUser> users,
				SectionClickableTextView textView) {
		    boolean isDayMode = ((ThemeContext)context).themeMode().isDayMode();
			final int size = users.size();
			for (int i = 0; i < size; ++i) {
				String screenName = users.get(i).getScreenName();
				appendUserSpan(textView, screenName,
				        (isDayMode ? R.color.notification_update_item_screen_name :
				            R.color.notification_update_item_screen_name_night)
				        ,false);
				// The separator goes between names only, so 3 users give "A、B、C".
				if (i < users.size() - 1) {
					textView.append("、");
				}
			}
		}
		
		/**
		 * A null name gets a plain colored span using Utils.getDisplayName. Otherwise the span is
		 * clickable and carries an intent to the user component built from the screen name.
		 */
		protected void appendUserSpan(SectionClickableTextView view, String screenName, int colorResId, boolean atPrefix) {
			if (screenName == null) {
				view.append((atPrefix ? "@" : "")  + Utils.getDisplayName(screenName),
						new SectionClickableTextView.ColorSpan(context, colorResId));
			} else {
				view.append((atPrefix ? "@" : "") + screenName,
						new SectionClickableTextView.SectionClickableSpan(context, colorResId,
								Utils.createIntent(context, R.string.uri_user_component,
										BaseUserActivity.createBundle(screenName))));
			}
		}
	}
}
