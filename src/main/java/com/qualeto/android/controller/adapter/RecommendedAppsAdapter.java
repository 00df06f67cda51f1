/*
 * Lists recommended apps with logo, name and description. The list may be null until
 * setRecommendedApps is called, and until then the adapter reports no rows. Rows reuse a holder
 * stored in the view tag, and each row's icon container carries the app's download URL in its tag.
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
import com.qualeto.model.domain.mobile.MobileRecommendedApp;

import java.util.List;

public class RecommendedAppsAdapter extends BaseAdapter {
    private List<MobileRecommendedApp> recommendedApps;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public RecommendedAppsAdapter(Context context, ImageLoader imageLoader) {
        this.imageLoader = imageLoader;

        this.inflater = LayoutInflater.from(context);
    }

    public void setRecommendedApps(List<MobileRecommendedApp> recommendedApps) {
        // The list is only stored here; no notifyDataSetChanged is sent.
        this.recommendedApps = recommendedApps;
    }

    @Override
    public int getCount() {
        return recommendedApps == null ? 0 : recommendedApps.size();
    }

    @Override
    public MobileRecommendedApp getItem(int position) {
        return recommendedApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecommendedAppItem appItem;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recommended_app_item, parent, false);
            appItem = new RecommendedAppItem(convertView);
            convertView.setTag(appItem);
            // setOnClickListener makes the view clickable even with a null listener, so the row
            // takes taps without any action attached.
            convertView.setOnClickListener(null);
        } else {
            appItem = (RecommendedAppItem) convertView.getTag();
        }

        MobileRecommendedApp recommendedApp = getItem(position);

        imageLoader.displayItemImage(recommendedApp.getLogoUrl(), appItem.image);
        appItem.name.setText(recommendedApp.getName());
        appItem.description.setText(recommendedApp.getDescription());
        // The icon's parent must be a LinearLayout; its tag is overwritten on every bind, so
        // recycled rows carry the current app's URL.
        LinearLayout layout = (LinearLayout) appItem.image.getParent();
        layout.setTag(recommendedApp.getDownloadUrl());
        return convertView;
    }

    private static final class RecommendedAppItem {
        private ImageView image;
        private TextView name;
        private TextView description;

        public RecommendedAppItem(View view) {
            image = (ImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            description = (TextView) view.findViewById(R.id.description);
        }
    }
}
