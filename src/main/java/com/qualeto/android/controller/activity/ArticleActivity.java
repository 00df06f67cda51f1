/*
 * Article detail screen built on BaseArticleActivity that adds collection actions: adding to a
 * chosen folder, a read-it-later shortcut, and removing or moving the item when it was opened from
 * a collection list. The folder name and the collection-page origin come from the launch extras or
 * the saved state. They decide whether a remove button is inflated and which menu entries are
 * hidden. Results from child screens (comments, folder selection, share, gallery) become a
 * RESULT_OK intent whose flags tell the caller what changed.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.qualeto.android.R;
import com.qualeto.android.controller.task.AddCollectionTask;
import com.qualeto.android.controller.task.MoveCollectionItemsTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.ActionRecord;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ShareDialog;
import com.qualeto.android.view.TipDialog;

import org.apache.commons.lang.StringUtils;

public class ArticleActivity extends BaseArticleActivity {

		public static final String EXTRA_IS_FROM_COLLECTION_PAGE = "isFromCollectionPage";

		public static final String EXTRA_FOLDER_NAME = "fn";

		/**
		 * The flag values 2, 4 and 8 are separate bits, so addFlags can combine several of them in
		 * one result and the caller can test each one on its own.
		 */
		public static final int FLAG_REMOVE_COLLECTION = 2;

		public static final int FLAG_MOVE_COLLECTION = 4;

		public static final int FLAG_LOGIN_UPDATE = 8;

		// 是从收藏列表直接进入文章详情的
		private boolean isFromCollectionPage;

		// 文件夹的名称
		private String fn;

		private AddCollectionTask addCollectionTask;

		private ImageView removeReadItLater;

		/**
		 * Login state captured in onCreate; it is compared after the comment screen returns, to
		 * detect a login that happened while the article was open.
		 */
		private boolean isPrevLogin;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				Bundle extras = Utils.getExtras(savedInstanceState, this);
				// Without extras, isFromCollectionPage stays false and fn stays null, so the item
				// is not treated as read-it-later.
				if (extras != null) {
					isFromCollectionPage = extras
							.getBoolean(EXTRA_IS_FROM_COLLECTION_PAGE);
					fn = extras.getString(EXTRA_FOLDER_NAME);
					// The remove button is inflated only for read-it-later items. clickOnNightMode
					// touches it under the same check, so it is never used while null.
					if (isReadItLaterItem()) {
						removeReadItLater = (ImageView) ((ViewStub) findViewById(R.id.remove_read_it_later))
								.inflate();
					}
				}
				isPrevLogin = userService.isLoggedIn();
				ActionRecord actionRecord = ActionRecord.getInstance(prefHelper,
						this);
				// The tip sits at the top-bar height minus the dip_8 dimension, so it overlaps the
				// bar slightly.
				if (actionRecord.shouldTrigger(
						R.id.show_like_article_prompt, true)) {
						// 显示喜欢文章的提示
						int tipDialogTop = getResources()
								.getDimensionPixelSize(R.dimen.top_bar_height)
								- getResources().getDimensionPixelSize(
										R.dimen.dip_8);
						new TipDialog(this,
								R.style.PopupDialog_LikeArticlePrompt)
								.show(tipDialogTop);
				}
		}

		private boolean isReadItLaterItem() {
				// StringUtils.equals is null-safe, so a missing folder name just yields false.
				return StringUtils.equals(fn,
						ChannelItem.READ_IT_LATER.getName());
		}

		@Override
		protected View createMoreDialogView() {
				View moreDialogView = super.createMoreDialogView();
				// An item already in the read-it-later folder cannot be added to it again, so that
				// entry and its divider are hidden.
				if (isReadItLaterItem()) {
					moreDialogView.findViewById(R.id.divider_line_2)
							.setVisibility(View.GONE);
					moreDialogView.findViewById(R.id.read_it_later)
							.setVisibility(View.GONE);
				}
				return moreDialogView;
		}

		@Override
		protected ArticleInfo getArticleInfo(Bundle savedInstanceState) {
				ArticleInfo articleInfo = super.getArticleInfo(savedInstanceState);
				// The URI is used only when the base class found no article. It also requires a
				// successful authentication check and a URI with an id. Otherwise null is
				// returned, and the title may be null.
				if (articleInfo == null) {
					if (!userService.checkAuthentication()) {
						return articleInfo;
					}
					// 从 Intent 的 Uri 参数中读取文章信息
					Intent intent = getIntent();
					Uri uri = intent.getData();
					if (uri == null) {
						return articleInfo;
					}
					String itemId = uri
							.getQueryParameter("id");
					if (itemId == null) {
						return articleInfo;
					}
					articleInfo = new ArticleInfo(itemId,
							uri.getQueryParameter("title"));
				}
				return articleInfo;
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
				// Saved so that a recreated activity restores the same origin and folder in
				// onCreate.
				outState.putBoolean(EXTRA_IS_FROM_COLLECTION_PAGE,
						isFromCollectionPage);
				outState.putString(EXTRA_FOLDER_NAME, fn);
				super.onSaveInstanceState(outState);
		}

		@Override
		protected void back() {
				// 如果 MainActivity 不存在则重新启动
				if (activityService.getMainActivity() == null)
					MainActivity.startFrom(this);
				super.back();
		}

		/**
		 * Created once and reused by both the read-it-later action and folder collection.
		 */
		private AddCollectionTask getAddCollectionTask() {
				if (addCollectionTask == null) {
					addCollectionTask = new AddCollectionTask(this);
				}
				return addCollectionTask;
		}

		public void clickOnReadItLater(View view) {
				// The second argument is the localized read_it_later string, used as the target
				// folder.
				getAddCollectionTask().execute(articleInfo.getItemId(),
						getString(R.string.read_it_later));
				dismissMoreDialog();
		}

		public void clickOnRemoveReadItLater(View view) {
				Bundle extras = new Bundle();
				// The caller receives the list position and item id under FLAG_REMOVE_COLLECTION,
				// and the activity finishes right away.
				extras.putInt("index", index);
				extras.putString("itemId",
						articleInfo.getItemId());
				setResultFlag(extras, FLAG_REMOVE_COLLECTION);
				finish();
		}

		public void clickOnCollect(View view) {
				// Stops here when verifyLogin reports no login, so getLoginUserInfo below is
				// reached only when logged in.
				if (!Utils.verifyLogin(this, userService.isLoggedIn())) {
					return;
				}
				Intent intent = new Intent(this,
						CollectionFolderSelectionActivity.class);
				intent.putExtra("selectFolder",
						true);
				intent.putExtra("screenName", userService
						.getLoginUserInfo().getUser().getScreenName());
				startActivityForResult(intent,
						R.id.request_code_collection_folder_selection_activity);
				dismissMoreDialog();
		}

		@Override
		public void clickOnNightMode(View view) {
				super.clickOnNightMode(view);
				if (isReadItLaterItem()) {
					// Restyles the remove button for the current themeMode after the base class
					// switches the theme.
					SkinUtil.updateViewBackgroundResource(removeReadItLater,
							R.drawable.top_bar_image_btn_bg,
							R.drawable.top_bar_image_btn_bg_night, themeMode);
					SkinUtil.updateImageResource(removeReadItLater,
							R.drawable.ic_article_top_bar_remove_read_it_later,
							R.drawable.ic_article_top_bar_remove_read_it_later_night,
							themeMode);
				}
		}

		@Override
		protected ShareDialog createShareDialog(String weixinAppId) {
				return new ShareDialog(this, articleInfo, weixinAppId,
						fileHelper) {
						@Override
						protected void showToast(String text) {
								ArticleActivity.this.showTopBarToast(text);
						}

						@Override
						protected boolean shouldOmitShareItem(int id) {
								// Returning false for every id keeps all share entries.
								return false;
						}
				};
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
				if (resultCode == RESULT_OK) {
					switch (requestCode) {
						case R.id.request_code_comment_fragment_activity:
							// Both counts default to 0 when the comment screen omits them, and the
							// current like state is kept as is.
							long numUsersCommentIt = data.getLongExtra(
									"numUsersCommentIt",
									0);
							long numWeiboCommentIt = data.getLongExtra(
									"numWeiboCommentIt",
									0);
							updateArticleInfoAndDisplay(articleInfo
									.isLikedByLoginUser(), numUsersCommentIt,
									numWeiboCommentIt);
							if (!isPrevLogin && userService.isLoggedIn()) {
									// 之前未登陆，现在已登陆
									setResultFlag(null, FLAG_LOGIN_UPDATE);
							}
							break;
						case R.id.request_code_collection_folder_selection_activity:
							final String folderId = data.getStringExtra("folderId");
							// When opened from a collection, the item is moved from folder fn to
							// the chosen folder, and its index is reported only after the move
							// succeeds. Otherwise it is added to the chosen folder.
							if (isFromCollectionPage) {
									// 从收藏列表页面进文章详情页面
									new MoveCollectionItemsTask(this) {
											@Override
											protected void onSuccess(Void result)
											throws Exception {
													super.onSuccess(result);
													Bundle extras = new Bundle();
													extras.putInt("index", index);
													setResultFlag(
															extras,
															FLAG_MOVE_COLLECTION);
											}
									}.execute(fn, articleInfo.getItemId(),
											folderId);
							} else {
									getAddCollectionTask().execute(
											articleInfo.getItemId(), folderId);
							}
							break;
						case R.id.request_code_share_activity:
						case R.id.request_code_image_gallery_activity:
							// Share and gallery results are always reported as a possible login
							// change.
							setResultFlag(null, FLAG_LOGIN_UPDATE);
							break;
						default:
							break;
					}
				}
		}

		private void setResultFlag(Bundle extras, int flag) {
				// The flag is OR-ed into the intent from getResultIntent, and any extras are
				// merged into it before RESULT_OK is set.
				Intent resultIntent = getResultIntent();
				if (extras != null) {
					resultIntent.putExtras(extras);
				}
				resultIntent.addFlags(flag);
				setResult(RESULT_OK, resultIntent);
		}




}
