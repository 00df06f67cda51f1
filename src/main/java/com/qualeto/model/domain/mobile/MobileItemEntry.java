package com.qualeto.model.domain.mobile;

/**
 * An article with its counters and the login user's like.
 */
public class MobileItemEntry {
    private MobileItem item;
    private String websiteName;
    private int numUsersLikeIt;
    /**
     * Likes by users who gave no name, counted apart from numUsersLikeIt.
     */
    private int numUsersWithoutNameLikeIt;
    private int numUsersCommentIt;
    private int numWeiboCommentIt;
    private boolean likedByLoginUser;

    MobileItemEntry() {
    }

    public MobileItem getItem() {
        return item;
    }

    public String getWebsiteName() {
        return websiteName;
    }

    public int getNumUsersLikeIt() {
        return numUsersLikeIt;
    }

    public int getNumUsersWithoutNameLikeIt() {
        return numUsersWithoutNameLikeIt;
    }

    public int getNumUsersCommentIt() {
        return numUsersCommentIt;
    }

    public int getNumWeiboCommentIt() {
        return numWeiboCommentIt;
    }

    public boolean isLikedByLoginUser() {
        return likedByLoginUser;
    }
}
