/*
 * Base row for an update entry. display fills the shared header of avatar, name, type label and
 * time, then calls the subclass's displaySpecific for the rest. typeDescId must be set through
 * setTypeDescId before display, because it is passed to setText as a string resource id.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUser;

public abstract class UpdateItem {

    private ImageView avatar;
    private TextView screenName;
    private TextView updateTypeDesc;
    /**
     * Defaults to 0 until set. setText(int) looks this id up as a string resource, and 0 names no
     * resource.
     */
    private int typeDescId;
    private TextView actionTime;

    public UpdateItem(View view) {
        avatar = (ImageView) view.findViewById(R.id.avatar);
        screenName = (TextView) view.findViewById(R.id.screen_name);
        updateTypeDesc = (TextView) view.findViewById(R.id.update_type_desc);
        actionTime = (TextView) view.findViewById(R.id.action_time);
    }

    public void setTypeDescId(int typeDescId) {
        this.typeDescId = typeDescId;
    }

    public void display(int position, MobileUpdateEntry updateEntry, ImageLoader imageLoader,
            ImageDisplayPolicy policy, boolean hideSourceSite, boolean hideDisplayTime) {
        MobileUser actionUser = updateEntry.getActionUser();
        String screenname = actionUser.getScreenName();
        avatar.setTag(screenname);
        this.screenName.setTag(screenname);
        // A null name shows the localized anonymous label, while both tags keep null.
        this.screenName
            .setText(screenname == null ? this.screenName.getResources().getString(
                                R.string.anonymous_user) : screenname);
        actionTime.setText(Utils.calcDisplayTime(updateEntry.getActionTime()));
        updateTypeDesc.setText(typeDescId);
        imageLoader.displayRoundAvatarByName(actionUser.getImageName(), avatar);
        // Runs last, so anything the subclass writes to the header views wins over the values set
        // above.
        displaySpecific(position, updateEntry, imageLoader, policy, hideSourceSite, hideDisplayTime);
    }

    protected abstract void displaySpecific(int position, MobileUpdateEntry updateEntry,
            ImageLoader imageLoader, ImageDisplayPolicy policy, boolean hideSourceSite, boolean hideDisplayTime);
}
