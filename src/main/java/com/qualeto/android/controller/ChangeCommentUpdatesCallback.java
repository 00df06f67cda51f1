/*
 * Keeps an adapter's feed of update entries in step with comment likes and deletions. It edits the
 * entries in place, then tells the adapter to redraw. When a cache file name was given, it also
 * writes the adapter's current data to that file through SaveFile. Both callbacks follow the same
 * sequence: edit the entries, notify the adapter, save.
 */
package com.qualeto.android.controller;

import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.task.SaveFile;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

import java.util.Iterator;
import java.util.List;

public class ChangeCommentUpdatesCallback implements BaseCommentHandler.BaseCommentOperationCallback {

	private BaseUpdateEntriesAdapter updateEntriesAdapter;
	private SaveFile<BaseUpdateEntriesAdapter.UpdatesData> saveFile;

	public ChangeCommentUpdatesCallback(FileHelper fileHelper, BaseUpdateEntriesAdapter updateEntriesAdapter,
			String cacheFileName) {
		this.updateEntriesAdapter = updateEntriesAdapter;
		// A null cache file name leaves saveFile null, which turns save() into a no-op.
		if (cacheFileName != null) {
			this.saveFile = new SaveFile<BaseUpdateEntriesAdapter.UpdatesData>(fileHelper, cacheFileName);
		}
	}

	private void save() {
		if (saveFile != null) {
			saveFile.save(updateEntriesAdapter.getUpdatesData().toStoreData());
		}
	}

	/**
	 * Toggles the like state on every copy of the comment found in entries for the same item. A
	 * liked comment with 5 likes becomes unliked with 4; an unliked one with 5 becomes liked with
	 * 6.
	 */
	public void onCommentLiked(MobileCommentDetail commentDetail) {
		List<MobileUpdateEntry> updateEntries = updateEntriesAdapter.getUpdatesData().getUpdateEntries();
		boolean likeByLoginUser = commentDetail.isLikedByLogin();
		// The new count is computed once from the incoming detail, so every matching copy gets the
		// same value.
		long likeCount = likeByLoginUser ? commentDetail.getLikeCount() - 1 : commentDetail.getLikeCount() + 1;
		String id = commentDetail.getComment().getId();
		for (MobileUpdateEntry updateEntry : updateEntries) {
			// Entries are first filtered by item id. updateComments then changes only the detail
			// whose comment id matches, so other comments on the same item are left alone.
			if (updateEntry.getItem().getId().equals(commentDetail.getComment().getItem().getId())) {
				if (updateEntry instanceof MobileCommentUpdateEntry) {
					MobileCommentUpdateEntry commentUpdateEntry = (MobileCommentUpdateEntry) updateEntry;
					updateComments(commentUpdateEntry.getCommentDetail(), id, likeByLoginUser, likeCount);
					updateComments(commentUpdateEntry.getRepliedCommentDetail(), id, likeByLoginUser, likeCount);
				} else if (updateEntry instanceof MobileCommentLikeUpdateEntry) {
					MobileCommentLikeUpdateEntry commentUpdateEntry = (MobileCommentLikeUpdateEntry) updateEntry;
					updateComments(commentUpdateEntry.getCommentDetail(), id, likeByLoginUser, likeCount);
				}
			}
		}
		updateEntriesAdapter.notifyDataSetChanged();

		save();
	}

	/**
	 * A null detail, such as an entry without a replied comment, is skipped.
	 */
	private void updateComments(MobileCommentDetail commentDetail, String id, boolean likeByLoginUser, long likeCount) {
		if (commentDetail != null && id.equals(commentDetail.getComment().getId())) {
			commentDetail.setLikeCount(likeCount);
			commentDetail.setLikedByLogin(!likeByLoginUser);
		}
	}

	/**
	 * Removes entries whose own comment was deleted. An entry whose replied comment was deleted is
	 * kept, with the reply cleared.
	 */
	public void onCommentDeleted(String commentId) {
		List<MobileUpdateEntry> updateEntries = updateEntriesAdapter.getUpdatesData().getUpdateEntries();
		// Iterator.remove lets entries be dropped while walking the list, where removing through
		// the list inside a for-each loop would throw ConcurrentModificationException.
		Iterator<MobileUpdateEntry> iterator = updateEntries.iterator();
		while (iterator.hasNext()) {
			MobileUpdateEntry updateEntry = iterator.next();
			if (updateEntry instanceof MobileCommentUpdateEntry) {
				MobileCommentUpdateEntry commentUpdateEntry = (MobileCommentUpdateEntry) updateEntry;
				MobileCommentDetail commentDetail = commentUpdateEntry.getCommentDetail();
				MobileCommentDetail repliedCommentDetail = commentUpdateEntry.getRepliedCommentDetail();
				if (commentDetail != null && commentId.equals(commentDetail.getComment().getId())) {
					iterator.remove();
				} else if (repliedCommentDetail != null && commentId.equals(repliedCommentDetail.getComment().getId())) {
					commentUpdateEntry.setRepliedCommentDetail(null);
				}
			} else if (updateEntry instanceof MobileCommentLikeUpdateEntry) {
				MobileCommentLikeUpdateEntry commentUpdateEntry = (MobileCommentLikeUpdateEntry) updateEntry;
				MobileCommentDetail commentDetail = commentUpdateEntry.getCommentDetail();
				if (commentId.equals(commentDetail.getComment().getId())) {
					iterator.remove();
				}
			}
		}
		updateEntriesAdapter.notifyDataSetChanged();
		save();
	}
}
