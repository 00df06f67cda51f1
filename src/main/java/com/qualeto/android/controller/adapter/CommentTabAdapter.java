/*
 * Builds comment-list tabs whose label is a CommentListType title followed by a count. The counts
 * are kept in a list indexed by the enum's ordinal.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.widget.LinearLayout;

import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.view.CommentTabView;
import com.qualeto.android.view.TabView;

import java.util.List;

public class CommentTabAdapter extends TabPageIndicator.TabAdapter {
	private List<Long> commentCounts;
	public CommentTabAdapter(Context context, LinearLayout.LayoutParams tabLayoutParams, List<Long> commentCounts) {
		super(context, tabLayoutParams);
		this.commentCounts = commentCounts;
	}

	@Override
	protected TabView getView(int position, CharSequence pageTitle, int maxTabWidth) {
		CommentTabView tabView = new CommentTabView(context, position, maxTabWidth);
		// The position must be a valid ordinal and commentCounts must hold an entry for it; a
		// title T with count 12 gives the label "T 12".
		CommentListType clt = CommentListType.values()[position];
		tabView.setTabName(clt.getTitle() + " " + commentCounts.get(position));
		return tabView;
	}
	
	public void setCommentCount(CommentListType clt, long commentCount) {
		// Needs a list that supports set. Only tabs built by getView after this call show the new
		// count.
		commentCounts.set(clt.ordinal(), commentCount);
	}
}
