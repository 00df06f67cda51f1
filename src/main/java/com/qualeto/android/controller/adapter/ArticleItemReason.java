/*
 * Shows why an article was recommended, in a section inflated from a ViewStub inside the article
 * row. The constructor inflates the stub, and the stub is replaced once it has been inflated, so
 * only one instance can be built per row view. ArticleItem therefore creates it lazily and keeps
 * it. display handles two kinds of reason: a hot item shows an icon and fixed text, and a similar
 * user shows a round avatar, the user's screen name coloured for day or night, and a like icon.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileHotItemReason;
import com.qualeto.model.domain.mobile.MobileReason;
import com.qualeto.model.domain.mobile.MobileSimilarUserReason;
import com.qualeto.model.domain.mobile.MobileUser;

public class ArticleItemReason {
    private LinearLayout articleResonLayout;
    private ImageView reasonDescPic;
    private ImageView reasonAvatar;
    private TextView reasonDesc;
    private ImageView reasonLikePic;

    public ArticleItemReason(View root) {
        ViewStub reasonStub = (ViewStub) root.findViewById(R.id.article_item_reason_view_stub);
        articleResonLayout = (LinearLayout) reasonStub.inflate();
        // These children are in the layout the stub just inflated, so they are looked up only
        // after inflate.
        reasonDescPic = (ImageView) root.findViewById(R.id.reason_desc_pic);
        reasonAvatar = (ImageView) root.findViewById(R.id.reason_avatar);
        reasonDesc = (TextView) root.findViewById(R.id.reason_desc);
        reasonLikePic = (ImageView) root.findViewById(R.id.reason_like_pic);
    }

    public void display(ImageLoader imageLoader, MobileReason reason) {
        if (reason == null) {
            // A null reason hides the whole section; the check skips setting a visibility that is
            // already gone.
            if (articleResonLayout.getVisibility() != View.GONE) {
                articleResonLayout.setVisibility(View.GONE);
            }
        } else {
            articleResonLayout.setVisibility(View.VISIBLE);
            // Each branch sets visibility for every child, because a recycled row may still show
            // the other kind of reason.
            if (reason instanceof MobileHotItemReason) {
                reasonDescPic.setVisibility(View.VISIBLE);
                reasonAvatar.setVisibility(View.GONE);
                reasonDesc.setText(R.string.reason_today_hot);
                reasonDesc.setTextColor(reasonDesc.getResources().getColor(R.color.reader_item_reason_desc));
                reasonLikePic.setVisibility(View.GONE);
            } else if (reason instanceof MobileSimilarUserReason) {
                reasonDescPic.setVisibility(View.GONE);
                reasonAvatar.setVisibility(View.VISIBLE);
                MobileUser similarUser = ((MobileSimilarUserReason) reason).getUser();
                imageLoader.displayRoundAvatar(similarUser.getImageName(), reasonAvatar);
                reasonDesc.setText(similarUser.getScreenName());
                reasonDesc.setTextColor(reasonDesc.getResources().getColor(imageLoader.isDayMode() ? R.color.color_8 : R.color.color_9));
                reasonLikePic.setVisibility(View.VISIBLE);
            } else {
                // Any other MobileReason subtype stops the bind with an exception instead of
                // showing stale views.
                throw new RuntimeException("Unsupport to display reason type: " + reason.getClass());
            }
        }
    }
}
