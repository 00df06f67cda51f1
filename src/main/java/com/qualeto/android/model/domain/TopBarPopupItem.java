package com.qualeto.android.model.domain;

/**
 * An entry of a top bar's popup list. On the friends' feed it names the group whose updates it
 * shows, null for all friends.
 */
public class TopBarPopupItem {
    private String name;
    private String groupName;

    /**
     * An entry that shows the group of its own name.
     */
    public TopBarPopupItem(String name) {
        this(name, name);
    }

    public TopBarPopupItem(String name, String groupName) {
        this.name = name;
        this.groupName = groupName;
    }

    public String getName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
    }
}
