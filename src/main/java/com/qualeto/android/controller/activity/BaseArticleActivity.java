/*
 * Shows one article page under a top bar with back, like, comment and "more" controls; a left
 * fling opens the comments and a right fling goes back, once any fling prompt is handled. onCreate
 * takes the ArticleInfo from the extras or the saved state and finishes at once if there is none.
 * Otherwise it gets an ArticlePage from the injected factory, loads it only if it has no item id
 * yet, and inserts it below the top bar. A view is recorded now when the network is up; otherwise
 * the item id is kept and merged into a file by back(). The share, font and more dialogs are built
 * lazily and dropped or restyled on a theme switch.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.PromptHandler;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LikeArticleTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.RecordArticleViewTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.FontSize;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.ShareDialog;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

import roboguice.event.EventManager;

/**
 * Subclasses supply only the share dialog; handler is shared by the toast slide-out and the
 * delayed more-dialog dismissal.
 */
public abstract class BaseArticleActivity extends FlingGestureRoboActivity {
	private static final Logger logger = new Logger(BaseArticleActivity.class);
	public static final int FLAG_READ_ARTICLE = 0x00000001;
	/**
	 * The same key is used by createDefaultIntent, getArticleInfo and onSaveInstanceState, so an
	 * article passed in the intent is restored under that key after recreation.
	 */
	private static final String EXTRA_ARTICLE_INFO = "articleInfo";
	protected TextView topBarToast;
	/**
	 * Created lazily by dismissMoreDialog or by the first showTopBarToast.
	 */
	private Handler handler;
	private Runnable dismissRunnable;
	/**
	 * Non-null only after the first toast; onDestroy uses that to know handler exists before
	 * removing the callback.
	 */
	private SlideToTop slideToTop;
	private TextView commentCount;
	private ImageView like;
	private ImageView more;
	private RelativeLayout container;
	protected ArticleInfo articleInfo;
	protected ArticlePage articlePage;
	@Inject
	private ArticlePageFactory articlePageFactory;
	private PopupWindow moreDialog;
	private ShareDialog shareDialog;
	private RadioSelectionDialog<FontSize> fontSizeDialog;
	/**
	 * Reached by fontSizeDialog only through its getAdapter override, so it is read when the
	 * dialog asks for it, not when the dialog is built.
	 */
	private RadioSelectionDialogAdapter<FontSize> fontSizeAdapter;
	private LikeArticleTask likeArticleTask;
	private View moreDialogContentView;
	@Inject
	protected FileHelper fileHelper;
	/**
	 * Item ids whose view could not be recorded because the network was down; being a set, ids
	 * also found in the file are not doubled when saveViewRecords merges them.
	 */
	private Set<String> missedRecordItemIds;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private RecordArticleViewTask recordArticleViewTask;
	@Inject
	protected UserService userService;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;
	@Inject
	private ApplicationInfoService applicationInfoService;
	/**
	 * Created on demand by getResultIntent so subclasses can add extras before back() sets it as
	 * the result.
	 */
	protected Intent resultIntent;
	@Inject
	private EventManager eventManager;
	@Inject
	private PromptHandler promptHandler;
	@Inject
	protected ActivityService activityService;
	@Inject
	private ImageDownloadService imageDownloadService;
	protected int index;// 第几篇文章

