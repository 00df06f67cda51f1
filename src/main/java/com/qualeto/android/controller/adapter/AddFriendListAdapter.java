/*
 * Supplies a list view with friend rows drawn from two lists, registered friends first and then
 * elites. Each list is set on its own, and refreshDataSet only redraws once both have been set, so
 * callers can load them in either order. Each row is bound through a UserItem kept in the row
 * view's tag. A per-adapter set of users, toggled by updateFollowState, decides whether each row
 * shows as followed.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.NewFriend;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddFriendListAdapter extends BaseAdapter {
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private List<NewFriend> registeredFriends;
    private List<NewFriend> elites;

    /**
     * Membership uses MobileUser equals and hashCode, because this is a HashSet; it starts empty
     * for each adapter.
     */
    private Set<MobileUser> followed;

    public AddFriendListAdapter(Context context, ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        inflater = LayoutInflater.from(context);
        followed = new HashSet<MobileUser>();
    }

    public void setElites(List<NewFriend> elites) {
        this.elites = elites;
    }

    public void setRegisteredFriends(List<NewFriend> registeredFriends) {
        this.registeredFriends = registeredFriends;
    }

    /**
     * Does nothing and returns false until both lists are non-null; true means the view was told
     * to redraw.
     */
    public boolean refreshDataSet() {
        if (registeredFriends != null && elites != null) {
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        // A list that is still null counts as zero rows, e.g. 3 registered and 2 elites give 5
        // rows.
        return (registeredFriends == null ? 0 : registeredFriends.size()) + (elites == null ? 0 : elites.size());
    }

    @Override
    public NewFriend getItem(int position) {
        // Positions below the registered count index that list, and the rest are shifted into
        // elites, e.g. with 3 registered, position 4 is elites index 1.
        return registeredFriends != null && position < registeredFriends.size() ? registeredFriends.get(position)
                : elites.get(position - (registeredFriends == null ? 0 : registeredFriends.size()));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserItem userItem;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.user_item, parent, false);
            userItem = new UserItem(convertView);
            // A recycled row keeps its holder under this key, so the else branch can reuse it.
            convertView.setTag(R.id.view_tag, userItem);
        } else {
            userItem = (UserItem) convertView.getTag(R.id.view_tag);
        }
        NewFriend newFriend = getItem(position);
        MobileUser user = newFriend.getUser();
        userItem.display(imageLoader, user, followed.contains(user), newFriend.getDescription());
        userItem.updateSkins(imageLoader.skinMode());
        return convertView;
    }

    /**
     * Adds the user if absent and removes it if present, so a second call undoes the first, then
     * redraws the rows.
     */
    public void updateFollowState(MobileUser user) {
        if (followed.contains(user)) {
            followed.remove(user);
        } else {
            followed.add(user);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live set, so changes made by the caller also change what the rows show.
     */
    public Set<MobileUser> getFollowed() {
        return followed;
    }

    public List<NewFriend> getRegisteredFriends() {
        return registeredFriends;
    }

    public List<NewFriend> getElites() {
        return elites;
    }
}
