/*
 * Shows a preview list of one subscription's items and lets the user subscribe or unsubscribe from
 * a top bar button. onCreate reads the subscription info and its list index from saved state or
 * the launch extras, then sets up the top bar icon and the adapter. It then starts
 * LoadSubscriptionPreviewTask, which fetches "subscription/preview", appends the items and
 * refreshes the subscribed flag. The item menu removes a row with an animation and queues it for
 * the collection. A subscription change returns EXTRA_SUBSCRIBED and the index to the activity
 * that called startFrom.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.RemoveArticleItemAnimationEndCallback;
import com.qualeto.android.controller.adapter.ItemInfoListAdapter;
import com.qualeto.android.controller.task.AddCollectionTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.SubscriptionOperationTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ReaderItemPopupDialog;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.event.EventManager;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * 功能简述:
 * 订阅信息预览
 *
 */
public class SubscriptionPreviewActvity extends FlingGestureRoboActivity
{
	/**
	 * Key of the boolean result extra; the same intent also carries "index" so the caller knows
	 * which row changed.
	 */
	public static final String EXTRA_SUBSCRIBED = "subscribed";

	/**
	 * call() reads the id field, so the task must be started through execute(String), which sets
	 * id first.
	 */
	private class LoadSubscriptionPreviewTask extends
			ProgressAsyncTask<JsonNode>
	{

		@Inject
		private HttpHelper httpHelper;

		@Inject
		private JacksonMapper jacksonMapper;

		private String id;

		private LoadSubscriptionPreviewTask(Context context)
		{
			super(context);
		}

		@Override
		public JsonNode call() throws Exception
		{
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("id", id);
			return httpHelper.get("subscription/preview", httpParams);
		}

		public void execute(String id)
		{
			this.id = id;
			execute();
		}

		/**
		 * Parses the "itemEntries" array and the "subscribed" boolean from one response. The
		 * server's flag overwrites subscriptionInfo so the top bar icon matches it.
		 */
		@Override
		protected void onSuccess(JsonNode result) throws Exception
		{
			List<MobileReaderItemEntry> items = jacksonMapper.fromJson(result,
					new TypeReference<ArrayList<MobileReaderItemEntry>>()
					{
					}, "itemEntries");
			subscriptionInfo.setSubscribed(jacksonMapper.fromJson(result,
					Boolean.class, "subscribed"));
			topBar.setRightBtnImageResource(subscriptionInfo.isSubscribed() ? topBarSubscribedResId
					: topBarSubscribeResId);

			// Items are appended, not replaced, so each successful run adds to whatever the list
			// already holds.
			previewAdapter.getReaderModule().getItemEntries().addAll(items);
			previewAdapter.notifyDataSetChanged();
		}

		@Override
		protected void processOwnException(Exception e)
				throws RuntimeException
		{
			contextToast
					.show(R.string.toast_load_subscription_preview_error, 0);
		}

	}

	@Inject
	private EventManager eventManager;

	@InjectResource(R.anim.remove_reader_item_to_left)
	private Animation dislikeAnimation;

	@InjectView(R.id.list_view)
	private ListView listView;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private NetworkHelper networkHelper;

	/**
	 * Created in onCreate; its reader module's entry list is the data that menu, removal and
	 * article handlers all index into.
	 */
	private ItemInfoListAdapter previewAdapter;

	@Inject
	private TopBar topBar;

	private ReaderItemPopupDialog readerItemPopupDialog;

	private AddCollectionTask addCollectionTask;

	private RemoveArticleItemAnimationEndCallback animationEndCallback;

	/**
	 * Position of this subscription in the caller's list, kept only to send back in the result
	 * intent.
	 */
	private int index;

	/**
	 * Set when an article is opened and cleared in onActivityResult, so a second tap cannot start
	 * a second article activity meanwhile.
	 */
	private boolean showingArticle;

	private SubscriptionOperationTask subscriptionOperationTask;
	private MobileSubscriptionInfo subscriptionInfo;

	/**
	 * Theme-dependent drawable ids, chosen in onCreate and reused whenever the subscribed state
	 * changes.
	 */
	private int topBarSubscribedResId;
	private int topBarSubscribeResId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// Both keys match those written by onSaveInstanceState and startFrom, so a fresh launch
		// and a recreated activity read the same values.
		Bundle bundle = Utils.getExtras(savedInstanceState, this);
		index = bundle.getInt("index");
		subscriptionInfo = (MobileSubscriptionInfo) bundle
				.getSerializable("mobileSubscriptionInfo");

