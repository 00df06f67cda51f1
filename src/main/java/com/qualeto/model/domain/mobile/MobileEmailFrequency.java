package com.qualeto.model.domain.mobile;

/**
 * How often the login user gets an email about his new followers. The order is that of
 * R.array.email_follow_frequency.
 */
public enum MobileEmailFrequency {
    NEVER, AT_ONCE, DAILY, WEEKLY
}
