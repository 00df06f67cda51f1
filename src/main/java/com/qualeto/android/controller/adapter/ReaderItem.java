/*
 * Holds the views of one reader-list row and fills them from a MobileReaderItemEntry. The row
 * shows a title, an info line of site, time, and like and comment counts with inline icons, a
 * thumbnail chosen by an image policy, and an optional reason block. display runs the whole pass,
 * then applies read-state colours and theme resources through the SkinViewHolder base. The info
 * line is assembled in one reusable SpannableStringBuilder. Icons become cached Spanned fragments
 * made by Html.fromHtml, with an ImageGetter that turns the img source back into a drawable
 * resource id.
 */
package com.qualeto.android.controller.adapter;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import org.apache.commons.lang.BooleanUtils;

public class ReaderItem extends SkinViewHolder {
    private TextView title;
    private TextView readerItemInformations;
    private ImageView contentThumbnail;
    private RelativeLayout contentLayout;
    /**
     * Created lazily the first time an entry has a reason, because building it inflates a
     * ViewStub, which can be done only once per row.
     */
    private ReaderItemReason readerItemReason;

    private SpannableStringBuilder informationsBuilder;
    /**
     * Icon fragments keyed by drawable resource id, so each icon is parsed from HTML once per
     * holder.
     */
    private SparseArray<Spanned> iconSpanneds;
    private Html.ImageGetter imageGetter;

