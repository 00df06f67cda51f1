/*
 * Turns taps and requests from an article web page into app actions: image gallery, linked
 * articles, external or source links, user and collection screens, and image downloads. The toast
 * and download service are injected in the constructor. The activity and article are set later
 * through setters and cleared by reset, so every method that uses them must run between
 * setActivity or setArticleInfo and reset.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.controller.activity.BaseUserListActivity;
import com.qualeto.android.controller.activity.BaseWebViewActivity;
import com.qualeto.android.controller.task.LoadArticleImagesTask;
import com.qualeto.android.controller.task.ShowLinkContentTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSubscription;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;

import roboguice.RoboGuice;

public class WebLocationHandler {
	
	private BaseArticleActivity activity;
	private LoadArticleImagesTask loadArticleImagesTask;
	private ShowLinkContentTask showLinkContentTask;
	private ArticleInfo articleInfo;
	private ArticlePage page;
	@Inject
	private ContextToast contextToast;
	@Inject
	private ImageDownloadService imageDownloadService;
	
	public WebLocationHandler(Context context, ArticlePage page) {
		this.page = page;
		// Injects the annotated fields; both are null until this call.
		RoboGuice.injectMembers(context, this);
	}
    
	public void showImageInGallery(String fileName) {
		if (loadArticleImagesTask == null) {
			// Created lazily on first use and kept in the field, so later calls execute the same
			// instance.
			loadArticleImagesTask = new LoadArticleImagesTask(activity);
		}
		loadArticleImagesTask.execute(articleInfo, fileName);
	}

	public void clickOnInternalLink(String itemId) {
		if (showLinkContentTask == null) {
			showLinkContentTask = new ShowLinkContentTask(activity);
		}
		showLinkContentTask.execute(itemId);
	}

	public void clickOnExternalLink(String href) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
		// Checks that some app can handle the URI before starting it; otherwise a toast shows
		// instead.
		if (Utils.isIntentAvailable(activity, intent)) {
			activity.startActivity(intent);
		} else {
			contextToast.show(R.string.no_browser_installed, 0);
		}
	}

	public void clickOnSourceLink(String href) {
		BaseWebViewActivity.startFrom(activity, href, activity.getString(R.string.source_link));
	}

	public void clickOnUsersLikeIt() {
		BaseUserListActivity.startFrom(activity, articleInfo.getItemId(), UserListIdType.ITEM_ID);
	}

	public void clickOnCollectionFolder(String id, String name) {
		Bundle parameters = new Bundle();
		parameters.putString("folderId", id);
		parameters.putString("screenName", name);
		Utils.startActivity(activity, R.string.uri_collection_component, parameters);
	}

	public void clickOnSubscriptionPreview(String mshareId, String mshareName) {
		Bundle parameters = new Bundle();
		// The subscription is built with only its id and name; the other two fields are null and
		// the flag is false.
		MobileSubscriptionInfo mobileSubscriptionInfo = new MobileSubscriptionInfo(new MobileSubscription(mshareId, mshareName, null, null), false);
		parameters.putSerializable("mobileSubscriptionInfo", mobileSubscriptionInfo);
		Utils.startActivity(activity, R.string.uri_subscription_preview_component, parameters);
	}

	public void clickOnUser(String screenName) {
		BaseUserActivity.startFrom(activity, screenName);
	}

	public void clickOnRelatedItem(String itemId) {
		// The related article starts with just its id, and the article screen is opened through
		// its default intent.
		ArticleInfo articleInfo = new ArticleInfo(itemId, null);
		Intent intent = BaseArticleActivity.createDefaultIntent(activity, articleInfo);
		activity.startActivity(intent);
	}

	public void loadImage(String imageSrc) {
		// The download is keyed by the current article id, so setArticleInfo must have been called
		// first.
		imageDownloadService.submit(articleInfo.getItemId(), imageSrc, page);
	}
	
	public void setActivity(BaseArticleActivity activity) {
		this.activity = activity;
	}

	public void setArticleInfo(ArticleInfo articleInfo) {
		this.articleInfo = articleInfo;
	}

	public void reset() {
		// Clears the references taken from the setters; the injected services and cached tasks
		// stay.
		activity = null;
		articleInfo = null;
	}

	public void clickOnLikeArticle() {
		// Forwards to the activity with a null argument.
		activity.clickOnLike(null);
	}
}
