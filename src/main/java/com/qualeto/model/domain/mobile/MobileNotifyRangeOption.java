package com.qualeto.model.domain.mobile;

/**
 * Whose actions the login user hears about: nobody's, his followings' or everybody's. The order
 * is that of R.array.notify_range_option.
 */
public enum MobileNotifyRangeOption {
    NONE, FOLLOWINGS, ALL
}
