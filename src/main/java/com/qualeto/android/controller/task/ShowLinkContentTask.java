/*
 * Turns a link into app content: it GETs url/convert with the url and asks the helper for a
 * MobileItem under the key item. If an item comes back, its id opens the default article screen;
 * if not, the link opens in a web view titled with the source-link string. Load errors only show a
 * toast.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseWebViewActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileItem;

import java.util.HashMap;
import java.util.Map;

public class ShowLinkContentTask extends ProgressAsyncTask<MobileItem> {
	@Inject
	private HttpHelper httpHelper;

	private String url;

	public ShowLinkContentTask(Context context) {
		super(context);
	}

	@Override
	public MobileItem call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("url", url);
		return httpHelper.get("url/convert", httpParams, MobileItem.class, "item");
	}

	@Override
	protected void onSuccess(MobileItem item) throws Exception {
		if (item == null) {
			// A null item falls back to showing the original url in a web view instead of failing.
			BaseWebViewActivity.startFrom(context, url, context.getString(R.string.source_link));
		} else {
			// Only the item id is carried into ArticleInfo, and its second field is left null.
			ArticleInfo articleInfo = new ArticleInfo(item.getId(), null);
			Intent intent = BaseArticleActivity.createDefaultIntent(context, articleInfo);
			context.startActivity(intent);
		}
	}

	public void execute(String url) {
		this.url = url;
		execute();
	}

	@Override
	protected void processOwnException(Exception ex) throws RuntimeException {
		contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
	}
}
