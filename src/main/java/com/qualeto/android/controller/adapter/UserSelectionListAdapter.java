/*
 * Shows users grouped into sections: sectionHeaders[i] is the title of section i and
 * classifiedPositions[i] is the index of that section's first user. Both lists must have the same
 * length and ascend. getView shows the header text only on the first row of each section. On each
 * scroll event the first visible position is passed to PinnedHeaderListView.configureHeaderView,
 * and getPinnedHeaderState and configurePinnedHeader give the state and title of the pinned header
 * for a position.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.PinnedHeaderListView;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Arrays;
import java.util.List;

public class UserSelectionListAdapter extends BaseAdapter implements SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {
	private List<MobileUser> users;
	private List<String> sectionHeaders;
	private List<Integer> classifiedPositions;
	private ImageLoader imageLoader;
	private LayoutInflater factory;
	/**
	 * -1 means no position is singled out. getPinnedHeaderState reports the header as gone for a
	 * position equal to this value, and otherwise resets it to -1.
	 */
	private int locationPosition = -1;

	public UserSelectionListAdapter(Context context, List<MobileUser> users, List<String> sectionHeaders,
			List<Integer> classifiedPositions, ImageLoader imageLoader) {
		this.users = users;
		this.sectionHeaders = sectionHeaders;
		this.classifiedPositions = classifiedPositions;
		this.imageLoader = imageLoader;
		factory = LayoutInflater.from(context);
	}

	public int getCount() {
		return users.size();
	}

	public List<MobileUser> getReceivers() {
		return users;
	}

	public MobileUser getItem(int position) {
		return users.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);

		UserSelectionListItem item = null;

		if (convertView == null) {
			convertView = factory.inflate(R.layout.user_selection_list_item, parent, false);
			item = new UserSelectionListItem(convertView);
			convertView.setTag(item);
		} else {
			item = (UserSelectionListItem) convertView.getTag();
		}

		MobileUser mobileUser = users.get(position);

		item.displayItem(mobileUser, imageLoader);

		// The header shows only where the row starts its section. With classifiedPositions
		// [0,3,7], position 3 is in section 1, which starts at 3, so the header shows; at position
		// 4 it is hidden.
		if (getPositionForSection(section) == position) {
			item.headerText.setVisibility(View.VISIBLE);
			item.headerText.setText(sectionHeaders.get(section));

		} else {
			item.headerText.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (view instanceof PinnedHeaderListView) {

			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);

		}

	}

	// 0: header gone, 1: header visible, 2: header pushed up
	@Override
	public int getPinnedHeaderState(int position) {

		int realPosition = position;

		// A negative position means there is no visible row.
		if (realPosition < 0 || (locationPosition != -1 && locationPosition == realPosition)) {

			return 0;

		}

		locationPosition = -1;

		int section = getSectionForPosition(realPosition);

		// This is -1 when section is the last one, because getPositionForSection rejects indices
		// out of range.
		int nextSectionPosition = getPositionForSection(section + 1);

		// The last row before the next section pushes the header up. With [0,3,7], position 6 is
		// in section 1, the next section starts at 7, so 2 is returned; position 5 returns 1.
		if (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) {

			return 2;

		}

		return 1;

	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		int realPosition = position;

		int section = getSectionForPosition(realPosition);

		// position must be within 0..getCount()-1, or section is -1 and indexing fails.
		String title = (String) getSections()[section];

		((TextView) header.findViewById(R.id.item_header_text)).setText(title);

	}

	@Override
	public Object[] getSections() {
		return sectionHeaders.toArray();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// An index out of range gives -1, which getPinnedHeaderState uses to detect the last
		// section.
		return sectionIndex >= 0 && sectionIndex < sectionHeaders.size() ? classifiedPositions.get(sectionIndex) : -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= getCount()) {
			return -1;
		}

		// Binary search needs classifiedPositions sorted ascending. On a miss it returns
		// -(insertionPoint)-1.
		int index = Arrays.binarySearch(classifiedPositions.toArray(), position);

		// -index-2 equals insertionPoint-1, the section whose start comes before the position.
		// With [0,3,7], position 5 has insertion point 2, so index is -3 and the result is 1. An
		// exact hit on 7 gives 2.
		return (index < 0) ? -index - 2 : index;
	}

	private static final class UserSelectionListItem{

		private TextView headerText;
		private ImageView avatar;
		private TextView screenName;

		UserSelectionListItem(View view) {
			headerText = (TextView) view.findViewById(R.id.item_header_text);
			avatar = (ImageView) view.findViewById(R.id.avatar);
			screenName = (TextView) view.findViewById(R.id.screen_name);
		}
		
		/**
		 * The avatar tag holds the screen name for click handling.
		 */
		public void displayItem(MobileUser mobileUser, ImageLoader imageLoader){
			imageLoader.displayRoundAvatarByName(mobileUser.getImageName(), avatar);
			avatar.setTag(mobileUser.getScreenName());
			screenName.setText(mobileUser.getScreenName());
		}
		
	}
}
