/*
 * Shows a ranking of top users, each row with rank, avatar, screen name and liked count. Rank
 * colors are resolved once in the constructor and read by the inner ViewHolder, which does all the
 * binding in display. getView only inflates or reuses a row and then delegates. setUserInfo swaps
 * the list without notifying, so the caller must trigger the redraw.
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
import com.qualeto.model.domain.mobile.MobileTopUserInfo;

import java.util.ArrayList;
import java.util.List;

public class TopUserListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<MobileTopUserInfo> userInfos;
    private ImageLoader imageLoader;
    /**
     * Used for the first three rows; rankColor is used for all later rows.
     */
    private int top3RankColor;
    private int rankColor;
    
    public TopUserListAdapter(Context context, ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        mInflater = LayoutInflater.from(context);
        userInfos = new ArrayList<MobileTopUserInfo>();
        rankColor = context.getResources().getColor(R.color.light_black);
        top3RankColor = context.getResources().getColor(R.color.top_3_rank_text);
    }

    /**
     * Keeps the caller's list reference as it is and does not call notifyDataSetChanged.
     */
    public void setUserInfo(List<MobileTopUserInfo> userInfos) {
        this.userInfos = userInfos;
    }

    @Override
    public int getCount() {
        return userInfos.size();
    }

    @Override
    public MobileTopUserInfo getItem(int position) {
        return userInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder vHolder;
        if (convertView == null) {
            // Passing parent with attachToRoot false lets the layout's root take layout params
            // from the parent without being added to it.
            convertView = mInflater.inflate(R.layout.community_hot_user_item, parent, false);
            vHolder = new ViewHolder(convertView);
            convertView.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) convertView.getTag();
        }
        vHolder.display(getItem(position), position, imageLoader);
        return convertView;
    }

    /**
     * Non-static so that display can read the adapter's two rank colors.
     */
    private final class ViewHolder {
        private LinearLayout container;
        private TextView rank;
        private ImageView avatar;
        private TextView screenName;
        private TextView likedNum;

        public ViewHolder(View convertView) {
            container = (LinearLayout) convertView.findViewById(R.id.container);
            rank = (TextView) convertView.findViewById(R.id.rank);
            avatar = (ImageView) convertView.findViewById(R.id.avatar);
            screenName = (TextView) convertView.findViewById(R.id.screen_name);
            likedNum = (TextView) convertView.findViewById(R.id.num_comment_liked);
        }

        public void display(MobileTopUserInfo userInfo, int position, ImageLoader imageLoader) {
            container.setTag(userInfo.getUser().getScreenName());
            avatar.setTag(userInfo.getUser().getScreenName());
            // The rank comes only from list order: index 0 shows "1", index 9 shows "10".
            rank.setText(String.valueOf(position + 1));
            screenName.setText(userInfo.getUser().getScreenName());
            likedNum.setText(String.valueOf(userInfo.getLikedCount()));
            imageLoader.displayRoundAvatarByName(userInfo.getUser().getImageName(), avatar);
            // Set on every bind, so a recycled row loses a stale color. Position 2 shows rank 3 in
            // the top color, and position 3 shows rank 4 in the normal color.
            rank.setTextColor(position < 3 ? top3RankColor : rankColor);
        }
    }

}