	/**
	 * Called from clickOnShare with the WEIXIN_APP_ID meta-data value, once per theme, since
	 * invalidateDialogs clears the cached dialog.
	 */
	protected abstract ShareDialog createShareDialog(String weixinAppId);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		Bundle extras = Utils.getExtras(savedInstanceState, this);
		if (extras != null) {
			// Bundle.getInt gives 0 when the key is missing, so index defaults to 0.
			index = extras.getInt("index");
		}
		articleInfo = getArticleInfo(extras);
		// With no article, none of the views or the page are set up; onDestroy checks articleInfo
		// for the same reason.
		if (articleInfo == null) {
			finish();
		} else {
			container = (RelativeLayout) findViewById(R.id.container);
			topBarToast = (TextView) findViewById(R.id.top_bar_toast);
			commentCount = (TextView) findViewById(R.id.comment_count);
			like = (ImageView) findViewById(R.id.like);
			more = (ImageView) findViewById(R.id.more);
			articlePage = articlePageFactory.get();
			// The factory may hand back a page that already holds an item, and such a page is
			// shown as is rather than loaded again.
			if (articlePage.getItemId() == null) {
				articlePage.load(articleInfo);
			}
			articlePage.setActivity(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// BELOW top_bar needs the top bar to be a sibling in this RelativeLayout; index 0 puts
			// the page behind the other children, so the top bar and toast draw over it.
			lp.addRule(RelativeLayout.BELOW, R.id.top_bar);
			container.addView(articlePage, 0, lp);
			missedRecordItemIds = new HashSet<String>();
			// Online, the view is sent now; offline, the id waits in missedRecordItemIds until
			// back() writes it to the file.
			if (networkHelper.isConnected()) {
				recordArticleViewTask.execute(articleInfo.getItemId());
			} else {
				missedRecordItemIds.add(articleInfo.getItemId());
			}
		}
	}

	@Override
	protected int getNightTheme() {
		return R.style.ArticleActivityNight;
	}

	@Override
	protected boolean onFlingLeft() {
		// Opens the comments when no prompt is shown or when dismiss(LEFT) returns true; returns
		// true either way, so the fling is always consumed.
		if (!promptHandler.isShown()
				|| promptHandler
						.dismiss(PromptHandler.FlingDirection.LEFT)) {
			startCommentActivity();
		}
		return true;
	}

	@Override
	protected boolean onFlingRight() {
		// Same rule as onFlingLeft, with the right prompt, leading to back().
		if (!promptHandler.isShown()
				|| promptHandler
						.dismiss(PromptHandler.FlingDirection.RIGHT)) {
			back();
		}
		return true;
	}

	/**
	 * Returns null when there are no extras, which makes onCreate finish.
	 */
	protected ArticleInfo getArticleInfo(Bundle extras) {
		return extras != null ? (ArticleInfo) extras
				.getParcelable(EXTRA_ARTICLE_INFO) : null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(EXTRA_ARTICLE_INFO, articleInfo);
		outState.putInt("index", index);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// container and the page exist only when onCreate got an article; the view at index 0 is
		// the article page that onCreate inserted, removed before the factory is reset.
		if (articleInfo != null) {
			if (slideToTop != null) {
				handler.removeCallbacks(slideToTop);
			}
			container.removeViewAt(0);
			articlePageFactory.reset();
		}
		// The image cache is cleaned only when activityService counts no remaining activities of
		// this class.
		if (activityService.getCount(getClass()) == 0) {
			imageDownloadService.clean();
		}
		super.onDestroy();
	}

	protected Intent getResultIntent() {
		if (resultIntent == null) {
			resultIntent = new Intent();
		}
		return resultIntent;
	}

	public void clickOnBack(View view) {
		// Back goes through only when show() returns false; otherwise the right-fling prompt is
		// shown instead of leaving.
		if (!promptHandler.show(
				R.id.show_article_fling_right_prompt,
				R.drawable.prompt_fling_right,
				PromptHandler.FlingDirection.RIGHT)) {
			back();
		}
	}

