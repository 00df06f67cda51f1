/*
 * Lets the user pick what to download offline. The list always shows GUESS first, then
 * READ_IT_LATER for logged-in users, then every subscription, with the last subscription given the
 * bottom background. processItems builds the selection to download: GUESS and READ_IT_LATER unless
 * they are explicitly FALSE in the state map, then subscriptions until the list holds 30 items.
 * The two public constants also serve as state-map keys in OfflineDownloadActivity.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadSettingActivity extends BaseOfflineDownloadSettingActivity<MobileSubscription> {

    public static final ProcessItem GUESS = new ProcessItem(ChannelItem.GUESS.getId(), ChannelItem.GUESS.getName());
    /**
     * Takes its id from ChannelItem.READ_IT_LATER but uses its own fixed display name instead of
     * that item's name.
     */
    public static final ProcessItem READ_IT_LATER = new ProcessItem(ChannelItem.READ_IT_LATER.getId(), "我的待读");

    @Inject
    private TopBar topBar;

    @Inject
    private UserService userService;

    @Override
    protected void initTopBar() {
        topBar.setTitle(R.string.offline_download_settings);
    }

    @Override
    protected void initChannelList(List<MobileSubscription> _items) {
        boolean isDayMode = themeMode.isDayMode();
        addItem(GUESS, isDayMode ? R.drawable.round_corner_item_up_bg : R.drawable.round_corner_item_up_bg_night);
        // Read-it-later appears only for logged-in users. processItems checks the same condition.
        if (userService.isLoggedIn()) {
            addItem(READ_IT_LATER, isDayMode ? R.drawable.round_corner_item_middle_bg
                    : R.drawable.round_corner_item_middle_bg_night);
        }
        for (int i = 0; i < _items.size(); i++) {
            // The final subscription gets the bottom background; all earlier ones get middle,
            // below the GUESS top row.
            if (i == _items.size() - 1) {
                addItem(create(_items.get(i)), isDayMode ? R.drawable.round_corner_item_down_bg
                        : R.drawable.round_corner_item_down_bg_night);
            } else {
                addItem(create(_items.get(i)), isDayMode ? R.drawable.round_corner_item_middle_bg
                        : R.drawable.round_corner_item_middle_bg_night);
            }
        }
    }

    @Override
    protected TypeReference<List<MobileSubscription>> getChannelsTypeRef() {
        return new TypeReference<List<MobileSubscription>>() {
        };
    }

    @Override
    protected ProcessItem create(MobileSubscription ms) {
        return new ProcessItem(ms.getId(), ms.getName());
    }

    @Override
    protected ArrayList<ProcessItem> processItems(Map<ProcessItem, Boolean> processItemToDownloadState,
                                             List<MobileSubscription> items) {
        ArrayList<ProcessItem> processItems = new ArrayList<ProcessItem>();
        if (!Boolean.FALSE.equals(processItemToDownloadState.get(GUESS))) {
            processItems.add(GUESS);
        }
        // As in OfflineDownloadActivity, a missing entry counts as enabled and only an explicit
        // FALSE leaves the item out.
        if (userService.isLoggedIn() && !Boolean.FALSE.equals(processItemToDownloadState.get(READ_IT_LATER))) {
            processItems.add(READ_IT_LATER);
        }
        // Subscriptions are not filtered by the state map here; each one is added in order until
        // the cap is reached.
        for (MobileSubscription s : items) {
            processItems.add(create(s));
            // The cap also counts GUESS and READ_IT_LATER. With both present and 40 subscriptions,
            // 28 subscriptions are added, and the check after each add stops the list at exactly
            // 30.
            if (processItems.size() >= 30) {
                break;
            }
        }
        return processItems;
    }

    @Override
    protected Intent createDownloadServiceIntent() {
        Intent intent = new Intent(this, OfflineDownloadService.class);
        intent.putExtra("icResId", R.drawable.ic_notification);

        return intent;
    }
}
