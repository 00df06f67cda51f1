/*
 * Feeds a list view with subscription categories, each row an icon plus a display name.
 * setSubscriptionCategories swaps in a whole new list and triggers a redraw. getView inflates or
 * reuses a row and caches its views in a holder kept under the view_tag key. A category without an
 * icon resource gets a placeholder chosen by the day or night theme; otherwise its resource is
 * decoded and handed to the image loader for rounded corners.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.SubscriptionCategory;
import com.qualeto.android.model.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionCategoryAdapter extends BaseAdapter {
	private final Resources res;
	private final ImageLoader imageLoader;
	/**
	 * Starts empty, so getCount returns 0 before any set. setSubscriptionCategories stores the
	 * caller's list reference itself, so the caller's later changes appear on the next redraw.
	 */
	private List<SubscriptionCategory> subscriptionCategories;
	private LayoutInflater inflater ;
	
	public SubscriptionCategoryAdapter(Context context, ImageLoader imageLoader) {
		this.res = context.getResources();
		this.imageLoader = imageLoader;
		this.inflater = LayoutInflater.from(context);
		subscriptionCategories = new ArrayList<SubscriptionCategory>();
	}
	
	public void setSubscriptionCategories(List<SubscriptionCategory> subscriptionCategories) {
		this.subscriptionCategories = subscriptionCategories;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return subscriptionCategories.size();
	}

    @Override
    public SubscriptionCategory getItem(int position) {
        return subscriptionCategories.get(position);
    }
    
	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow a category when the list is replaced.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SubscriptionListItemViewHolder vholder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.subscription_category_list_item, null);
            vholder = new SubscriptionListItemViewHolder(convertView);
            // The holder lives under the R.id.view_tag key rather than the plain tag, which leaves
            // the plain tag free for other uses.
            convertView.setTag(R.id.view_tag, vholder);
        } else {
            vholder = (SubscriptionListItemViewHolder) convertView.getTag(R.id.view_tag);
        }
        
        SubscriptionCategory category = getItem(position);
        Integer iconResId = category.getIconResId();
        // A null icon id means no bundled icon. The row's context must implement ThemeContext for
        // the placeholder choice.
        if (iconResId == null) {
        	vholder.categoryImage.setImageResource(((ThemeContext)convertView.getContext())
        			.themeMode().isDayMode() ? R.drawable.default_round_corner_img : R.drawable.default_round_corner_img_night);
        } else {
        	// The resource is decoded into a fresh bitmap on every bind, recycled rows included.
        	imageLoader.displayRoundCornerImage(BitmapFactory.decodeResource(res,iconResId),
        			vholder.categoryImage);
        }

        vholder.categoryName.setText(category.getDiaplayName());
        return convertView;
	}

    private static final class SubscriptionListItemViewHolder {
        private ImageView categoryImage;
        private TextView categoryName;
        

        public SubscriptionListItemViewHolder(View view) {
            categoryImage = (ImageView) view.findViewById(R.id.icon);
            categoryName = (TextView) view.findViewById(R.id.category_name);
        }
    }

}
