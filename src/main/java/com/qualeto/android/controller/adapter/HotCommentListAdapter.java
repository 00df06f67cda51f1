/*
 * Lists hot comments by reusing CommentUpdateItem rows. Each MobileCommentDetail is wrapped in a
 * new MobileCommentUpdateEntry and shown through the same display path as comment updates, with
 * images hidden. setCommentList swaps in the whole list and refreshes the view, and
 * getCommentDetails exposes the live list.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;

import java.util.ArrayList;
import java.util.List;

public class HotCommentListAdapter extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader;
    private String loginUserScreenName;

    private List<MobileCommentDetail> commentDetails;

    public HotCommentListAdapter(Context context, ImageLoader imageLoader, String loginUserScreenName) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.loginUserScreenName = loginUserScreenName;
        commentDetails = new ArrayList<MobileCommentDetail>();
    }

    @Override
    public int getCount() {
        return commentDetails.size();
    }

    /**
     * Returns the adapter's own list, so changes made through it show up only after
     * notifyDataSetChanged.
     */
    public List<MobileCommentDetail> getCommentDetails() {
		return commentDetails;
	}

	@Override
    public MobileCommentDetail getItem(int position) {
        return commentDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentUpdateItem updateItem;

        if (convertView == null) {
            // Inflating with a null root means the layout root's own layout params are not
            // applied.
            convertView = View.inflate(context, R.layout.comment_update_item, null);
            updateItem = new CommentUpdateItem(convertView, loginUserScreenName);

            // 禁止Listener
            convertView.setOnClickListener(null);
            convertView.setTag(updateItem);
        } else {
            // Recycled rows come only from this method, so the tag is always a CommentUpdateItem.
            updateItem = (CommentUpdateItem) convertView.getTag();
        }

        MobileCommentDetail commentDetail = getItem(position);
        // A fresh entry is built on every bind, so the row keeps nothing from earlier bindings.
        MobileCommentUpdateEntry updateEntry = new MobileCommentUpdateEntry(false, commentDetail, null);

        // Every row gets ImageDisplayPolicy.HIDDEN and false for both hide flags.
        updateItem.display(position, updateEntry, imageLoader, ImageDisplayPolicy.HIDDEN, false, false);

        return convertView;
    }

    public void setCommentList(List<MobileCommentDetail> commentDetails) {
        // The caller's list is kept as given, not copied.
        this.commentDetails = commentDetails;
        notifyDataSetChanged();
    }
}
