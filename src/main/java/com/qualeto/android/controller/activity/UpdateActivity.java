/*
 * Shows a pull-to-refresh feed of update entries for a selectable group, chosen from a drop-down
 * under the top bar. onCreate builds the list and its LoadUpdatesTask and adds the friends entry.
 * It then defines a task that reads the cached UpdatesData for the current type and either
 * displays it or starts a full reload. LoadUserDetailInfoTask later appends the user's groups,
 * then the mutual-follow and ungrouped entries. Picking a type updates the title and the load
 * task's type, drops the comment handler and reads that type's cache again. Refresh and load-more
 * gestures call the same load task in REFRESH or LOADMORE mode.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.ChangeCommentUpdatesCallback;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.adapter.TopBarPopupItemAdapter;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.controller.task.LoadUpdatesTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUserGroup;

import org.codehaus.jackson.JsonNode;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

/**
 * 功能简述: 更新Activity 功能详述: 更新页
 *
 */
public class UpdateActivity extends FlingGestureRoboActivity
{

	/**
	 * Fixed popup entries: friends is added first and shown at start; the other two are appended
	 * after the group load finishes.
	 */
	private static final TopBarPopupItem FRIENDS_UPDATE = new TopBarPopupItem(
			"好友动态", null);
	private static final TopBarPopupItem MUTUAL_FOLLOW_UPDATE = new TopBarPopupItem(
			"相互关注");
	private static final TopBarPopupItem NO_GROUP_UPDATE = new TopBarPopupItem(
			"未分组");

	@InjectView(R.id.container)
	private RelativeLayout container;
	@InjectView(R.id.top_bar)
	private RelativeLayout updateTopBar;
	@InjectView(R.id.top_bar_title)
	private TextView title;
	@InjectView(R.id.no_update_hint)
	private TextView noUpdateHint;
	@InjectView(R.id.update_list)
	private XListView updateEntryListView;

	@Inject
	private NetworkHelper networkHelper;

	@Inject
	private ContextToast contextToast;

	/**
	 * Holds the popup entries in display order and remembers the current type. A count of 1 means
	 * only the friends entry exists so far.
	 */
	private TopBarPopupItemAdapter topBarPopupItemAdapter;

	/**
	 * Created in initUpdateEntryList; the cache read and the comment callback both take their file
	 * name from it.
	 */
	private LoadUpdatesTask loadUpdatesTask;

	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;

	@Inject
	private UserService userService;

	@Inject
	private EventManager eventManager;

	@Inject
	private ImageLoader imageLoader;

	/**
	 * Pixel width used both for the popup itself and for centring it under the top bar.
	 */
	private int topBarPopupListWidth;

	@Inject
	private FileHelper fileHelper;

	@Inject
	private ActivityService activityService;

	@Inject
	private ArticlePageFactory articlePageFactory;

	/**
	 * Reused for every type switch; it reads whichever file loadUpdatesTask names at the moment it
	 * runs.
	 */
	private SafeAsyncTask<BaseUpdateEntriesAdapter.UpdatesData> getCurrentUpdateTask;
	private UpdateEntriesAdapter updateEntriesAdapter;
	private CommentHandler commentHandler;
	private PopupWindow updateTypePopup;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		topBarPopupListWidth = getResources().getDimensionPixelSize(
				R.dimen.top_bar_popup_list_width);

