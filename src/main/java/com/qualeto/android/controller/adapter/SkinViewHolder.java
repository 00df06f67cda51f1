package com.qualeto.android.controller.adapter;

import android.view.View;

import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.SkinUtil;

/**
 * A row's view holder that re-skins its row only when the row was last drawn in another theme
 * mode. The mode last applied is kept as a tag on the row view (see SkinUtil).
 */
public abstract class SkinViewHolder {
    protected View convertView;

    protected SkinViewHolder(View convertView) {
        this.convertView = convertView;
    }

    protected boolean shouldUpdateSkin(ThemeMode themeMode) {
        return SkinUtil.shouldUpdateSkin(convertView, themeMode);
    }

    public void updateSkins(ThemeMode themeMode) {
        if (shouldUpdateSkin(themeMode)) {
            updateResources(themeMode);
            SkinUtil.setTagOnView(convertView, themeMode);
        }
    }

    /**
     * Applies the day or night backgrounds and colours of the row.
     */
    protected abstract void updateResources(ThemeMode themeMode);
}
