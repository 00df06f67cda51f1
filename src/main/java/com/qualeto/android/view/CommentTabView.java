/*
 * A tab showing a text label and an underline. setSelected swaps the text between selected and
 * normal colours for day or night and shows the underline only on the selected tab.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;

public class CommentTabView extends TabView{
    private TextView tabText;
    private ImageView tabLine;
    private boolean isDayMode;

    public CommentTabView(Context context,int index,int tabWidth) {
        super(context,index,tabWidth);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        View tabView = LayoutInflater.from(context).inflate(R.layout.comment_tab_view,
                null);
        this.addView(tabView,layoutParams);
        tabText = (TextView) this.findViewById(R.id.tab_text);
        tabLine = (ImageView) this.findViewById(R.id.tab_line);
        // The theme is read once here, so a later mode change shows only on tabs created after it.
        isDayMode = ((ThemeContext) context).themeMode().isDayMode();
    }

    public void setTabName(String text) {
        tabText.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (isDayMode) {
            tabText.setTextColor(getResources().getColor(selected ? R.color.comment_tab_text_selected : R.color.comment_tab_text_normal));
        } else {
            tabText.setTextColor(getResources().getColor(selected?R.color.comment_tab_text_selected_night:R.color.comment_tab_text_normal_night));
        }
        // INVISIBLE rather than GONE keeps the underline's space, so the tab's layout does not
        // shift when selection changes.
        tabLine.setVisibility(selected ? VISIBLE : INVISIBLE);
    }
}
