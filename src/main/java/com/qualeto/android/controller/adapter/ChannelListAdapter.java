/*
 * Draws a list of channels, each row showing the channel's image and name. The row whose item
 * equals the current channel gets a selected background and title color. The channel list and the
 * current channel are each replaced through a setter that also asks attached list views to redraw.
 * Title colors are resolved once in the constructor, while backgrounds are picked per row from the
 * day or night theme read from the row's context.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends BaseAdapter {

	/**
	 * Each row's item is compared with this through equals in getView, so a null value leaves
	 * every row unselected.
	 */
	private ChannelItem currentChannel;

	private List<ChannelItem> channels;
	private ImageLoader imageLoader;
	private LayoutInflater factory;

    /**
     * These three colors are read from resources once at construction, so a theme switch only
     * changes which stored value a row uses.
     */
    private int titleSelectedColor;
    private int titleNormalColor;
    private int titleNormalColorNight;

	public ChannelListAdapter(Context context, ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		factory = LayoutInflater.from(context);
		channels = new ArrayList<ChannelItem>();
        Resources resources = context.getResources();
        titleSelectedColor = resources.getColor(R.color.channel_selected_title);
        titleNormalColor = resources.getColor(R.color.dim_title);
        titleNormalColorNight = resources.getColor(R.color.dim_title_night);
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public ChannelItem getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The list is kept by reference, not copied, so later changes made by the caller appear only
	 * after another notifyDataSetChanged.
	 */
	public void setChannels(List<ChannelItem> channels) {
		this.channels = channels;
		notifyDataSetChanged();
	}

	public List<ChannelItem> getChannels() {
		return channels;
	}

    public void setCurrentChannel(ChannelItem channel) {
        this.currentChannel = channel;
        notifyDataSetChanged();
    }

    public ChannelItem getCurrentChannel() {
        return currentChannel;
    }

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ChannelItemViewHoder vholder;
        if (view == null) {
			view = factory.inflate(R.layout.channel_list_item, parent, false);
			vholder = new ChannelItemViewHoder(view);
			// The holder is stored under a keyed tag because the plain tag is overwritten with the
			// row's item just below.
			view.setTag(R.id.view_tag, vholder);
		} else {
			vholder = (ChannelItemViewHoder) view.getTag(R.id.view_tag);
		}

		ChannelItem item = getItem(position);
		view.setTag(item);

        // The row's context must implement ThemeContext, or this cast throws ClassCastException.
        boolean dayMode = ((ThemeContext)view.getContext()).themeMode().isDayMode();

		imageLoader.displayRoundCornerImage(item.getImageUrl(), vholder.icon);
		vholder.channelTitle.setText(item.getName());

        // Both branches set the background and the text color, because a recycled row still
        // carries whatever its previous position set.
        if (item.equals(getCurrentChannel())) {
            view.setBackgroundResource(dayMode ? R.drawable.channel_list_item_bg_selected : R.drawable.channel_list_item_bg_selected_night);
            vholder.channelTitle.setTextColor(titleSelectedColor);
        } else {
            view.setBackgroundResource(dayMode ? R.drawable.channel_list_item_bg : R.drawable.channel_list_item_bg_night);
            vholder.channelTitle.setTextColor(dayMode ? titleNormalColor : titleNormalColorNight);
        }

        return view;
	}

	private static final class ChannelItemViewHoder {
		private ImageView icon;
		private TextView channelTitle;

		private ChannelItemViewHoder(View view) {
			icon = (ImageView) view.findViewById(R.id.icon);
			channelTitle = (TextView) view.findViewById(R.id.title);
		}
	}
}
