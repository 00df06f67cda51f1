/*
 * Gallery whose share dialog shows toasts through the activity's contextToast and omits no share
 * item.
 */
package com.qualeto.android.controller.activity;

import com.qualeto.android.view.ShareDialog;

public class ImageGalleryActivity extends BaseImageGalleryActivity {

	@Override
	protected ShareDialog createShareDialog(String weixinAppId) {
		return new ShareDialog(this, articleInfo, weixinAppId, fileHelper) {

			@Override
			protected void showToast(String message) {
				ImageGalleryActivity.this.contextToast.show(message, 0);
			}

			@Override
			protected boolean shouldOmitShareItem(int resId) {
				return false;
			}

		};
	}

}