		// Must run before getCurrentUpdates, because it creates loadUpdatesTask and
		// updateEntriesAdapter, which the cache task uses.
		initUpdateEntryList();
		topBarPopupItemAdapter = new TopBarPopupItemAdapter(this);
		// 首先显示好友动态
		topBarPopupItemAdapter.add(FRIENDS_UPDATE);
		getCurrentUpdateTask = new SafeAsyncTask<BaseUpdateEntriesAdapter.UpdatesData>()
		{
			public BaseUpdateEntriesAdapter.UpdatesData call() throws Exception
			{
				return fileHelper.read(loadUpdatesTask.getFilename(),
						BaseUpdateEntriesAdapter.UpdatesData.class);
			}

			protected void onSuccess(BaseUpdateEntriesAdapter.UpdatesData storeData) throws Exception
			{
				updateEntryListView.setRefreshTime(
						fileHelper.getFileLastModifiedTime(
								loadUpdatesTask.getFilename(), true));
				// Non-empty cached data is shown at once. An empty cache falls through to a full
				// reload with the loading state showing.
				if (!storeData.getUpdateEntries().isEmpty())
				{
					updateEntriesAdapter.setUpdatesData(storeData);
					updateEntriesAdapter.setImageDisplayPolicy(Utils
							.getLoadThumbnailPolicy(prefHelper, networkHelper));
					updateEntriesAdapter.notifyDataSetChanged();
					// Scrolls to the top and resets auto load-more. Load-more is enabled only when
					// the cached data carries a max action time.
					updateEntryListView.setSelection(0);
					updateEntryListView.resetAutoLoadMoreState();
					updateEntryListView.enableLoadMore((storeData
							.getMaxActionTimeInMs() == null) ? false : true);
				}
				else
				{
					updateEntryListView.showLoadingState();
					loadUpdatesTask.execute(LoadMode.RELOAD);
				}
			};
		};
		// Friends updates are the first type shown.
		getCurrentUpdates(FRIENDS_UPDATE);

