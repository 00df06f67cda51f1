/*
 * Builds tabs from indicator_tab_view, each showing its page title, a split line and an indicator
 * line. The tab count given at construction only decides which tab hides its split line. Selecting
 * a tab shows its indicator line, and deselecting it hides the line.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.R;
import com.qualeto.android.view.TabView;

public class IndicatorTabAdapter extends TabPageIndicator.TabAdapter {
	private int count;

	public IndicatorTabAdapter(Context context, LinearLayout.LayoutParams tabLayoutParams, int count) {
		super(context, tabLayoutParams);
		this.count = count;
	}

	@Override
	protected TabView getView(int position, CharSequence pageTitle, int maxTabWidth) {
		return new IndicatorTabView(context, position, maxTabWidth, pageTitle);
	}
	
	/**
	 * An inner class, not static, so it can read the enclosing adapter's count.
	 */
	private class IndicatorTabView extends TabView {
		private TextView titleLabel;
		private ImageView splitLine;
		private View indicatorLine;
		
		public IndicatorTabView(Context context, int index, int maxWidth, CharSequence title) {
			super(context, index, maxWidth);
			
			View.inflate(context, R.layout.indicator_tab_view, this);
			
			titleLabel = (TextView) this.findViewById(R.id.title);
			splitLine = (ImageView) this.findViewById(R.id.split_line);
			indicatorLine = this.findViewById(R.id.indicator_line);
			
			titleLabel.setText(title);
			// Only the tab at index count - 1 hides its split line; with count 3 that is index 2.
			splitLine.setVisibility(index == IndicatorTabAdapter.this.count - 1 ? View.GONE : View.VISIBLE);
		}

		@Override
		public void setSelected(boolean selected) {
			// Super is called first so the base selection state is set before the line is toggled.
			super.setSelected(selected);
			if (selected) {
				indicatorLine.setVisibility(View.VISIBLE);
			} else {
				indicatorLine.setVisibility(View.GONE);
			}
		}
	}
}
