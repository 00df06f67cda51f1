/*
 * Toggles the login user's like on an article: call posts the item id with action LIKED, and any
 * failure shows an error toast instead.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public class LikeItemTask extends QualetoAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;
	protected ArticleInfo info;

	public LikeItemTask(Activity context, ArticleInfo info) {
		super(context);
		this.info = info;
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();

		httpParams.put("id", info.getItemId());
		httpParams.put("action", "LIKED");

		// The endpoint is picked from the like state read at call time: an already liked item goes
		// to "delete", otherwise to "record", so the same params either undo or set the like.
		httpHelper.postNoResponse(
				info.isLikedByLoginUser() ? "delete"
						: "record", httpParams);

		return null;
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_like_article_error, 0);
	}
}
