/*
 * Reader item adapter whose rows show a menu icon and a large cropped thumbnail. The row object
 * created here sizes the thumbnail to the screen width once, retints the menu icon when the theme
 * changes, and tags the icon with the row position. Thumbnail URLs are built from the first big
 * image id and cached by that id in a map shared by all rows.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.qualeto.android.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ItemInfoListAdapter extends ItemInfoListBaseAdapter {
	/**
	 * Weak keys let an entry go once nothing else holds its image id string; 80 is only the
	 * initial capacity.
	 */
	private Map<String, String> imageUrlsCache;
	
	public ItemInfoListAdapter(Context context, ImageLoader imageLoader) {
		super(context, imageLoader);
		imageUrlsCache = new WeakHashMap<String, String>(80);
	}

	@Override
	protected ReaderItem createReaderItem(View convertView) {
		return new ReaderItem(convertView) {
			private int imageWidth;
			private ImageView menuView;

			{
				int screenWidth = this.convertView.getResources().getDisplayMetrics().widthPixels;
				this.imageWidth = Utils.getBigThumbnailWidth(screenWidth);
				// Runs once per row object. With a screenWidth of 1080 and paddings of 24 pixels
				// each, the height is the ceiling of (1080 - 24 - 24 - 8) /
				// READER_ITEM_IMAGE_HEIGHT_RATIO, that is, 1024 over the ratio.
				getContentThumbnail().getLayoutParams().height = (int) Math.ceil((screenWidth - this.convertView.getPaddingLeft() - this.convertView.getPaddingRight() - 8) / Constants.READER_ITEM_IMAGE_HEIGHT_RATIO);
				menuView = (ImageView)this.convertView.findViewById(R.id.menu);
			}
			
			@Override
			public void display(ImageLoader imageLoader, MobileReaderItemEntry itemEntry, int position,
					ImageDisplayPolicy imageDisplayPolicy, boolean hideWebSiteName, boolean hideDisplayTime, boolean undisplayedUpdate) {
				ThemeMode themeMode = ((ThemeContext)menuView.getContext()).themeMode();
				// The icon is replaced only when shouldUpdateSkin reports a change for this theme
				// mode.
				if (shouldUpdateSkin(themeMode)) {
					SkinUtil.updateImageResource(
							menuView, R.drawable.ic_menu_more, R.drawable.ic_menu_more_night, themeMode);
				}
				// The position is tagged before super.display, so the menu icon is current for
				// this row before the rest is drawn.
				menuView.setTag(position);
				
				super.display(imageLoader, itemEntry, position, imageDisplayPolicy, hideWebSiteName, hideDisplayTime, undisplayedUpdate);
			}

			@Override
			protected void displayImage(ImageLoader imageLoader, MobileReaderItemEntry itemEntry, ImageDisplayPolicy imageDisplayPolicy) {
				ImageView imageView = getContentThumbnail();
				String url = null;
				List<String> bigImageIds = itemEntry.getObBigImageIds();
				// With no big images, url stays null and null is still handed to the display
				// policy.
				if (bigImageIds != null && !bigImageIds.isEmpty()) {
					String objectId = bigImageIds.get(0);
					url = imageUrlsCache.get(objectId);
					if (url == null) {
						// The requested height uses the same ratio as the layout, and the int cast
						// truncates rather than rounding up.
						url = Utils.getItemImageUrl(objectId, ImageOperator.THUMBNAIL_CROP, itemEntry.getItem().getId(), imageWidth, (int)(imageWidth / Constants.READER_ITEM_IMAGE_HEIGHT_RATIO));
						imageUrlsCache.put(objectId, url);
					}
				}
				imageDisplayPolicy.updateImage(imageLoader, imageView, url);
			}
		};
	}
}
