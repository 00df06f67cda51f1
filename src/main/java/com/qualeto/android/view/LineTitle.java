/*
 * Compound view that inflates the line_title layout into itself and shows a title line whose text
 * can come from XML or from setText. updateSkins recolors the title and swaps the line drawable
 * between day and night versions.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

public class LineTitle extends LinearLayout implements ThemeChanger {

    private TextView title;

    public LineTitle(Context context) {
        super(context);
        initViews();
    }

    public LineTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LineTitle);
        // Index 0 of the LineTitle styleable holds the title text; when it is absent, the layout's
        // own text stays.
        String text = array.getString(0);
        if (text != null) {
            setText(text);
        }
        array.recycle();
    }

    private void initViews() {
        // Full width and content height, so the inflated child spans the whole title width.
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.line_title, null);
        addView(view, lp);
        // This must run before any setText, which is why both constructors call initViews first.
        title = (TextView) findViewById(R.id.title);
    }

    public void setText(CharSequence text) {
        title.setText(text);
    }

    public void setText (int resId) {
        title.setText(resId);
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        ((TextView) findViewById(R.id.title)).setTextColor(getResources().getColor(
                skinMode == SkinMode.DAY ? R.color.color_8 : R.color.color_9));
        Utils.updateViewBackgroundResource(findViewById(R.id.line), R.drawable.ic_dot_line,
                R.drawable.ic_dot_line_night, skinMode);
    }
}