	protected void back() {
		// The item id goes into the result only when the page content has loaded, and pending view
		// records are saved before finish().
		Intent intent = getResultIntent();
		if (articlePage.isContentLoaded()) {
			intent.putExtra("itemId", articleInfo.getItemId());
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		setResult(RESULT_OK, intent);
		saveViewRecords();
		finish();
	}

	public void clickOnComment(View view) {
		if (!promptHandler.show(
				R.id.show_article_fling_left_prompt,
				R.drawable.prompt_article_fling_left,
				PromptHandler.FlingDirection.LEFT)) {
			startCommentActivity();
		}
	}

	private void startCommentActivity() {
		// Passes the item id and both comment counts to the comment component, started for a
		// result under its own request code.
		Bundle bundle = new Bundle();
		bundle.putString("itemId", articleInfo.getItemId());
		bundle.putLong("numUsersCommentIt",
				articleInfo.getNumUsersCommentIt());
		bundle.putLong("numWeiboCommentIt",
				articleInfo.getNumWeiboCommentIt());
		Utils.startActivityForResult(this, R.string.uri_comment_fragment_component,
				bundle, R.id.request_code_comment_fragment_activity);
	}

	public void clickOnLike(View view) {
		// For a logged-in user who has not liked the article, the user details are loaded first:
		// if FIRST_ITEM_LIKE is not among the user's prompts, a hint dialog is shown and the like
		// happens only on its first button, which also records the prompt. Otherwise, or when not
		// logged in or already liked, likeArticle runs straight away.
		if (userService.isLoggedIn() && !articleInfo.isLikedByLoginUser()) {
			loadUserDetailInfoTask.execute(this, false,
					new LoadUserDetailInfoTask.LoadCallback() {
						@Override
						protected void onSuccess(final Context context,
								UserDetailInfo userDetail) {
							if (!userDetail.getPrompts()
									.contains(MobilePrompt.FIRST_ITEM_LIKE)) {
								new UserPromptDialogBuilder(context,
										R.string.first_action_hint_like_article) {
									@Override
									public void onClickButton1() {
										likeArticle();
										new AddPromptTask(context)
												.execute(MobilePrompt.FIRST_ITEM_LIKE);
									}
								}.show();
							} else {
								likeArticle();
							}
						}
					});
		} else {
			likeArticle();
		}
	}

	private void likeArticle() {
		// One task is created per activity and reused, bound to this page and article.
		if (likeArticleTask == null) {
			likeArticleTask = new LikeArticleTask(BaseArticleActivity.this,
					articlePage, articleInfo);
		}
		likeArticleTask.execute();
	}

	/**
	 * Puts the article under EXTRA_ARTICLE_INFO so getArticleInfo can read it back in onCreate.
	 */
	public static Intent createDefaultIntent(Context context,
			ArticleInfo articleInfo) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_ARTICLE_INFO, articleInfo);
		return Utils.createIntent(context, R.string.uri_article_component,
				bundle);
	}

	public void clickOnShare(View view) {
		// The app id is read only when the dialog is built, on the first share after start or
		// after a theme switch.
		if (shareDialog == null) {
			shareDialog = createShareDialog(applicationInfoService
					.getMetaData().getString("WEIXIN_APP_ID"));
		}
		shareDialog.show();
		dismissMoreDialog();
	}

	public void clickOnFont(View view) {
		// The dialog is built before the adapter because the adapter needs the dialog's context;
		// invalidateDialogs clears both together so they are rebuilt as a pair.
		if (fontSizeDialog == null) {
			fontSizeDialog = new RadioSelectionDialog<FontSize>(this,
					getString(R.string.article_more_dialog_item_font_size),
					new RadioSelectionDialog.EnumConverter<FontSize>(FontSize.class), eventManager) {
				@Override
				protected void onSelected(FontSize selected) {
					// The chosen size is saved before the page is updated so later articles start
					// with it.
					prefHelper.save(selected, R.id.article_font_size);
					articlePage.updateFontSize(selected.fontSize());
				}

				@Override
				protected RadioSelectionDialogAdapter<FontSize> getAdapter() {
					return fontSizeAdapter;
				}
			};
		}
		if (fontSizeAdapter == null) {
			fontSizeAdapter = new RadioSelectionDialogAdapter<FontSize>(
					fontSizeDialog.getContext(),
					getResources().getStringArray(R.array.article_font_size)) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					RadioButton v = (RadioButton) super.getView(position,
							convertView, parent);
					// Row position is used as a FontSize ordinal, so the article_font_size string
					// array must list sizes in FontSize enum order and have no more entries than
					// the enum.
					v.setTextSize(FontSize.values()[position].fontSize());
					return v;
				}
			};
		}
		// Preselects the saved size's ordinal, falling back to NORMAL when nothing is saved.
		fontSizeDialog.show(prefHelper.get(FontSize.class, R.id.article_font_size,
				FontSize.NORMAL).ordinal());
		dismissMoreDialog();
	}

	protected void dismissMoreDialog() {
		// One runnable is reused; each call posts it again, and it dismisses moreDialog 100 ms
		// later.
		if (dismissRunnable == null) {
			if (handler == null) {
				handler = new Handler();
			}
			dismissRunnable = new Runnable() {
				@Override
				public void run() {
					moreDialog.dismiss();
				}
			};
		}
		handler.postDelayed(dismissRunnable, 100);
	}

	public void clickOnMore(View view) {
		// The more menu is refused with a toast until the article content has loaded.
		if (!articlePage.isContentLoaded()) {
			showTopBarToast(getText(R.string.toast_wait_article_loaded));
		} else {
			if (moreDialog == null) {
				moreDialog = new PopupWindow(createMoreDialogView(),
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				moreDialog.setFocusable(true);
				moreDialog.setOutsideTouchable(true);
				// A background drawable is set so the focusable, outside-touchable popup can be
				// dismissed by a touch outside it.
				moreDialog.setBackgroundDrawable(new BitmapDrawable());
				moreDialog.setAnimationStyle(R.style.TopBarMoreDialogAnimation);
			}
			// Dropped under the more button, shifted down by the top_bar_dialog_yoff dimension.
			moreDialog.showAsDropDown(more, 0, getResources()
					.getDimensionPixelSize(R.dimen.top_bar_dialog_yoff));
		}
	}

	public void clickOnNightMode(View view) {
		// XOR with 1 swaps ordinals 0 and 1 (0 becomes 1, 1 becomes 0), so this toggle depends on
		// the two modes sitting at ordinals 0 and 1; an ordinal 2 would map to 3.
		themeMode = ThemeMode.values()[themeMode.ordinal() ^ 0x1];
		prefHelper.save(themeMode, R.id.current_theme);
		articlePage.updateTheme(!themeMode.isDayMode());
		dismissMoreDialog();

		// Every top-bar element is restyled directly, because the activity is not recreated on a
		// theme switch.
		SkinUtil.coverTranslucentEffect(this, themeMode);
		SkinUtil.updateViewBackgroundColor(findViewById(R.id.top_bar),
				R.color.article_top_bar_bg, R.color.article_top_bar_bg_night,
				themeMode);
		SkinUtil.updateViewBackgroundResource(
				findViewById(R.id.top_bar_shadow), R.drawable.top_bar_shadow,
				R.drawable.top_bar_shadow_night, themeMode);
		ImageView back = (ImageView) findViewById(R.id.back);
		SkinUtil.updateViewBackgroundResource(back,
				R.drawable.article_top_bar_btn_bg,
				R.drawable.article_top_bar_btn_bg_night, themeMode);
		SkinUtil.updateImageResource(back, R.drawable.ic_article_top_bar_back,
				R.drawable.ic_article_top_bar_back_night, themeMode);
		SkinUtil.updateViewBackgroundResource(more,
				R.drawable.article_top_bar_btn_bg,
				R.drawable.article_top_bar_btn_bg_night, themeMode);
		SkinUtil.updateImageResource(more, R.drawable.ic_article_top_bar_more,
				R.drawable.ic_article_top_bar_more_night, themeMode);

		SkinUtil.updateViewBackgroundResource(like,
				R.drawable.article_top_bar_btn_bg,
				R.drawable.article_top_bar_btn_bg_night, themeMode);
		// The like icon keeps the liked or unliked state and only changes its day or night
		// variant.
		if (articleInfo.isLikedByLoginUser()) {
			SkinUtil.updateImageResource(like,
					R.drawable.ic_article_top_bar_liked,
					R.drawable.ic_article_top_bar_liked_night, themeMode);
		} else {
			SkinUtil.updateImageResource(like,
					R.drawable.ic_article_top_bar_like,
					R.drawable.ic_article_top_bar_like_night, themeMode);
		}

		ImageView comment = (ImageView) findViewById(R.id.comment);
		SkinUtil.updateViewBackgroundResource(comment,
				R.drawable.article_top_bar_btn_bg,
				R.drawable.article_top_bar_btn_bg_night, themeMode);
		SkinUtil.updateImageResource(comment,
				R.drawable.ic_article_top_bar_comment,
				R.drawable.ic_article_top_bar_comment_night, themeMode);
		SkinUtil.updateTextColor(commentCount,
				R.color.article_comment_count,
				R.color.article_comment_count_night, themeMode);
		SkinUtil.updateViewBackgroundResource(commentCount,
				R.drawable.article_comment_count_bg,
				R.drawable.article_comment_count_bg_night, themeMode);

		SkinUtil.updateTextColor(topBarToast, R.color.top_bar_toast_text,
				R.color.top_bar_toast_text_night, themeMode);
		SkinUtil.updateViewBackgroundColor(topBarToast,
				R.color.top_bar_toast_bg, R.color.top_bar_toast_bg_night,
				themeMode);

		// Cached dialogs are dropped so they are rebuilt in the new theme, other activities are
		// finished, and the more menu content is restyled in place.
		invalidateDialogs();
		invalidateOldThemeContent();
		updateMoreDialogTheme();
	}

	private void invalidateDialogs() {
		if (shareDialog != null) {
			shareDialog.dismiss();
			shareDialog = null;
		}
		if (fontSizeDialog != null) {
			fontSizeDialog.dismiss();
			fontSizeDialog = null;
			fontSizeAdapter = null;
		}
	}

	private void invalidateOldThemeContent() {
		// With no main activity and a root that is not this one, the root is removed from the
		// registry and finished.
		Activity rootActivity = activityService.getRootActivity();
		if (activityService.getMainActivity() == null
				&& !rootActivity.equals(this)) {
			activityService.remove(rootActivity);
			rootActivity.finish();
		}
		// Every tracked activity other than the root and this one is finished, and the page
		// factory is reset, so nothing already built in the old theme is reused.
		Iterator<Map.Entry<Class<? extends Activity>, List<Activity>>> iter = activityService
				.getActivities().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Class<? extends Activity>, List<Activity>> e = iter.next();
			for (Activity activity : e.getValue()) {
				if (!activity.equals(rootActivity) && !activity.equals(this)) {
					activity.finish();
				}
			}
		}
		articlePageFactory.reset();
	}

	/**
	 * Applies the current theme to the more menu content, both when it is first inflated and after
	 * each theme switch.
	 */
	private void updateMoreDialogTheme() {
		moreDialogContentView
				.setBackgroundResource(themeMode.isDayMode() ? R.drawable.top_bar_dialog_bg
						: R.drawable.top_bar_dialog_bg_night);
		TextView shareButton = (TextView) moreDialogContentView
				.findViewById(R.id.share);
		TextView readItLaterButton = (TextView) moreDialogContentView
				.findViewById(R.id.read_it_later);
		TextView collectButton = (TextView) moreDialogContentView
				.findViewById(R.id.collect);
		TextView fontButton = (TextView) moreDialogContentView
				.findViewById(R.id.font);
		TextView nightModeButton = (TextView) moreDialogContentView
				.findViewById(R.id.night_mode);
		// The label names the mode the user would switch to: the night label in day mode, the day
		// label in night mode.
		nightModeButton
				.setText(themeMode.isDayMode() ? R.string.article_more_dialog_item_night
						: R.string.article_more_dialog_item_day);
		SkinUtil.updateTextColor(shareButton,
				R.color.top_bar_more_dialog_item_text,
				R.color.top_bar_more_dialog_item_text_night, themeMode);
		SkinUtil.updateTextColor(readItLaterButton,
				R.color.top_bar_more_dialog_item_text,
				R.color.top_bar_more_dialog_item_text_night, themeMode);
		SkinUtil.updateTextColor(collectButton,
				R.color.top_bar_more_dialog_item_text,
				R.color.top_bar_more_dialog_item_text_night, themeMode);
		SkinUtil.updateTextColor(fontButton,
				R.color.top_bar_more_dialog_item_text,
				R.color.top_bar_more_dialog_item_text_night, themeMode);
		SkinUtil.updateTextColor(nightModeButton,
				R.color.top_bar_more_dialog_item_text,
				R.color.top_bar_more_dialog_item_text_night, themeMode);
		SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(shareButton,
				R.drawable.ic_article_more_item_share,
				R.drawable.ic_article_more_item_share_night, 0, 0, 0, 0, 0, 0,
				themeMode);
		SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(readItLaterButton,
				R.drawable.ic_article_more_item_read_it_later,
				R.drawable.ic_article_more_item_read_it_later_night, 0, 0, 0,
				0, 0, 0, themeMode);
		SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(collectButton,
				R.drawable.ic_article_more_item_collect,
				R.drawable.ic_article_more_item_collect_night, 0, 0, 0, 0, 0,
				0, themeMode);
		SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(fontButton,
				R.drawable.ic_article_more_item_font,
				R.drawable.ic_article_more_item_font_night, 0, 0, 0, 0, 0, 0,
				themeMode);
		SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(nightModeButton,
				R.drawable.ic_article_more_night_mode,
				R.drawable.ic_article_more_night_mode_night, 0, 0, 0, 0, 0, 0,
				themeMode);
		SkinUtil.updateViewBackgroundResource(shareButton,
				R.drawable.top_bar_more_dialog_item_bg,
				R.drawable.top_bar_more_dialog_item_bg_night, themeMode);
		SkinUtil.updateViewBackgroundResource(readItLaterButton,
				R.drawable.top_bar_more_dialog_item_bg,
				R.drawable.top_bar_more_dialog_item_bg_night, themeMode);
		SkinUtil.updateViewBackgroundResource(collectButton,
				R.drawable.top_bar_more_dialog_item_bg,
				R.drawable.top_bar_more_dialog_item_bg_night, themeMode);
		SkinUtil.updateViewBackgroundResource(fontButton,
				R.drawable.top_bar_more_dialog_item_bg,
				R.drawable.top_bar_more_dialog_item_bg_night, themeMode);
		SkinUtil.updateViewBackgroundResource(nightModeButton,
				R.drawable.top_bar_more_dialog_item_bg,
				R.drawable.top_bar_more_dialog_item_bg_night, themeMode);
		SkinUtil.updateViewBackgroundColor(
				moreDialogContentView.findViewById(R.id.divider_line_1),
				R.color.dialog_divider, R.color.dialog_divider_night, themeMode);
		SkinUtil.updateViewBackgroundColor(
				moreDialogContentView.findViewById(R.id.divider_line_2),
				R.color.dialog_divider, R.color.dialog_divider_night, themeMode);
		SkinUtil.updateViewBackgroundColor(
				moreDialogContentView.findViewById(R.id.divider_line_3),
				R.color.dialog_divider, R.color.dialog_divider_night, themeMode);
		SkinUtil.updateViewBackgroundColor(
				moreDialogContentView.findViewById(R.id.divider_line_4),
				R.color.dialog_divider, R.color.dialog_divider_night, themeMode);
	}

	protected View createMoreDialogView() {
		// The content view is kept in a field so updateMoreDialogTheme can restyle it later
		// without rebuilding the popup.
		moreDialogContentView = LayoutInflater.from(
				this).inflate(R.layout.article_more_dialog, null);
		updateMoreDialogTheme();
		return moreDialogContentView;
	}

	public void showTopBarToast(CharSequence text) {
		topBarToast.setText(text);
		// A pending slide-out is cancelled so a new toast stays up a full 1500 ms after its
		// slide-in; the runnable and handler are made on the first toast only.
		if (slideToTop != null) {
			handler.removeCallbacks(slideToTop);
		} else {
			slideToTop = new SlideToTop(topBarToast);
			handler = new Handler();
		}
		topBarToast.startAnimation(AnimationUtils.loadAnimation(
				topBarToast.getContext(), R.anim.slide_from_top));
		handler.postDelayed(slideToTop, 1500);
	}

	public ImageView getLike() {
		return like;
	}

	/**
	 * Updates the cached article, then redraws the like icon for the current theme and the comment
	 * badge.
	 */
	public void updateArticleInfoAndDisplay(boolean isLike, long allComment,
			long weiboComment) {
		articleInfo.setLikedByLoginUser(isLike);
		articleInfo.setNumUsersCommentIt(allComment);
		articleInfo.setNumWeiboCommentIt(weiboComment);
		if (themeMode.isDayMode()) {
			like.setImageResource(articleInfo.isLikedByLoginUser() ? R.drawable.ic_article_top_bar_liked
					: R.drawable.ic_article_top_bar_like);

		} else {
			like.setImageResource(articleInfo.isLikedByLoginUser() ? R.drawable.ic_article_top_bar_liked_night
					: R.drawable.ic_article_top_bar_like_night);
		}
		// The total comment count is narrowed to int before formatting.
		setCommentNum(commentCount, (int) articleInfo.getNumComments());
	}

	/**
	 * Examples: 999 shows "999"; 1000 shows "1k"; 1500 shows "1k+"; 9000 shows "9k"; 12000 gives
	 * firstNum 12, capped to 9, and since 12 is not below 10 it shows "9k+". The view is hidden
	 * for 0 or less.
	 */
	private static void setCommentNum(TextView view, int num) {
		final int MAX_FIRST_NUM = 9;
		StringBuilder commentNum = new StringBuilder();
		if (num < 1000) {
			commentNum.append(String.valueOf(num));
		} else {
			int firstNum = num / 1000;
			commentNum.append(firstNum <= MAX_FIRST_NUM ? firstNum
					: MAX_FIRST_NUM);
			commentNum.append("k").append(
					(num % 1000 == 0 && firstNum < MAX_FIRST_NUM + 1) ? "" : "+");
		}
		Utils.setViewText(view, commentNum.toString(), num > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Slides the top bar toast out; static so it holds only the TextView, not the activity.
	 */
	private static class SlideToTop implements Runnable {

		private TextView topBarToast;

		SlideToTop(TextView topBarToast) {
			this.topBarToast = topBarToast;
		}

		@Override
		public void run() {
			topBarToast.startAnimation(AnimationUtils.loadAnimation(
					topBarToast.getContext(), R.anim.slide_to_top));
		}

	}

	private void saveViewRecords() {
		// With no missed ids the file is not touched; otherwise ids already in the file are merged
		// with the missed ones and the union is written back.
		if (!missedRecordItemIds.isEmpty()) {
			try {
				String missedRecordItemsFilename = getString(R.string.path_missed_record_items_filename);
				List<String> items = fileHelper.read(missedRecordItemsFilename,
						new TypeReference<ArrayList<String>>() {
						});
				missedRecordItemIds.addAll(items);
				fileHelper.write(missedRecordItemIds,
						missedRecordItemsFilename);
			} catch (IOException e) {
				// If reading or writing fails, the error is logged and the missed ids of this
				// session are not written.
				logger.e(e);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// Only the back key's UP event is handled here: a shown left or right prompt is dismissed
		// first, else the right-fling prompt is offered, and only when all three calls return
		// false does back() run. Every other event goes to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (!promptHandler
					.dismiss(PromptHandler.FlingDirection.LEFT)
					&& !promptHandler
							.dismiss(PromptHandler.FlingDirection.RIGHT)
					&& !promptHandler.show(
							R.id.show_article_fling_right_prompt,
							R.drawable.prompt_fling_right,
							PromptHandler.FlingDirection.RIGHT)) {
				back();
			}
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

}
