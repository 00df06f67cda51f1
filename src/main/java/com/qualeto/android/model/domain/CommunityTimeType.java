/*
 * Three time spans, DAY, WEEK and MONTH, each with a fixed label that getDisplayName returns.
 */
package com.qualeto.android.model.domain;

public enum CommunityTimeType{
    
    DAY ("天"), WEEK ("周"), MONTH ("月");

    private String displayName;

    private CommunityTimeType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

}
