/*
 * Reapplies the host activity's theme mode when the fragment resumes, calling the subclass's
 * updateSkins only when SkinUtil.shouldUpdateSkin reports that the root view needs it.
 */
package com.qualeto.android.controller.fragment;

import android.view.ViewGroup;

import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.SkinUtil;

import roboguice.fragment.RoboFragment;

public abstract class ThemeRoboFragment extends RoboFragment {

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must implement ThemeContext, or this cast throws ClassCastException.
        ThemeMode mode = ((ThemeContext) getActivity()).themeMode();
        if (SkinUtil.shouldUpdateSkin(getView(), mode)) {
            updateSkins(mode);
            // The view is tagged only after updateSkins has run, so the tag matches the mode just
            // applied.
            SkinUtil.setTagOnView((ViewGroup) getView(), mode);
        }
    }

    protected abstract void updateSkins(ThemeMode mode);

}
