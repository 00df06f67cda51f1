/*
 * Supplies the request, fetch, save and image-URL details that the base offline download service
 * uses for each channel item. The READ_IT_LATER item uses the collection endpoint and storage
 * under its channel id, and every other item uses the reader endpoint and storage under its name.
 */
package com.qualeto.android.service;

import com.qualeto.android.controller.activity.OfflineDownloadSettingActivity;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadService extends BaseOfflineDownloadService {

	@Override
	protected Map<String, Object> createReqParams(ProcessItem item) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		// The READ_IT_LATER item sends its channel id as "fn", and every other item sends it as
		// "sid".
		httpParams.put(item.equals(OfflineDownloadSettingActivity.READ_IT_LATER) ? "fn" : "sid", item.getChannelId());
		return httpParams;
	}

	@Override
	protected MobileReaderModule httpGet(Map<String, Object> httpParams,ProcessItem item) throws IOException {
		return httpHelper.get(item.equals(OfflineDownloadSettingActivity.READ_IT_LATER) ? "collection/items" : "reader/get", httpParams, new TypeReference<MobileReaderModule>() {}, "readerModule");
	}
	
	@Override
	protected String nextPageMarkParam(ProcessItem item) {
		return "pageMark";
	}
	
	@Override
	protected void save(MobileReaderModule readerModule, ProcessItem item) throws IOException {
		// The final flag passed to write is true only for the READ_IT_LATER and GUESS items.
		fileHelper.write(readerModule, FileHelper.filePath(item.equals(OfflineDownloadSettingActivity.READ_IT_LATER) ? "collection_modules" : "reader_modules", item.equals(OfflineDownloadSettingActivity.READ_IT_LATER) ? item.getChannelId() : item.getName()), 
				item.equals(OfflineDownloadSettingActivity.READ_IT_LATER) || item.equals(OfflineDownloadSettingActivity.GUESS));
	}
	
	@Override
	protected String getItemImageUrl(String imageId, String itemId) {
		int itemImageWidth = Utils.getBigThumbnailWidth(displayMetrics.widthPixels);
		// The height keeps a 1.7 width-to-height ratio, so a width of 340 gives a height of 200;
		// the int cast drops any fraction.
		int itemImageHeight = (int)(itemImageWidth / 1.7F);
		return Utils.getItemImageUrl(imageId, ImageOperator.THUMBNAIL_CROP, itemId, itemImageWidth, itemImageHeight);
	}

}
