/*
 * Lists subscriptions with an image, a name and a subscribe-state icon. getView reuses rows
 * through a holder kept under view_tag. It then tags the row with its position, the icon with the
 * subscription info, and the item container with both, so click handlers can tell which
 * subscription was tapped. The icon depends on isSubscribed and on the day or night theme.
 * setSubscriptionInfos replaces the list and redraws, and clearSubscriptionInfos empties the
 * current list in place.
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
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private final ImageLoader imageLoader;

    /**
     * getSubscriptionInfos returns this same object, and clearSubscriptionInfos empties it. A list
     * handed to setSubscriptionInfos is therefore the one that gets cleared.
     */
    private List<MobileSubscriptionInfo> subscriptionInfos;

    public SubscriptionListAdapter(Context context, ImageLoader imageLoader) {
        mInflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        subscriptionInfos = new ArrayList<MobileSubscriptionInfo>();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SubscriptionListItemViewHolder vholder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.subscription_list_item, null);
            vholder = new SubscriptionListItemViewHolder(convertView);
            convertView.setTag(R.id.view_tag, vholder);
        } else {
            vholder = (SubscriptionListItemViewHolder) convertView.getTag(R.id.view_tag);
        }
        MobileSubscriptionInfo subscriptionInfo = getItem(position);

        // Rewritten on each bind because a reused view still carries the position of the row it
        // showed before.
        convertView.setTag(R.id.position_tag, position);
        imageLoader.displayRoundCornerImage(subscriptionInfo.getSubscription().getImageUrl(),
                vholder.subscriptionImage);
        
        vholder.subscriptionName.setText(subscriptionInfo.getSubscription().getName());

    	// The row's context must implement ThemeContext, or the cast throws.
    	if (((ThemeContext)convertView.getContext())
    			.themeMode().isDayMode()) {
	        vholder.addSubscriptionImage.setImageResource(subscriptionInfo.isSubscribed() ? R.drawable.ic_subscribed
	                        : R.drawable.ic_subscribe);
    	} else {
	        vholder.addSubscriptionImage.setImageResource(subscriptionInfo.isSubscribed() ? R.drawable.ic_subscribed_night
	                : R.drawable.ic_subscribe_night);    		
    	}
        // Retagged on every bind so a recycled icon never points at another row's subscription.
        vholder.addSubscriptionImage.setTag(subscriptionInfo);

        // The plain tag and the keyed tag are separate slots, so the container carries both the
        // info object and its position.
        vholder.itemContainer.setTag(subscriptionInfo);
        vholder.itemContainer.setTag(R.id.position_tag, position);
        return convertView;
    }

    public void setSubscriptionInfos(List<MobileSubscriptionInfo> subscriptionInfos) {
        this.subscriptionInfos = subscriptionInfos;
        notifyDataSetChanged();
    }

    /**
     * Calls clear on whatever list is currently held and then redraws, so getCount drops to 0.
     */
    public void clearSubscriptionInfos() {
        subscriptionInfos.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return subscriptionInfos.size();
    }

    @Override
    public MobileSubscriptionInfo getItem(int position) {
        return subscriptionInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<MobileSubscriptionInfo> getSubscriptionInfos() {
        return subscriptionInfos;
    }

    private static final class SubscriptionListItemViewHolder {
        private ImageView subscriptionImage;
        private TextView subscriptionName;
        private ImageView addSubscriptionImage;
        private LinearLayout itemContainer;

        public SubscriptionListItemViewHolder(View view) {
            subscriptionImage = (ImageView) view.findViewById(R.id.icon);
            subscriptionName = (TextView) view.findViewById(R.id.subscription_name);
            addSubscriptionImage = (ImageView) view.findViewById(R.id.subscription_selected);
            itemContainer = (LinearLayout) view.findViewById(R.id.item_container);
        }
    }
}
