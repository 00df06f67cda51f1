/*
 * Renders one list row for a "like" update: the liked item's title and thumbnail plus an
 * information line with its site name, age, like count and comment count. displaySpecific collects
 * text in a reused StringBuilder and flushes it into the TextView with applyInformations, which
 * sets the text and empties the builder, so icon images appended to the TextView afterwards follow
 * the text already shown. Icons are built as Spanned images from drawable resource ids and cached
 * per id in iconSpanneds. Every path through displaySpecific ends with the builder empty, ready
 * for the next row.
 */
package com.qualeto.android.controller.adapter;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileItemEntry;
import com.qualeto.model.domain.mobile.MobileItemLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class LikeUpdateItem extends UpdateItem
{
    private RelativeLayout headerContainer;
    private LinearLayout itemInfo;
    private TextView title;
    private TextView articleInformations;
    private ImageView contentThumbnail;
    private Html.ImageGetter imageGetter;
    private SparseArray<Spanned> iconSpanneds;
    private StringBuilder informationsBuilder;

    public LikeUpdateItem(View view)
    {
        super(view);
        itemInfo = (LinearLayout)view.findViewById(R.id.item_info);
        title = (TextView)view.findViewById(R.id.title);
        articleInformations = (TextView)view.findViewById(R.id.article_informations);
        contentThumbnail = (ImageView)view.findViewById(R.id.content_thumbnail);
        headerContainer = (RelativeLayout) view.findViewById(R.id.header_container);
        // The header background follows the day or night mode of the view's context, which must be
        // a ThemeContext.
        SkinUtil.updateViewBackgroundResource(headerContainer, R.drawable.round_corner_item_up_bg, R.drawable.round_corner_item_up_bg_night, ((ThemeContext) view.getContext()).themeMode());
        headerContainer.setClickable(true);
        setTypeDescId(R.string.update_item_like_desc);

        imageGetter = new Html.ImageGetter()
        {
            @Override
            public Drawable getDrawable(String source)
            {
                // The source string is the drawable resource id that getIconSpanned wrote into the
                // img tag.
                int id = Integer.parseInt(source);

                Drawable d = articleInformations.getResources().getDrawable(id);
                // Without bounds the drawable would draw with zero size inside the text.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                return d;
            }
        };

        iconSpanneds = new SparseArray<Spanned>();

        informationsBuilder = new StringBuilder(60);
    }

    private Spanned getIconSpanned(int resourceId)
    {
        // Each icon is parsed from HTML once per resource id and reused for later rows.
        Spanned iconSpanned = iconSpanneds.get(resourceId);
        if (iconSpanned == null)
        {
            iconSpanned = Html.fromHtml("<img src=\"" + resourceId + "\">", imageGetter, null);
            iconSpanneds.put(resourceId, iconSpanned);
        }

        return iconSpanned;
    }

    @Override
    protected void displaySpecific(int position, MobileUpdateEntry updateEntry, ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy, boolean hideSourceSite, boolean hideDisplayTime)
    {
        MobileItem mobileItem = updateEntry.getItem();
        itemInfo.setTag(position);
        title.setText(mobileItem.getMetadata());
        title.setTag(position);
        imageDisplayPolicy.updateImage(imageLoader, contentThumbnail, mobileItem.getThumbnailUrl());

        // The entry must be a MobileItemLikeUpdateEntry; any other update type fails the cast.
        MobileItemEntry itemEntry = ((MobileItemLikeUpdateEntry)updateEntry).getItemEntry();
        informationsBuilder.append(itemEntry.getWebsiteName());
        informationsBuilder.append("  ").append(Utils.calcDisplayTime(mobileItem.getCreationTime()));

        int likeCount = itemEntry.getNumUsersLikeIt() + itemEntry.getNumUsersWithoutNameLikeIt();
        boolean isDayTheme = ((ThemeContext) articleInformations.getContext()).themeMode().isDayMode();

        // With likes, the site and age text is flushed first so the like icon lands after the
        // count; e.g. site "News" with 3 likes shows "News  <age>  3 " followed by the liked or
        // unliked icon.
        if (likeCount != 0)
        {
            informationsBuilder.append("  ").append(likeCount).append(" ");
            applyInformations();

            if (isDayTheme)
            {
                articleInformations.append(getIconSpanned(itemEntry.isLikedByLoginUser() ?
                        R.drawable.ic_liked : R.drawable.ic_unliked));
            }
            else
            {
                articleInformations.append(getIconSpanned(itemEntry.isLikedByLoginUser() ?
                        R.drawable.ic_liked_night : R.drawable.ic_unliked_night));
            }
        }

        int commentCount = itemEntry.getNumUsersCommentIt() + itemEntry.getNumWeiboCommentIt();
        if (commentCount != 0)
        {
            // After the like branch the builder is empty only if likes were shown, so this choice
            // tells whether the count joins the pending text or is appended straight to the
            // TextView behind the like icon.
            if (informationsBuilder.length() != 0)
            {
                informationsBuilder.append("  ").append(commentCount).append(" ");
                applyInformations();
            }
            else
            {
                articleInformations.append("  ");
                articleInformations.append(String.valueOf(commentCount));
                articleInformations.append(" ");
            }

            articleInformations.append(getIconSpanned(isDayTheme ? R.drawable.ic_comment : R.drawable.ic_comment_night));
        }

        // With no likes and no comments, only the site name and age are still pending and are set
        // here.
        if (informationsBuilder.length() != 0)
        {
            applyInformations();
        }
    }

    private void applyInformations()
    {
        articleInformations.setText(informationsBuilder.toString());
        informationsBuilder.setLength(0);
    }
}
