/*
 * Titled dialog that wraps a subclass view from getView in a shared frame and sizes it to a fixed
 * share of the screen width. Content is built in onCreate, so skinning goes through
 * show(SkinMode), which shows first and then applies day or night backgrounds. The update is
 * skipped when the container's skin tag says nothing changed.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

public abstract class FadeDialog extends Dialog implements ThemeChanger {
    private int titleResId;
    protected LinearLayout container;
    public FadeDialog(Context context, int titleResId) {
        super(context, R.style.CustomDialog);
        setCanceledOnTouchOutside(true);
        this.titleResId = titleResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fade_dialog);
        container = (LinearLayout) findViewById(R.id.container);
        container.addView(getView());
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(titleResId);

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        Window localWindow = getWindow();
        WindowManager.LayoutParams params = localWindow.getAttributes();
        // If the ratio were 0.9, a 720 px wide screen would give 648 px; the cast truncates toward
        // zero.
        params.width = (int) (screenWidth * Constants.DIALOG_WIDTH_RATIO);
        localWindow.setAttributes(params);
    }

    public void show(SkinMode skinMode) {
        // show must come first: Dialog runs onCreate on the first show, and container is null
        // until then.
        show();
        updateSkins(skinMode);
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        SkinMode tag =
                (SkinMode) container.getTag(R.id.item_skin_tag);
        // The last applied mode is kept in the container's item_skin_tag and updated only when
        // Utils.shouldUpdateSkin approves the change.
        if (Utils.shouldUpdateSkin(tag, skinMode)) {
            updateResources(skinMode);
            container.setTag(R.id.item_skin_tag, skinMode);
        }
    }

    /**
     * Overridable; the base version swaps only the container background between the day and night
     * drawables.
     */
    protected void updateResources(SkinMode skinMode) {
        Utils.updateViewBackgroundResource(container, R.drawable.fade_dialog_bg,
                R.drawable.dialog_background_night,
                skinMode);
    }

    protected abstract View getView();
}
