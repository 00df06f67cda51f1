/*
 * Channel entry built from a MobileSubscription's id, name and image URL, or, for the two shared
 * constants, from a fixed id and label with no image.
 */
package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.MobileSubscription;

public class ChannelItem extends BaseChannelItem {
    /**
     * Both constants use the private constructor, so their image URL is null; GUESS also has a
     * null id.
     */
    public final static ChannelItem GUESS = new ChannelItem(null, "猜你喜欢");
    public final static ChannelItem READ_IT_LATER = new ChannelItem("待读", "待读");

    public ChannelItem(MobileSubscription sub) {
        super(sub.getId(), sub.getName(), sub.getImageUrl());
    }

    private ChannelItem(String id, String name) {
        super(id, name, null);
    }
}
