/*
 * Shows the user's subscriptions as a reorderable list, each row with a rounded image, a name and
 * a delete button tagged with its subscription. move reorders the backing list and records the
 * target index in dragPosition so the row there is drawn invisible while dragging; remove and
 * clearDragPosition reset it to -1. getIdsArray reports the ids in the current order.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileSubscription;

import java.util.ArrayList;
import java.util.List;

public class MySubscriptionListAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
    private List<MobileSubscription> subscriptions;
    /**
     * -1 means no drag in progress, since no row has that position.
     */
    private int dragPosition = -1;
    private final ImageLoader imageLoader;

    public MySubscriptionListAdapter(Context context, ImageLoader imageLoader)
    {
        this.mInflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.subscriptions = new ArrayList<MobileSubscription>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SubscriptionListItemViewHolder vholder;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.my_subscription_list_item, null);
            vholder = new SubscriptionListItemViewHolder(convertView);
            convertView.setTag(vholder);
        }
        else
        {
            vholder = (SubscriptionListItemViewHolder) convertView.getTag();
            // Visibility is set only on recycled rows; a freshly inflated row keeps the visibility
            // from its layout.
            vholder.container.setVisibility((dragPosition == position) ? View.INVISIBLE : View.VISIBLE);
        }
        MobileSubscription subscription = getItem(position);
        imageLoader.displayRoundCornerImage(subscription.getImageUrl(), vholder.subscriptionImage);
        vholder.subscriptionName.setText(subscription.getName());
        // The subscription rides on the delete view's tag, so that view itself identifies which
        // subscription it belongs to.
        vholder.delete.setTag(subscription);
        return convertView;
    }

    private static final class SubscriptionListItemViewHolder
    {
        private LinearLayout container;
        private ImageView subscriptionImage;
        private ImageView delete;
        private TextView subscriptionName;

        public SubscriptionListItemViewHolder(View container)
        {
            // The row's root view is the container, so it must be a LinearLayout.
            this.container = (LinearLayout) container;
            this.subscriptionImage = (ImageView) container.findViewById(R.id.icon);
            this.delete = (ImageView) container.findViewById(R.id.delete);
            this.subscriptionName = (TextView) container.findViewById(R.id.subscription_name);
        }
    }

    public void setSubscriptions(List<MobileSubscription> subscriptions)
    {
        // Keeps the caller's list itself, so remove and move change that list too.
        this.subscriptions = subscriptions;
        notifyDataSetChanged();
    }

    public void remove(MobileSubscription item)
    {
        this.subscriptions.remove(item);
        notifyDataSetChanged();
        clearDragPosition();
    }

    public void move(int from, int to)
    {
        dragPosition = to;
        // to is an index in the list after removal; e.g. [A, B, C] with move(0, 2) removes A to
        // get [B, C] and inserts it at 2, giving [B, C, A] with dragPosition 2.
        MobileSubscription subscription = this.subscriptions.get(from);
        this.subscriptions.remove(from);
        this.subscriptions.add(to, subscription);
        notifyDataSetChanged();
    }

    public void clearDragPosition()
    {
        this.dragPosition = -1;
    }

    public ArrayList<String> getIdsArray()
    {
        // Ids follow the current display order, including any moves.
        ArrayList<String> ids = new ArrayList<String>();
        int count = getCount();
        for (int i = 0; i < count; i++)
        {
            ids.add(getItem(i).getId());
        }
        return ids;
    }

    @Override
    public int getCount()
    {
        return subscriptions.size();
    }

    @Override
    public MobileSubscription getItem(int position)
    {
        return subscriptions.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
}
