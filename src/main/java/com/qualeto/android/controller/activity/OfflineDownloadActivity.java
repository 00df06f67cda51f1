/*
 * Builds the offline download list in a fixed order: an optional GUESS row, then a READ_IT_LATER
 * row only for logged-in users, then subscription channels until the inherited download count
 * reaches 30. It picks each row's rounded-corner background so that the first row gets the top
 * shape, inner rows the middle shape, the last row the bottom shape, and a lone row the single
 * shape. Each shape has a day and a night variant. A settings button in the top bar opens
 * OfflineDownloadSettingActivity.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSubscription;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadActivity extends BaseOfflineDownloadActivity<MobileSubscription> {

    @Inject
    private TopBar topBar;
    @Inject
    private UserService userService;

    @Override
    protected void initTopBar() {
        topBar.setTitle(R.string.offline_download);
        topBar.addRightButton(themeMode.isDayMode() ? R.drawable.ic_top_bar_setting
                : R.drawable.ic_top_bar_setting_night, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the settings screen with request code 0. No result handling is defined in
                // this class.
                startActivityForResult(new Intent(OfflineDownloadActivity.this,
                        OfflineDownloadSettingActivity.class), 0);
            }
        });
    }

    @Override
    protected void initDownloadList(Map<ProcessItem, Boolean> processItemToDownloadState,
            List<MobileSubscription> channels) {
        int startIndex = 0;
        // A missing map entry counts as enabled; only an explicit FALSE turns the row off.
        boolean downloadReadItLater = userService.isLoggedIn()
                && !Boolean.FALSE.equals(processItemToDownloadState.get(OfflineDownloadSettingActivity.READ_IT_LATER));
        boolean isDayMode = themeMode.isDayMode();
        if (!Boolean.FALSE.equals(processItemToDownloadState.get(OfflineDownloadSettingActivity.GUESS))) {
            // GUESS is the only row when read-it-later is off and there are no channels, so it
            // gets the single background. Otherwise it is the top row.
            if (!downloadReadItLater && channels.size() <= 0) {
                addItem(0, OfflineDownloadSettingActivity.GUESS,
                        isDayMode ? R.drawable.round_corner_item_single_bg
                                : R.drawable.round_corner_item_single_bg_night);
            } else {
                addItem(0, OfflineDownloadSettingActivity.GUESS,
                        isDayMode ? R.drawable.round_corner_item_up_bg
                                : R.drawable.round_corner_item_up_bg_night);
            }
            ++startIndex;
        }
        if (downloadReadItLater) {
            int drawableResId;
            // startIndex above 0 means a GUESS row sits above. Read-it-later is then a middle row
            // if channels follow, or the bottom row if none do.
            if (startIndex > 0) {
                if (channels.size() > 0) {
                    drawableResId = isDayMode ? R.drawable.round_corner_item_middle_bg
                            : R.drawable.round_corner_item_middle_bg_night;
                } else {
                    drawableResId = isDayMode ? R.drawable.round_corner_item_down_bg
                            : R.drawable.round_corner_item_down_bg_night;
                }
            } else if (channels.size() > 0) {
                drawableResId = isDayMode ? R.drawable.round_corner_item_up_bg : R.drawable.round_corner_item_up_bg_night;
            } else {
                drawableResId = isDayMode ? R.drawable.round_corner_item_single_bg
                        : R.drawable.round_corner_item_single_bg_night;
            }
            addItem(startIndex, OfflineDownloadSettingActivity.READ_IT_LATER, drawableResId);
            ++startIndex;
        }
        // The loop stops once the inherited count reaches 30. For example, with GUESS on,
        // read-it-later off and 3 channels: GUESS gets the top background, channels 0 and 1 get
        // middle, and channel 2 gets bottom.
        for (int i = 0; i < channels.size() && getCurrentDownloadChannelCount() < 30; i++) {
            // A channel is treated as last when it ends the list or when the count stands at 29,
            // which makes it the final row before the loop condition stops at 30.
            boolean lastOne = i == channels.size() - 1 || getCurrentDownloadChannelCount() + 1 == 30;
            int drawableResId;
            // Only the first channel, with no fixed rows above it, can take the top or single
            // shape.
            if (startIndex == 0 && i == 0) {
                if (lastOne) {
                    drawableResId = isDayMode ? R.drawable.round_corner_item_single_bg
                            : R.drawable.round_corner_item_single_bg_night;
                } else {
                    drawableResId = isDayMode ? R.drawable.round_corner_item_up_bg
                            : R.drawable.round_corner_item_up_bg_night;
                }
            } else {
                if (lastOne) {
                    drawableResId = isDayMode ? R.drawable.round_corner_item_down_bg
                            : R.drawable.round_corner_item_down_bg_night;
                } else {
                    drawableResId = isDayMode ? R.drawable.round_corner_item_middle_bg
                            : R.drawable.round_corner_item_middle_bg_night;
                }
            }
            // Channels are placed after the fixed rows, so their positions are offset by
            // startIndex.
            addItem(i + startIndex, create(channels.get(i)), drawableResId);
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
    protected Intent createDownloadServiceIntent() {
        Intent intent = new Intent(this, OfflineDownloadService.class);
        // Passes the notification icon resource id to the download service under the "icResId"
        // extra.
        intent.putExtra("icResId", R.drawable.ic_notification);

        return intent;
    }
}
