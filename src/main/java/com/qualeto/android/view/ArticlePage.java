/*
 * Hosts a WebView that loads a bundled article.html template once and then fills it by running
 * javascript: URLs for one article at a time. Calls that push content become jobs tagged with an
 * article id. They are queued until the page finishes loading, and a job runs only if its id still
 * matches the page's current itemId. The page calls back by navigating to a URL carrying
 * URL-encoded JSON with an action and args, which shouldOverrideUrlLoading routes to
 * WebLocationHandler. load() sets itemId and starts LoadArticleContentTask; destroy() clears
 * itemId, and isDestroyed() then makes executeJs refuse to run anything.
 */
package com.qualeto.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.controller.task.LoadArticleContentTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlePage extends RelativeLayout {
	private static final Logger logger = new Logger(ArticlePage.class);

	private WebView webView;
	private LinearLayout progressBar;
	private TextView error;
	private TextView loading;
	private RelativeLayout message;
	private JsJob setContentJob;
	private JsJob setArticleInfoJob;
	/**
	 * Holds jobs added before onPageFinished. It is a lock-free concurrent queue so addJob and the
	 * page-finished callback can add and poll without locking.
	 */
	private ConcurrentLinkedQueue<AfterLoadedJob> waitingJobs;
	/**
	 * Set once when the page finishes and never reset in this class. It is volatile so addJob sees
	 * the write made in the WebViewClient callback.
	 */
	private volatile boolean loadFinished;
	/**
	 * Id of the article currently shown. It is null before load() and after destroy(), and
	 * isDestroyed() treats both cases as destroyed.
	 */
	private String itemId;
	private String title;
	private ThemeMode themeMode;
	private LoadArticleContentTask loadTask;
	private WebLocationHandler webLocationHandler;
	private Handler handler;

	public ArticlePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		message = (RelativeLayout) findViewById(R.id.message);
		progressBar = (LinearLayout) findViewById(R.id.progress_bar);
		error = (TextView) findViewById(R.id.error);
		loading = (TextView) findViewById(R.id.loading);
		// The hosting context must implement ThemeContext, or this cast throws ClassCastException
		// during inflation.
		themeMode = ((ThemeContext) getContext()).themeMode();
		SkinUtil.updateViewBackgroundColor(message, R.color.article_content, R.color.article_content_night, themeMode);
		SkinUtil.updateTextColor(loading, R.color.article_page_loading_text, R.color.article_page_loading_text_night,
				themeMode);
		SkinUtil.updateTextColor(error, R.color.article_page_error, R.color.article_page_error_night, themeMode);
		webView = (WebView) findViewById(R.id.web_view);
		// CookieManager.getInstance() is shared by the whole app, so this turns cookies off for
		// every WebView in the process.
		CookieManager.getInstance().setAcceptCookie(false);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// The article's images are shown from the files ImageDownloadService downloads them to.
		settings.setAllowFileAccess(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webLocationHandler = new WebLocationHandler(getContext(), this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loadFinished = true;
				AfterLoadedJob job;
				// Drains every queued job. A job whose id no longer matches itemId is dropped, not
				// re-queued.
				while ((job = waitingJobs.poll()) != null) {
					if (job.itemId.equals(itemId)) {
						job.work();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled;
				// substringAfter returns "" when the prefix is absent or nothing follows it, so
				// ordinary navigations fall through to the default handling.
				String jsonInfo = StringUtils.substringAfter(url, "qualeto://hybrid?info=");
				if (0 == jsonInfo.length()) {
					handled = super.shouldOverrideUrlLoading(view, url);
				} else {
					try {
						jsonInfo = URLDecoder.decode(jsonInfo, "UTF-8");
						JSONObject info = new JSONObject(jsonInfo);
						String action = info.getString("action");
						// args is required for every action, even those that ignore it. A missing
						// action or args throws JSONException, which is rethrown below as a
						// RuntimeException.
						JSONObject args = info.getJSONObject("args");
						if ("setContentFinish".equals(action)) {
							// In day mode the loading overlay hides at once. In night mode it
							// hides after 850 ms, and only if the view is attached, since
							// getHandler() returns null otherwise.
							if (themeMode.isDayMode()) {
								message.setVisibility(GONE);
							} else {
								Handler handler = getHandler();
								if (handler != null) {
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											message.setVisibility(GONE);
										}
									}, 850);
								}
							}
						} else if ("showImageInGallery".equals(action)) {
							webLocationHandler.showImageInGallery(args.getString("imageId"));
						} else if ("clickOnInternalLink".equals(action)) {
							webLocationHandler.clickOnInternalLink(args.getString("url"));
						} else if ("clickOnExternalLink".equals(action)) {
							webLocationHandler.clickOnExternalLink(args.getString("url"));
						} else if ("clickOnSourceLink".equals(action)) {
							webLocationHandler.clickOnSourceLink(args.getString("url"));
						} else if ("loadImage".equals(action)) {
							webLocationHandler.loadImage(args.getString("imageId"));
						} else if ("clickOnUsersLikeIt".equals(action)) {
							webLocationHandler.clickOnUsersLikeIt();
						} else if ("clickOnCollectionFolder".equals(action)) {
							webLocationHandler.clickOnCollectionFolder(args.getString("folderName"),
									args.optString("screenName", null));
						} else if ("clickOnSubscriptionPreview".equals(action)) {
							webLocationHandler.clickOnSubscriptionPreview(args.getString("id"), args.getString("name"));
						} else if ("clickOnRelatedItem".equals(action)) {
							webLocationHandler.clickOnRelatedItem(args.getString("id"));
						} else if ("clickOnLikeArticle".equals(action)) {
							webLocationHandler.clickOnLikeArticle();
						} else if ("clickOnUser".equals(action)) {
							webLocationHandler.clickOnUser(args.getString("screenName"));
						} else {
							// An unknown action throws instead of returning false, so the WebView
							// never receives an unrecognised bridge URL.
							throw new IllegalArgumentException("Can not handle action: " + action);
						}
						handled = true;
					} catch (JSONException e) {
						throw new RuntimeException(e);
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					}
				}
				return handled;
			}
		});
		// The queue must exist before loadUrl below, because onPageFinished polls it. The Handler
		// binds to the looper of the thread running onFinishInflate.
		waitingJobs = new ConcurrentLinkedQueue<AfterLoadedJob>();
		handler = new Handler();

		// These two job objects are reused on every call. A later setContent made before the page
		// finishes overwrites the param of a job still in the queue, so only the latest content is
		// sent.
		setContentJob = new JsJob("setContent");
		setArticleInfoJob = new JsJob("setArticleInfo");
		webView.loadUrl("file:///android_asset/article.html");
		loadTask = new LoadArticleContentTask(getContext(), this);
	}

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Loaded means the message overlay is not shown. isShown() is also false when the view or an
	 * ancestor is hidden or detached.
	 */
	public boolean isContentLoaded() {
		return !message.isShown();
	}

	/**
	 * contentInfo is pasted verbatim as the JavaScript argument, so it must already be a valid JS
	 * expression such as JSON text.
	 */
	public void setContent(String itemId, String contentInfo) {
		setContentJob.setItemId(itemId);
		setContentJob.setParam(contentInfo);
		addJob(setContentJob);
	}

	public void setArticleInfo(String itemId, String articleInfo) {
		setArticleInfoJob.setItemId(itemId);
		setArticleInfoJob.setParam(articleInfo);
		addJob(setArticleInfoJob);
	}

	/**
	 * Posted to the handler's thread and not gated on loadFinished. It still skips when the page
	 * is destroyed, because executeJs checks that.
	 */
	public void replaceImageSrc(final String imageId, final String localImageName) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Starting capacity covers the fixed text plus both raw values. Escapes added by
				// toJsString may make the builder grow.
				StringBuilder sb = new StringBuilder(34 + imageId.length() + localImageName.length());
				sb.append("javascript:replaceImageSrc(").append(toJsString(imageId)).append(", ")
						.append(toJsString(localImageName)).append(")");
				executeJs(sb.toString());
			}
		});
	}

	/**
	 * 夜间模式，设置页面背景
	 */
	public void updateWebViewSkin(ThemeMode themeMode) {
		// The page function receives true only for ThemeMode.NIGHT; every other mode sends false.
		String jsInfo = new StringBuilder().append("javascript:updateSkins").append("(").append(themeMode==ThemeMode.NIGHT).append(")").toString();
		executeJs(jsInfo);
	}
	
	public void updateFontSize(float size) {
		executeJs("javascript:setFontSize(" + size + ")");
	}

	public void updateTheme(boolean isNightMode) {
		executeJs("javascript:updateTheme(" + isNightMode + ")");
	}

	public void updateLikeState(boolean isLike) {
		executeJs("javascript:updateLikeState(" + isLike + ")");
	}

	public void updateLikeItUsers(String screenName, boolean like) {
		executeJs("javascript:updateLikeItUsers(" + toJsString(screenName) + "," + like + ")");
	}

	private static String toJsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}
	
	private void executeJs(String js) {
		// This is also true before the first load(), since itemId starts out null.
		if (isDestroyed()) {
			logger.w("Can not execute javascript on a destroied ArticlePage.");
		} else {
			webView.loadUrl(js);
		}
	}

	public void showError() {
		progressBar.setVisibility(GONE);
		error.setVisibility(VISIBLE);
	}

	public void load(ArticleInfo articleInfo) {
		itemId = articleInfo.getItemId();
		title = articleInfo.getTitle();
		//update article info of location handler
		webLocationHandler.setArticleInfo(articleInfo);
		loadTask.execute(articleInfo);
	}

	public void setActivity(BaseArticleActivity activity) {
		webLocationHandler.setActivity(activity);
		loadTask.updateAritcleInfo(activity);
	}

	/**
	 * If the page has loaded, the job is posted, and its id is checked when it runs because the
	 * page may have switched articles by then. Otherwise the job is queued and then re-checked. If
	 * onPageFinished ran between the check and the add, remove() succeeding means the drain missed
	 * this job, so it is resent along the posted path. A false result means the drain already took
	 * it, so it never runs twice.
	 */
	public void addJob(final AfterLoadedJob job) {
		if (loadFinished) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (job.itemId.equals(itemId)) {
						job.work();
					}
				}
			});
		} else {
			waitingJobs.add(job);
			if (loadFinished && waitingJobs.remove(job)) {
				addJob(job);
			}
		}
	}

	public void destroy() {
		// Cleared first so isDestroyed() turns true. Any job still posted or queued then fails its
		// id match, because a job id never equals null.
		itemId = null;
		webLocationHandler.reset();
		try {
			// An UnsupportedOperationException from cancel is swallowed so the WebView is still
			// removed and destroyed.
			loadTask.cancel(true);
		} catch (UnsupportedOperationException e) {
		}
		removeView(webView);
		webView.destroy();
	}

	public boolean isDestroyed() {
		return itemId == null;
	}

	/**
	 * Deferred page work tied to one article id. It runs only if that id equals the page's itemId
	 * when it executes, and a null id throws NullPointerException in that check.
	 */
	public abstract static class AfterLoadedJob {
		private String itemId;

		public AfterLoadedJob(String itemId) {
			this.itemId = itemId;
		}

		protected void setItemId(String itemId) {
			this.itemId = itemId;
		}

		protected abstract void work();
	}

	private class JsJob extends AfterLoadedJob {
		private String methodName;
		private String param;

		private JsJob(String methodName) {
			super(null);
			this.methodName = methodName;
		}

		@Override
		protected void work() {
			// param must be set before this runs. It builds, for example,
			// javascript:setContent(<param>).
			StringBuilder sb = new StringBuilder(12 + methodName.length() + param.length());
			sb.append("javascript:").append(methodName).append("(").append(param).append(")");
			webView.loadUrl(sb.toString());
		}

		public void setParam(String param) {
			this.param = param;
		}
	}
}
