/*
 * Builds a grid of share targets from parallel icon and name resource arrays, then sends the
 * article to the target the user taps. Icons follow the day or night theme of the context, which
 * must implement ThemeContext. Subclasses choose which items are left out and how messages are
 * shown. Each channel except weibo first reads the stored article text from the file helper; the
 * WeChat channels also read the stored image id list. A load failure shows a toast and leaves the
 * dialog open; every other path ends by dismissing it.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.CommentActivity;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.controller.adapter.ShareItemsAdapter;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ShareItemResource;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 从多渠道分享文章的对话框
 */
public abstract class ShareDialog extends Dialog implements AdapterView.OnItemClickListener {
	private Context context;
	private ArticleInfo articleInfo;
	private DisplayMetrics displayMetrics;
	private String weixinAppId;
	private FileHelper fileHelper;

	public ShareDialog(Context context, ArticleInfo articleInfo,
			String weixinAppId, FileHelper fileHelper) {
		// The cast fails with ClassCastException if the context is not a ThemeContext; the theme
		// mode picks the day or night dialog style.
		super(context, ((ThemeContext) context).themeMode().isDayMode() ? R.style.ShareDialog
				: R.style.ShareDialogNight);

		this.context = context;
		this.articleInfo = articleInfo;
		this.weixinAppId = weixinAppId;
		this.fileHelper = fileHelper;

		displayMetrics = context.getResources().getDisplayMetrics();
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_dialog);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.share_to);

		GridView shareGridView = (GridView) findViewById(R.id.grid_view);
		shareGridView.setAdapter(new ShareItemsAdapter(getContext(),
				getShareItems()));

		// Four columns share the dialog width, so an 800 px dialog gives 200 px columns.
		int dialogWidth = (int) (displayMetrics.widthPixels * Constants.DIALOG_WIDTH_RATIO);
		shareGridView.setColumnWidth(dialogWidth / 4);
		shareGridView.setOnItemClickListener(this);

		Window localWindow = getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow
				.getAttributes();
		// Only the width is changed; the window keeps its other attributes.
		localLayoutParams.width = dialogWidth;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag must be an Integer that equals one of the name string resource ids.
		int shareId = (Integer) view.getTag();

		// Weibo sharing opens the comment screen and needs no stored article content.
		if (shareId == R.string.share_weibo) {
			CommentActivity.startForShareFrom(context, articleInfo.getItemId());
		} else {
			String content = null;
			try {
				content = fileHelper.readAsString(FileHelper.filePath(context.getString(
						R.string.path_article_filename), articleInfo
						.getItemId()), false);

			} catch (IOException e) {
				// Returning here skips dismiss, so the dialog stays open after the toast.
				showToast(context.getString(R.string.toast_load_error));
				return;
			}

			if (shareId == R.string.share_sms) {
				// Each channel passes its own first argument to createShareContent: 134 for SMS,
				// 300 for email and 280 for the generic send.
				String shareContent = Utils.createShareContent(
						134,
						content, articleInfo);
				Uri smsToUri = Uri.parse("smsto:");
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", shareContent);
				if (Utils.isIntentAvailable(context, intent))
					context.startActivity(intent);
				else
					showToast(context.getString(R.string.no_app_found, "短信"));
			} else if (shareId == R.string.share_email) {
				String shareContent = Utils.createShareContent(
						300, content, articleInfo);
				Uri mailToUri = Uri.parse("mailto:");
				Intent intent = new Intent(Intent.ACTION_SENDTO, mailToUri);
				intent.putExtra(Intent.EXTRA_SUBJECT, articleInfo.getTitle());
				intent.putExtra(Intent.EXTRA_TEXT, shareContent);
				if (Utils.isIntentAvailable(context, intent))
					context.startActivity(intent);
				else
					showToast(context.getString(R.string.no_app_found, "邮件"));
			} else if (shareId == R.string.share_more) {
				String shareContent = Utils.createShareContent(
						280, content, articleInfo);
				Utils.startActionSend(context, articleInfo.getItemId(), articleInfo
						.getTitle(), shareContent);
			} else {
				String imageId;
				try {
					List<String> images = fileHelper.read(FileHelper.filePath(context.getString(
							R.string.path_article_image_ids_filename), articleInfo
							.getItemId()), Constants.TYPE_REF_LIST_STRING);
					// An empty image id list gives a null imageId rather than an error.
					imageId = images.isEmpty() ? null : images.get(0);
				} catch (JacksonMapper.JacksonException e) {
					showToast(context.getString(R.string.toast_load_error));
					return;
				}

				if (shareId == R.string.share_weixin) {
					Utils.shareToWeixin(context, 0, weixinAppId,
							articleInfo, content, imageId);

				} else if (shareId == R.string.share_pengyouquan) {
					// Both WeChat branches make the same call and differ only in the second
					// argument, 0 or 1.
					Utils.shareToWeixin(context, 1, weixinAppId,
							articleInfo, content, imageId);

				}
			}
		}
		// Also reached when a tag matches none of the branches; the dialog is then closed without
		// sharing.
		dismiss();
	}

	private List<ShareItemResource> getShareItems() {
		Resources res = context.getResources();
		TypedArray icons = res
				.obtainTypedArray(((ThemeContext) context).themeMode()
						.isDayMode() ? R.array.share_items_icon
						: R.array.share_items_icon_night);
		TypedArray names = res.obtainTypedArray(R.array.share_items_name);

		// The loop is bounded by the names array; icons are read at the same index and a missing
		// icon yields 0, which is then passed to shouldOmitShareItem.
		int size = names.length();
		List<ShareItemResource> shareItems = new ArrayList<ShareItemResource>(
				size);
		for (int i = 0; i < size; ++i) {
			int iconResourceId = icons.getResourceId(i, 0);
			// Omitted items are skipped before the name is read, so the returned list can be
			// shorter than the arrays.
			if (shouldOmitShareItem(iconResourceId)) {
				continue;
			}

			int nameResourceId = names.getResourceId(i, 0);
			ShareItemResource shareResource = new ShareItemResource(
					iconResourceId, nameResourceId);
			shareItems.add(shareResource);
		}

		// Both typed arrays are recycled only after the loop has read every index.
		icons.recycle();
		names.recycle();

		return shareItems;
	}

	protected abstract boolean shouldOmitShareItem(int iconResourceId);

	protected abstract void showToast(String message);
}