		// Group names are appended on success. onFinally appends mutual-follow and ungrouped even
		// if the load fails, so afterwards the list has at least three entries.
		loadUserDetailInfoTask.execute(this, true, new LoadUserDetailInfoTask.LoadCallback()
		{
			@Override
			protected void onSuccess(Context context, UserDetailInfo result)
			{
				for (MobileUserGroup group : result.getGroups())
					topBarPopupItemAdapter.add(new TopBarPopupItem(group
							.getName()));
			}

			@Override
			protected void onFinally()
			{
				topBarPopupItemAdapter.add(MUTUAL_FOLLOW_UPDATE);
				topBarPopupItemAdapter.add(NO_GROUP_UPDATE);
			}

		}, false);
	}

	@Override
	protected int getNightTheme()
	{
		return R.style.UpdateActivityNight;
	}

	/**
	 * 点击喜欢动作
	 * 
	 * @param view
	 */
	public void clickOnLike(View view)
	{
		getCommentHandler().clickOnLike((TextView) view);
	}

	/**
	 * 点击查看全文
	 * 
	 * @param view
	 */
	public void viewFullArticle(View view)
	{
		// The view tag must be an Integer row position.
		int index = (Integer) view.getTag();
		ArticleInfo articleInfo = new ArticleInfo(
				updateEntriesAdapter.getItem(index).getItem());
		// The article page is loaded through the factory before the activity starts. The intent is
		// built on the root activity rather than this one.
		articlePageFactory.get().load(
				articleInfo);
		Intent intent = ArticleActivity.createDefaultIntent(
				activityService.getRootActivity(), articleInfo);

		startActivity(intent);
	}

	/**
	 * 初始化动态列表
	 */
	private void initUpdateEntryList()
	{
		updateEntryListView.setOnRefreshListener(new XListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				loadUpdatesTask.execute(LoadMode.REFRESH);
			}
		});
		updateEntryListView.setOnLoadMoreListener(new XListView.OnLoadMoreListener()
		{
			@Override
			public void onLoadMore()
			{
				loadUpdatesTask.execute(LoadMode.LOADMORE);
			}
		});
		updateEntriesAdapter = new UpdateEntriesAdapter(this, imageLoader,
				userService.getLoginUserInfo().getUser().getScreenName());
		updateEntryListView.setAdapter(updateEntriesAdapter);
		// Runs after the base class has processed the result, then shows the empty hint only when
		// the loaded entry list is empty.
		loadUpdatesTask = new LoadUpdatesTask(this, updateEntryListView)
		{
			protected void onSuccess(JsonNode result) throws Exception
			{
				super.onSuccess(result);
				noUpdateHint.setVisibility(updatesData.getUpdateEntries()
						.isEmpty() ? View.VISIBLE : View.GONE);
			};
		};
	}

	/**
	 * 更新类型切换
	 * 
	 * @param view
	 */
	public void clickOnUpdateTypePopup(View view)
	{
		// With only the friends entry present the groups have not finished loading, so a toast is
		// shown instead of the popup.
		if (topBarPopupItemAdapter.getCount() == 1)
			contextToast.show(R.string.loading_update_groups, 0);
		else
		{
			// Built on first open, after the group entries exist, so the height choice below sees
			// the full count.
			if (updateTypePopup == null)
				initUpdateTypePopup();

			if (updateTypePopup.isShowing())
				updateTypePopup.dismiss();
			else
			{
				// Centres the list under the bar; for example, a 720 px bar and a 300 px list give
				// x = 210. The y offset raises it 7 px.
				int x = (updateTopBar.getWidth() - topBarPopupListWidth) / 2;
				int y = -7;
				updateTypePopup.showAsDropDown(updateTopBar, x, y);
			}
		}
	}

	private void initUpdateTypePopup()
	{
		View view = getLayoutInflater().inflate(R.layout.top_bar_popup_list,
				null);
		ListView updateTypesList = (ListView) view;
		Utils.disableOverScroll(updateTypesList);
		updateTypesList.setAdapter(topBarPopupItemAdapter);
		updateTypesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				TopBarPopupItem updateType = topBarPopupItemAdapter
						.getItem(position);
				// Choosing the type already shown does not reload; the popup still closes after a
				// short delay.
				if (!updateType.equals(topBarPopupItemAdapter
						.getCurrentUpdateType()))
					getCurrentUpdates(updateType);

				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						updateTypePopup.dismiss();
					}
				}, Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS);
			}
		});

		// Height is capped at the max dimension when there are more than 7 entries, otherwise the
		// list wraps its content. The height is fixed once at creation.
		updateTypePopup = new PopupWindow(
				view,
				topBarPopupListWidth,
				topBarPopupItemAdapter.getCount() > 7 ? getResources()
						.getDimensionPixelSize(
								R.dimen.top_bar_popup_list_max_height)
						: ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background plus outside-touchable lets a touch outside the list close the popup.
		updateTypePopup.setBackgroundDrawable(new BitmapDrawable());
		updateTypePopup.setOutsideTouchable(true);
	}

	/**
	 * 刷新当前更新类型的信息
	 */
	private void getCurrentUpdates(TopBarPopupItem updateItem)
	{
		// The type is set on the load task before the cache read runs, because that read uses the
		// task's file name. The comment handler is dropped because it was bound to the previous
		// type's file.
		title.setText(updateItem.getName());
		loadUpdatesTask.setCurrentUpdateTypeItem(updateItem);
		commentHandler = null;
		topBarPopupItemAdapter.setCurrentUpdateType(updateItem);
		getCurrentUpdateTask.execute();
		noUpdateHint.setVisibility(View.GONE);
	}

	public void clickOnComment(View view)
	{
		getCommentHandler().clickOnComment(view);
	}

	private CommentHandler getCommentHandler()
	{
		// Built lazily so its ChangeCommentUpdatesCallback is tied to the file of the type now
		// shown.
		if (commentHandler == null)
			commentHandler = new CommentHandler(this, userService, eventManager,
					loadUserDetailInfoTask, new ChangeCommentUpdatesCallback(
							fileHelper, updateEntriesAdapter,
							loadUpdatesTask.getFilename()));
		return commentHandler;
	}

	public void clickOnUser(View view)
	{
		// The view tag must be the String passed to UserActivity.
		UserActivity.startFrom(this, (String) view.getTag());
	}

	public void clickOnBack(View view)
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		// Closes an open popup so its window does not outlive the activity.
		if (updateTypePopup != null)
			updateTypePopup.dismiss();
		super.onDestroy();
	}

}
