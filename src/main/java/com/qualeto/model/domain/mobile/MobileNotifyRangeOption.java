package com.qualeto.model.domain.mobile;

/**
 * Whose actions the login user hears about. The order is that of R.array.notify_range_option.
 */
public enum MobileNotifyRangeOption {
    ALL, FOLLOWING, NONE
}
