package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;
import com.qualeto.model.domain.mobile.MobileUserGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A user as his page shows him: his counters, and for the login user his groups and the prompts
 * he has seen; for another user whether the login user follows him.
 */
public class UserDetailInfo {
    private MobileUser user;
    private MobileUserDetail userDetail;
    private List<MobileUserGroup> groups = new ArrayList<MobileUserGroup>();
    private Collection<MobilePrompt> prompts = new ArrayList<MobilePrompt>();
    private boolean following;

    UserDetailInfo() {
    }

    public MobileUser getUser() {
        return user;
    }

    public MobileUserDetail getUserDetail() {
        return userDetail;
    }

    public List<MobileUserGroup> getGroups() {
        return groups;
    }

    public Collection<MobilePrompt> getPrompts() {
        return prompts;
    }

    public boolean getFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }
}
