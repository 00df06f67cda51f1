/*
 * Reads the stored list of image ids for an article and opens the image gallery at the position of
 * one chosen image. execute(ArticleInfo, String) stores the article and the image id, then call()
 * reads the list from a file named by a string resource and the article's item id. onSuccess looks
 * up the chosen id in that list and builds gallery URLs using the screen width. A missing id and
 * any thrown exception both end in the same load-error toast.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseImageGalleryActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.util.List;

import roboguice.util.RoboAsyncTask;

public class LoadArticleImagesTask extends RoboAsyncTask<List<String>> {

	private static final Logger logger = new Logger(LoadArticleImagesTask.class);

	@Inject
	private FileHelper fileHelper;

	@Inject
	private ContextToast contextToast;

	@Inject
	private DisplayMetrics displayMetrics;

	private ArticleInfo articleInfo;

	private String imageId;

	public LoadArticleImagesTask(Context context) {
		super(context);
	}

	@Override
	public List<String> call() throws Exception {
		String filePath = FileHelper.filePath(context.getString(R.string.path_article_image_ids_filename), articleInfo.getItemId());
		return fileHelper.read(filePath, Constants.TYPE_REF_LIST_STRING);
	}

	/**
	 * Use this rather than plain execute(): call() and onSuccess read articleInfo and imageId, and
	 * only this method sets them.
	 */
	public void execute(ArticleInfo articleInfo, String imageId) {
		this.articleInfo = articleInfo;
		this.imageId = imageId;
		execute();
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		logger.e(e);
		contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onSuccess(List<String> imageIds) throws Exception {
		// indexOf returns -1 when the id is absent from the stored list; then no gallery opens and
		// the load-error toast is shown instead.
		int position = imageIds.indexOf(imageId);
		if(position == -1) {
			contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
		} else {
			// The cast needs the task to be built with an Activity context; the ids, the item id
			// and the screen width in pixels go to the URL builder.
			BaseImageGalleryActivity.startFrom((Activity) context, articleInfo, Utils.createGalleryImageUrls(imageIds, articleInfo.getItemId(), displayMetrics.widthPixels), position);
		}
	}
}