		// Icons must be chosen before addRightButton, which uses them for the initial image.
		if (themeMode.isDayMode())
		{
			topBarSubscribedResId = R.drawable.ic_top_bar_subscribed;
			topBarSubscribeResId = R.drawable.ic_top_bar_subscribe;
		}
		else
		{
			topBarSubscribedResId = R.drawable.ic_top_bar_subscribed_night;
			topBarSubscribeResId = R.drawable.ic_top_bar_subscribe_night;
		}
		topBar.setTitle(subscriptionInfo.getSubscription().getName());
		topBar.addRightButton(
				subscriptionInfo.isSubscribed() ? topBarSubscribedResId
						: topBarSubscribeResId, new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						clickOnSubscriptionOperation((ImageView) v);
					}
				});

		previewAdapter = new ItemInfoListAdapter(this, imageLoader);
		listView.setAdapter(previewAdapter);
		previewAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(
				prefHelper, networkHelper));

		// Started only after the adapter is attached, because onSuccess adds to that adapter.
		new LoadSubscriptionPreviewTask(this)
				.execute(subscriptionInfo.getSubscription().getId());
	}

	@Override
	protected int getNightTheme()
	{
		return R.style.SubscriptionPreviewActvityNight;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("index", index);
		outState.putSerializable("mobileSubscriptionInfo", subscriptionInfo);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 点击每一项旁的菜单按钮，弹出菜单；选择稍后阅读时移除该项并加入收藏
	 * 
	 * @param view
	 */
	public void clickOnArticleItemMenu(View view)
	{
		// The view tag must be an Integer holding the row position.
		final int index = (Integer) view.getTag();

		MobileReaderItemEntry itemEntry = previewAdapter.getItem(index);
		final String articleId = itemEntry.getItem().getId();
		// The dialog is built once and reused for every row. Its click handler therefore reads the
		// dialog's own articleItemIndex and articleId, which show() supplies, not the locals
		// captured on first creation.
		if (readerItemPopupDialog == null)
			readerItemPopupDialog = new ReaderItemPopupDialog(
					this,
					Arrays.asList(R.string.read_it_later),
					eventManager)
			{
				@Override
				protected void onPopupItemClicked(View view, int position)
				{
					// The row is animated out first, then the article is added to the collection
					// under the "read it later" label.
					removeItem(articleItemIndex);

					if (addCollectionTask == null)
						addCollectionTask = new AddCollectionTask(getContext());

					addCollectionTask.execute(this.articleId,
							getString(R.string.read_it_later));
				}
			};
		readerItemPopupDialog.show(view, index, articleId);
	}

	/**
	 * 阅读原文
	 * 
	 * @param view
	 */
	public void viewFullArticle(View view)
	{
		// Ignores repeat taps until the article activity returns.
		if (showingArticle)
			return;
		showingArticle = true;

		int index = (Integer) view.getTag();
		ArticleInfo articleInfo = new ArticleInfo((MobileItemEntry) previewAdapter.getReaderModule().getItemEntries()
				.get(index));
		Intent intent = ArticleActivity
				.createDefaultIntent(this, articleInfo);
		// The result comes back to onActivityResult, which clears showingArticle.
		startActivityForResult(intent, R.id.request_code_article_activity);
	}

	private void clickOnSubscriptionOperation(final ImageView view)
	{
		// Built once and reused. After super.onSuccess runs, the current subscribed flag and index
		// are returned with RESULT_OK, and the button image is swapped to match.
		if (subscriptionOperationTask == null)
		{
			subscriptionOperationTask = new SubscriptionOperationTask(this)
			{
				@Override
				protected void onSuccess(Void result) throws Exception
				{
					super.onSuccess(result);

					Intent intent = new Intent();
					intent.putExtra(EXTRA_SUBSCRIBED,
							subscriptionInfo.isSubscribed());
					intent.putExtra("index", index);
					setResult(RESULT_OK, intent);

					view.setImageResource(subscriptionInfo.isSubscribed() ? topBarSubscribedResId
							: topBarSubscribeResId);
				}
			};
		}
		subscriptionOperationTask.execute(subscriptionInfo);
	}

	/**
	 * 移除栏目中的项
	 * 
	 * @param articleItemIndex
	 */
	private void removeItem(int articleItemIndex)
	{
		// Child views are numbered from the first visible row. For example, item 12 with first
		// visible row 10 is child 2.
		int firstVisiblePos = listView.getFirstVisiblePosition();
		View itemView = listView.getChildAt(articleItemIndex - firstVisiblePos);

		if (animationEndCallback == null)
			animationEndCallback = new RemoveArticleItemAnimationEndCallback()
			{
				@Override
				public void onAnimationEnd()
				{
					previewAdapter.getReaderModule().getItemEntries()
							.remove(this.articleItemIndex);
					previewAdapter.notifyDataSetChanged();
				}
			};
		Utils.startRemoveArticleItemAnimation(itemView, dislikeAnimation,
				articleItemIndex, animationEndCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only the article request clears the guard; other results leave it unchanged.
		if (requestCode == R.id.request_code_article_activity)
			showingArticle = false;
	}

	/**
	 * Launches with request code 95. The extras use the keys onCreate reads.
	 */
	public static void startFrom(Activity activity,
			MobileSubscriptionInfo mobileSubscriptionInfo, int index)
	{
		Intent intent = new Intent(activity, SubscriptionPreviewActvity.class);
		intent.putExtra("mobileSubscriptionInfo", mobileSubscriptionInfo);
		intent.putExtra("index", index);
		activity.startActivityForResult(intent, 95);
	}

}
