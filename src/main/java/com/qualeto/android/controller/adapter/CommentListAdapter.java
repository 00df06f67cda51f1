/*
 * Base adapter for comment lists. It holds the comments, inflates comment_list_item rows and
 * caches their child views in a CommentItemHolder stored as the row's tag. getView reuses a
 * recycled row's holder and passes it, with the row's item, to the subclass's displayComment,
 * which fills in the views. Data arrives through setCommentList, which does not notify the list,
 * so callers must call notifyDataSetChanged afterwards.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.SectionClickableTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论列表的adapter。
 */
public abstract class CommentListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected ImageLoader imageLoader;
    protected List<T> commentDetails;
    private LayoutInflater inflater;

    public CommentListAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.commentDetails = new ArrayList<T>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return commentDetails.size();
    }

    @Override
    public T getItem(int position) {
        return commentDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id does not follow its item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentItemHolder holder;

        if (convertView == null) {
            // Passing the parent with attach set to false applies the parent's layout params
            // without adding the row, because the list adds it itself.
            convertView = inflater.inflate(R.layout.comment_list_item, parent, false);
            holder = new CommentItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row always carries the holder set when it was inflated, since only this
            // method creates rows.
            holder = (CommentItemHolder) convertView.getTag();
        }

        // displayComment must set every view, because a recycled holder still shows the previous
        // row's values.
        displayComment(getItem(position), holder);

        return convertView;
    }

    /**
     * With append the new items go at the end of the current list. Otherwise the caller's list is
     * kept as given, not copied, so a later append adds to that same list object.
     */
    public void setCommentList(List<T> commentDetails, boolean append) {
        if (append) {
            this.commentDetails.addAll(commentDetails);
        } else {
            this.commentDetails = commentDetails;
        }
    }

    protected abstract void displayComment(T t, CommentItemHolder holder);

    /**
     * Caches the row's child views so that each bind skips findViewById; numLikes uses the same
     * comment_liked_count id as the update items.
     */
    protected static final class CommentItemHolder {
        protected ImageView avatar;
        protected TextView screenName;
        protected TextView creationTime;
        protected SectionClickableTextView comment;
        protected TextView numLikes;

        // 该评论的整个容器。
        protected RelativeLayout container;

        private CommentItemHolder(View convertView) {
            avatar = (ImageView) convertView.findViewById(R.id.avatar);
            screenName = (TextView) convertView.findViewById(R.id.screen_name);
            creationTime = (TextView) convertView.findViewById(R.id.creation_time);
            comment = (SectionClickableTextView) convertView.findViewById(R.id.comment_content);
            numLikes = (TextView) convertView.findViewById(R.id.comment_liked_count);
            container = (RelativeLayout) convertView.findViewById(R.id.container);
        }
    }
}
