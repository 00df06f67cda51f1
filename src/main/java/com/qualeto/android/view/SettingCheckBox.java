/*
 * A settings row that pairs a title label with a check box, inflated from a layout into this
 * frame. It forwards the checked state, its listener and the view tag to the inner check box, so
 * callers treat the whole row as one check box.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;

public class SettingCheckBox extends FrameLayout{
    private TextView settingTitle;
    private CheckBox checkBox;

    public SettingCheckBox(Context context) {
        super(context);
        initViews(context);
    }
    
    public SettingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors inflate through initViews, so the child views exist before the styled
        // title can be applied to them.
        initViews(context);

        // The title attribute is applied only when present, so without it the label keeps the
        // text from the layout.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingCheckBox);
        String title = array.getString(R.styleable.SettingCheckBox_title);
        if (title != null) {
            setTitle(title);
        }
        array.recycle();
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.setting_check_box, this);
        // This runs after the super constructor has read the XML attributes, so any padding
        // declared on this view in a layout is replaced with zero.
        setPadding(0, 0, 0, 0);
        settingTitle = (TextView) findViewById(R.id.setting_title);
        checkBox = (CheckBox) findViewById(R.id.setting_check_box);
    }
    

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }


    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    
    public void setTitle(String title) {
        settingTitle.setText(title);
    }
    
    /**
     * The tag is stored on the inner check box rather than on this frame, so a listener that gets
     * the check box as its button can read the same tag with getTag.
     */
    @Override
    public void setTag(Object tag) {
        checkBox.setTag(tag);
    }
    
    @Override
    public Object getTag() {
        return checkBox.getTag();
    }
}
