package com.qualeto.android.controller;

/**
 * Run when the animation that removes an article row ends. Utils.startRemoveArticleItemAnimation
 * sets articleItemIndex to the row being removed before the animation starts.
 */
public abstract class RemoveArticleItemAnimationEndCallback {
    public int articleItemIndex;

    public abstract void onAnimationEnd();
}