    public ReaderItem(View convertView) {
        super(convertView);

        title = (TextView) convertView.findViewById(R.id.title);
        readerItemInformations = (TextView) convertView.findViewById(R.id.article_informations);
        contentThumbnail = (ImageView) convertView.findViewById(R.id.content_thumbnail);
        contentLayout = (RelativeLayout) convertView.findViewById(R.id.content_layout);

        imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // The source is the decimal resource id that getIconSpanned wrote into the img
                // tag, so parsing it back gives the drawable to load.
                int drawableId = Integer.parseInt(source);
                Drawable drawable = readerItemInformations.getResources().getDrawable(drawableId);
                // A drawable's bounds start empty, so without its intrinsic size set here the
                // inline image would take up no space.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            }
        };
        iconSpanneds = new SparseArray<Spanned>();
        informationsBuilder = new SpannableStringBuilder();
    }

    private Spanned getIconSpanned(int resId) {
        Spanned iconSpanned = iconSpanneds.get(resId);
        if (iconSpanned == null) {
            // The resource id is written as the img source so the getter above can recover it; the
            // result is stored for reuse.
            iconSpanned = Html.fromHtml("<img src=" + "\"" + resId + "\">", imageGetter, null);
            iconSpanneds.put(resId, iconSpanned);
        }

        return iconSpanned;
    }

    public void display(ImageLoader imageLoader, MobileReaderItemEntry itemEntry, int position,
                        ImageDisplayPolicy imageDisplayPolicy,
                        boolean hideSourceSite, boolean hideDisplayTime, boolean read) {
        MobileItem item = itemEntry.getItem();

        title.setText(item.getMetadata());

        if (!hideSourceSite) {
            // Each part ends in two spaces; for example a site, a time, 3 likes and 2 comments
            // gives site, gap, time, gap, "3 " plus like icon, gap, "2 " plus comment icon.
            informationsBuilder.append(itemEntry.getWebsiteName()).append("  ");
        }
        if (!hideDisplayTime) {
            informationsBuilder.append(Utils.calcDisplayTime(itemEntry.getDisplayTime())).append("  ");
        }

        ThemeMode themeMode = ((ThemeContext) title.getContext()).themeMode();

        // Named and anonymous likes are summed; a total of zero leaves out both the number and the
        // icon.
        int likeCount = itemEntry.getNumUsersLikeIt() + itemEntry.getNumUsersWithoutNameLikeIt();
        if(likeCount != 0) {
            informationsBuilder.append(String.valueOf(likeCount)).append(" ");
            if(itemEntry.isLikedByLoginUser()) {
                // The liked icon uses one drawable in both modes; only the unliked icon has a
                // night variant.
                informationsBuilder.append(getIconSpanned(R.drawable.ic_liked));
            } else {
                informationsBuilder.append(getIconSpanned(themeMode.isDayMode() ? R.drawable.ic_unliked : R.drawable.ic_unliked_night));
            }
        }

        int commentCount = itemEntry.getNumUsersCommentIt() + itemEntry.getNumWeiboCommentIt();
        if(commentCount != 0) {
            // The two-space gap is added only when a like section comes before the comments.
            if(likeCount != 0) {
                informationsBuilder.append("  ");
            }
            informationsBuilder.append(String.valueOf(commentCount)).append(" ");
            informationsBuilder.append(getIconSpanned(themeMode.isDayMode() ? R.drawable.ic_comment : R.drawable.ic_comment_night));
        }

        // The builder is shared across calls, so it is cleared after being handed to the text
        // view; when nothing was appended the text view is left untouched.
        if(informationsBuilder.length() != 0) {
            readerItemInformations.setText(informationsBuilder);
            informationsBuilder.clear();
        }

        displayImage(imageLoader, itemEntry, imageDisplayPolicy);

        // Once created, the reason view is kept and updated on later calls, which includes hiding
        // it when a reused row's entry has no reason.
        if (itemEntry.getReason() != null && readerItemReason == null) {
            readerItemReason = new ReaderItemReason(contentLayout);
        }

        if (readerItemReason != null) {
            readerItemReason.display(imageLoader, itemEntry.getReason(), read);
        }

        // The content layout's tag holds the row position, for code that needs to know which entry
        // a view belongs to.
        contentLayout.setTag(position);

        updateReadStatus(themeMode, read);

        updateSkins(themeMode);
    }

    protected void displayImage(ImageLoader imageLoader, MobileReaderItemEntry itemEntry, ImageDisplayPolicy imageDisplayPolicy) {
        String thumbnailUrl = null;
        // Only the first big image id is used; with none, a null URL is passed and the policy
        // decides what the thumbnail shows.
        if (!itemEntry.getObBigImageIds().isEmpty()) {
            thumbnailUrl = Utils.getItemImageUrl(itemEntry.getObBigImageIds().get(0), ImageOperator.THUMBNAIL_ITEM,
                    itemEntry.getItem().getId(), 0, 0);
        }

        imageDisplayPolicy.updateImage(imageLoader, contentThumbnail, thumbnailUrl);
    }

    public ImageView getContentThumbnail() {
        return contentThumbnail;
    }

    private void updateReadStatus(ThemeMode themeMode, boolean read) {
        // The previous read state is kept on the row view; a missing tag counts as false through
        // BooleanUtils.
        boolean oldRead = BooleanUtils.toBoolean((Boolean) convertView.getTag(R.id.reader_item_read_tag));
        // Colours are reapplied only when the base class reports a skin update for this theme or
        // the read state changed, so an unchanged row skips the work.
        if (shouldUpdateSkin(themeMode) || read != oldRead) {
            if (read) {
                SkinUtil.updateTextColor(title, R.color.reader_item_title_text_read,
                        R.color.reader_item_title_text_read_night, themeMode);
                SkinUtil.updateTextColor(readerItemInformations, R.color.description_color,
                        R.color.reader_item_read_night, themeMode);
            } else {
                SkinUtil.updateTextColor(title, R.color.reader_item_title_text,
                        R.color.reader_item_title_text_night, themeMode);
                SkinUtil.updateTextColor(readerItemInformations, R.color.description_color,
                        R.color.description_color_night, themeMode);
            }
            convertView.setTag(R.id.reader_item_read_tag, read);
        }
    }

    @Override
    protected void updateResources(ThemeMode themeMode) {
        SkinUtil.updateViewBackgroundResource(contentLayout, R.drawable.round_corner_item_single_bg,
                R.drawable.round_corner_item_single_bg_night, themeMode);

        SkinUtil.updateTextColor(readerItemInformations, R.color.description_color, R.color.description_color_night,
                themeMode);
    }
}
