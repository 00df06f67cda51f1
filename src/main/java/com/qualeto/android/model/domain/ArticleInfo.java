/*
 * Carries one article's id, title, like and comment counters, the login user's like and two hide
 * flags from screen to screen through a Parcel. The id-and-title and MobileItem constructors leave
 * the counters at zero and set both hide flags. The MobileItemEntry constructor fills the counters
 * and the like, and leaves both flags false. writeToParcel and the private Parcel constructor must
 * keep one field order: two strings, three longs, then a three-element boolean array.
 */
package com.qualeto.android.model.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileItemEntry;

/**
 * The article that the article screen shows, with its counters and the login user's like. The
 * article page hides the source site and the display time when the article was not opened from
 * a list that shows them.
 */
public class ArticleInfo implements Parcelable {

    /**
     * Android finds this static CREATOR field to rebuild an ArticleInfo from a Parcel; it hands
     * the Parcel to the private constructor, which reads in writeToParcel's order.
     */
    public static final Parcelable.Creator<ArticleInfo> CREATOR = new Parcelable.Creator<ArticleInfo>() {
        @Override
        public ArticleInfo createFromParcel(Parcel source) {
            return new ArticleInfo(source);
        }

        @Override
        public ArticleInfo[] newArray(int size) {
            return new ArticleInfo[size];
        }
    };

    private String itemId;
    private String title;
    private long numUsersLikeIt;
    private long numUsersCommentIt;
    private long numWeiboCommentIt;
    private boolean likedByLoginUser;
    private boolean hideSourceSite;
    private boolean hideDisplayTime;

    /**
     * An article known by its id alone, and maybe its title; its counters come later.
     */
    public ArticleInfo(String itemId, String title) {
        this.itemId = itemId;
        this.title = title;
        // Both flags are set only here; an article built from a list entry keeps them false, so
        // its page shows the source site and display time.
        hideSourceSite = true;
        hideDisplayTime = true;
    }

    public ArticleInfo(MobileItem item) {
        // The item's metadata serves as the title; the counters stay zero until set.
        this(item.getId(), item.getMetadata());
    }

    public ArticleInfo(MobileItemEntry itemEntry) {
        itemId = itemEntry.getItem().getId();
        title = itemEntry.getItem().getMetadata();
        // Named and anonymous likes count together, as the list rows show them.
        numUsersLikeIt = itemEntry.getNumUsersLikeIt() + itemEntry.getNumUsersWithoutNameLikeIt();
        numUsersCommentIt = itemEntry.getNumUsersCommentIt();
        numWeiboCommentIt = itemEntry.getNumWeiboCommentIt();
        likedByLoginUser = itemEntry.isLikedByLoginUser();
    }

    /**
     * Reads back exactly what writeToParcel wrote, in the same order; a field added on one side
     * and not the other shifts every later value.
     */
    private ArticleInfo(Parcel source) {
        itemId = source.readString();
        title = source.readString();
        numUsersLikeIt = source.readLong();
        numUsersCommentIt = source.readLong();
        numWeiboCommentIt = source.readLong();
        // The three flags travel as one array whose order matches writeToParcel: like, then source
        // site, then display time. Reordering either side alone swaps the flags.
        boolean[] flags = new boolean[3];
        source.readBooleanArray(flags);
        likedByLoginUser = flags[0];
        hideSourceSite = flags[1];
        hideDisplayTime = flags[2];
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public long getNumUsersLikeIt() {
        return numUsersLikeIt;
    }

    public long getNumUsersCommentIt() {
        return numUsersCommentIt;
    }

    public void setNumUsersCommentIt(long numUsersCommentIt) {
        this.numUsersCommentIt = numUsersCommentIt;
    }

    public long getNumWeiboCommentIt() {
        return numWeiboCommentIt;
    }

    public void setNumWeiboCommentIt(long numWeiboCommentIt) {
        this.numWeiboCommentIt = numWeiboCommentIt;
    }

    /**
     * The comments here and on Weibo.
     */
    public long getNumComments() {
        // For example, 3 comments here and 5 on Weibo give 8.
        return numUsersCommentIt + numWeiboCommentIt;
    }

    public boolean isLikedByLoginUser() {
        return likedByLoginUser;
    }

    public void setLikedByLoginUser(boolean likedByLoginUser) {
        this.likedByLoginUser = likedByLoginUser;
    }

    public boolean isHideSourceSite() {
        return hideSourceSite;
    }

    public boolean isHideDisplayTime() {
        return hideDisplayTime;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId);
        dest.writeString(title);
        dest.writeLong(numUsersLikeIt);
        dest.writeLong(numUsersCommentIt);
        dest.writeLong(numWeiboCommentIt);
        dest.writeBooleanArray(new boolean[] { likedByLoginUser, hideSourceSite, hideDisplayTime });
    }

    @Override
    public String toString() {
        return "ArticleInfo [itemId=" + itemId + ", title=" + title + "]";
    }
}
