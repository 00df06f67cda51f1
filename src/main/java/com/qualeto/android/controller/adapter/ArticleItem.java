/*
 * Binds one reader article entry to a row: its title, one information line that mixes text with
 * inline icons, a thumbnail chosen by an ImageDisplayPolicy, an optional recommendation reason,
 * skin colours and read state. Plain text is gathered in a reused StringBuilder and written to the
 * TextView by applyInformations, which replaces the whole text. Icons are Spanned images appended
 * after a flush, so the builder is only flushed while the TextView is still empty. The reason
 * section is created the first time an entry carries a reason and then reused on later binds.
 */
package com.qualeto.android.controller.adapter;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import org.apache.commons.lang.BooleanUtils;

public class ArticleItem extends SkinViewHolder {
    private ArticleItemReason articleItemReason;

    private TextView title;
    private TextView articleInformations;
    private ImageView contentThumbnail;
    private RelativeLayout contentLayout;

    private Html.ImageGetter imageGetter;
    private SparseArray<Spanned> iconSpanneds;
    private StringBuilder informationsBuilder;

    public ArticleItem(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.title);
        articleInformations = (TextView) view.findViewById(R.id.article_informations);
        contentThumbnail = (ImageView) view.findViewById(R.id.content_thumbnail);
        contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);

        // The image source is a drawable resource id
        imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // getIconSpanned always puts a resource id in the img source, so parsing it as an
                // int gets that id back.
                int id = Integer.parseInt(source);
                Drawable drawable = articleInformations.getResources().getDrawable(id);
                // A Drawable's bounds start empty, so without this the icon would take up no space
                // in the text.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            }
        };
        // Caches one parsed icon span per drawable id for this holder.
        iconSpanneds = new SparseArray<Spanned>();
        // Reused on every bind; applyInformations empties it after each flush.
        informationsBuilder = new StringBuilder(60);
    }

    /**
     * Parses the HTML for an icon only the first time that id is asked for, then returns the
     * cached span.
     */
    private Spanned getIconSpanned(int resId) {
        Spanned spanned = iconSpanneds.get(resId);
        if (spanned == null) {
            spanned = Html.fromHtml("<img src=\"" + resId + "\">", imageGetter, null);
            iconSpanneds.put(resId, spanned);
        }
        return spanned;
    }

    public void display(ImageLoader imageLoader, MobileReaderItemEntry itemEntry, int position, ImageDisplayPolicy imageDisplayPolicy, boolean hideWebsiteNameIcon, boolean hideDisplayTime, boolean readed) {
        MobileItem item = itemEntry.getItem();
        title.setText(item.getMetadata());
        // Clears text left over from a recycled row, because the later appends add to what is
        // already there.
        articleInformations.setText("");

        if (!hideWebsiteNameIcon) {
            informationsBuilder.append(itemEntry.getWebsiteName()).append("  ");
        }
        if (!hideDisplayTime) {
            informationsBuilder.append(Utils.calcDisplayTime(itemEntry.getDisplayTime())).append("  ");
        }

        // Named and anonymous likes are added together, e.g. 3 + 2 gives "5 " followed by the
        // liked or unliked icon.
        int likeAmount = itemEntry.getNumUsersLikeIt() + itemEntry.getNumUsersWithoutNameLikeIt();
        if (likeAmount != 0) {
            informationsBuilder.append(likeAmount).append(" ");
            applyInformations();
            articleInformations.append(getIconSpanned(itemEntry.isLikedByLoginUser() ? R.drawable.ic_liked : R.drawable.ic_unliked));
        }
        int commentAmount = itemEntry.getNumUsersCommentIt() + itemEntry.getNumWeiboCommentIt();
        if (commentAmount != 0) {
            // If the builder still has text, nothing has been flushed yet and the TextView is
            // empty, so the count goes into the builder. Otherwise the likes branch has already
            // flushed and the count is appended to the TextView directly. E.g. with site and time
            // shown and no likes, the builder holds "site  time  4 " when it is flushed.
            if (informationsBuilder.length() != 0) {
                if (likeAmount != 0) {
                    informationsBuilder.append("  ");
                }
                informationsBuilder.append(commentAmount).append(" ");
                applyInformations();
            } else {
                if (likeAmount != 0) {
                    articleInformations.append("  ");
                }
                articleInformations.append(String.valueOf(commentAmount));
                articleInformations.append(" ");
            }
            articleInformations.append(getIconSpanned(R.drawable.ic_comment));
        }
        // Handles rows that have site or time text but no counts, which would otherwise never be
        // flushed.
        if (informationsBuilder.length() != 0) {
            applyInformations();
        }

        displayImage(imageLoader, itemEntry, imageDisplayPolicy);

        // The reason view is inflated from a stub, so it is only built once per row; later entries
        // without a reason reuse it and display(null) hides it.
        if (itemEntry.getReason() != null && articleItemReason == null) {
            articleItemReason = new ArticleItemReason(contentLayout);
        }
        if (articleItemReason != null) {
            articleItemReason.display(imageLoader, itemEntry.getReason());
        }

        // Stores the adapter position on the content layout so the view can be traced back to its
        // entry.
        contentLayout.setTag(position);

        SkinMode newSkinMode = imageLoader.skinMode();
        updateSkins(newSkinMode);
        updateReadStatus(newSkinMode, readed);
    }

    /**
     * Writes the gathered text over the TextView's whole content and then empties the builder for
     * the next part.
     */
    private void applyInformations() {
        articleInformations.setText(informationsBuilder.toString());
        informationsBuilder.setLength(0);
    }

    /**
     * Uses the first big image id as a thumbnail; with none the URL stays null, and the policy
     * decides what the thumbnail then shows.
     */
    protected void displayImage(ImageLoader imageLoader, MobileReaderItemEntry itemEntry, ImageDisplayPolicy imageDisplayPolicy) {
        String thumbnailUrl = null;
        if (!itemEntry.getObBigImageIds().isEmpty()) {
            thumbnailUrl = Utils.getItemImageUrl(itemEntry.getObBigImageIds().get(0), ImageOperator.THUMBNAIL_ITEM, itemEntry.getItem().getId(), 0, 0);
        }
        imageDisplayPolicy.updateImage(imageLoader, contentThumbnail, thumbnailUrl);
    }

    public ImageView getContentThumbnail() {
        return contentThumbnail;
    }

    @Override
    public void updateSkins(SkinMode newSkinMode) {
        // The last skin applied is kept in the container's tag, so resources are only changed when
        // Utils.shouldUpdateSkin reports a difference.
        SkinMode oldSkinMode = (SkinMode) container.getTag(R.id.item_skin_tag);
        if (Utils.shouldUpdateSkin(oldSkinMode, newSkinMode)) {
            updateResources(newSkinMode);
            container.setTag(R.id.item_skin_tag, newSkinMode);
        }
    }

    private void updateReadStatus(SkinMode skinMode, boolean readed) {
        Boolean oldReaded = (Boolean) container.getTag(R.id.reader_item_read_tag);
        // A missing tag counts as unread, so a fresh view bound as unread keeps its layout colour.
        // Once a colour has been set, it is applied again on every bind so it follows the current skin.
        if (readed || oldReaded != null) {
            Utils.updateTextColor(title, readed ? R.color.reader_item_content_read : R.color.color_7, readed ? R.color.reader_item_content_read_night : R.color.color_4, skinMode);
            container.setTag(R.id.reader_item_read_tag, readed);
        }
    }

    @Override
    protected void updateResources(SkinMode skinMode) {
        Utils.updateViewBackgroundResource(contentLayout, R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night, skinMode);
    }
}
