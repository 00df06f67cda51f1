/*
 * Controls the reason strip under a reader row, inflated from a ViewStub when the object is built.
 * display hides the strip for a null reason. Otherwise it shows either a hot-item label with its
 * icon or a similar user's avatar and name, with the name coloured by theme mode and read state.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileHotItemReason;
import com.qualeto.model.domain.mobile.MobileReason;
import com.qualeto.model.domain.mobile.MobileSimilarUserReason;
import com.qualeto.model.domain.mobile.MobileUser;

public class ReaderItemReason {
    private LinearLayout articleResonLayout;
    private ImageView reasonDescPic;
    private ImageView reasonAvatar;
    private TextView reasonDesc;
    private ImageView reasonLikePic;

    public ReaderItemReason(View view) {
        ViewStub reasonViewStub = (ViewStub) view.findViewById(R.id.reader_item_reason_view_stub);
        // Inflating replaces the stub in the hierarchy, so this constructor can succeed only once
        // per parent; the child views are then looked up from that same parent.
        articleResonLayout = (LinearLayout) reasonViewStub.inflate();
        reasonDescPic = (ImageView) view.findViewById(R.id.reason_desc_pic);
        reasonAvatar = (ImageView) view.findViewById(R.id.reason_avatar);
        reasonDesc = (TextView) view.findViewById(R.id.reason_desc);
        reasonLikePic = (ImageView) view.findViewById(R.id.reason_like_pic);
    }

    public void display(ImageLoader imageLoader, MobileReason reason, boolean read) {
        if (null == reason) {
            Utils.setVisibility(articleResonLayout, View.GONE);
        } else {
            Utils.setVisibility(articleResonLayout, View.VISIBLE);
            if (reason instanceof MobileHotItemReason) {
                Utils.setVisibility(reasonDescPic, View.VISIBLE);
                Utils.setVisibility(reasonAvatar, View.GONE);
                reasonDesc.setText(R.string.reason_today_hot);
                reasonDesc.setTextColor(reasonDesc.getResources().getColor(R.color.reader_item_reason_hot));
                Utils.setVisibility(reasonLikePic, View.GONE);
            } else if (reason instanceof MobileSimilarUserReason) {
                Utils.setVisibility(reasonDescPic, View.GONE);
                Utils.setVisibility(reasonAvatar, View.VISIBLE);
                MobileUser user = ((MobileSimilarUserReason) reason).getUser();
                imageLoader.displayRoundAvatarByName(user.getImageName(), reasonAvatar);
                reasonDesc.setText(user.getScreenName());

                // Night mode uses the similar-user night colour unless the row is read, which
                // switches to the read night colour; day mode uses the day colour whether read or
                // not.
                int colorRes = R.color.reader_item_reason_similar_user_night;
                if (((ThemeContext) articleResonLayout.getContext()).themeMode().isDayMode())
                    colorRes = R.color.reader_item_reason_similar_user;
                else if (read) {
                    colorRes = R.color.reader_item_read_night;
                }
                reasonDesc.setTextColor(reasonDesc.getResources().getColor(colorRes));
                Utils.setVisibility(reasonLikePic, View.VISIBLE);
            } else {
                // Only hot-item and similar-user reasons are handled; any other subclass makes
                // display throw.
                throw new RuntimeException("Unsupport to display reason type: " + reason.getClass());
            }
        }
    }
}
