package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.service.JacksonMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * Loads the updates of one user and type into the list's update adapter, newest first, PAGE_SIZE a
 * page: a refresh (or reload) replaces them with the newest page, a load-more appends the page
 * before the max action time of the shown ones. The server answers that time for the next page,
 * or none after the last page. The login user's updates are kept in the cache file getFilename().
 */
public class LoadUserUpdatesTask extends QualetoAsyncTask<JsonNode> {

    private static final int PAGE_SIZE = 20;

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private NetworkHelper networkHelper;

    protected LoadMode loadMode;

    private XListView listView;
    private boolean loginUser;
    private String screenName;
    private UserUpdateType userUpdateType;
    private Long maxActionTimeInMs;

    public LoadUserUpdatesTask(Context context, XListView listView, boolean loginUser, String screenName,
            UserUpdateType userUpdateType) {
        super(context, new Handler());
        this.listView = listView;
        this.loginUser = loginUser;
        this.screenName = screenName;
        this.userUpdateType = userUpdateType;
    }

    /**
     * The server path of each update type: all the user's updates, the likes others gave to his
     * comments, the articles he liked.
     */
    private String getPath() {
        switch (userUpdateType) {
        case COMMENT_LIKED_BY:
            return "user/updates/commentLikes";
        case LIKED_ITEM:
            return "user/updates/itemLikes";
        default:
            return "user/updates";
        }
    }

    /**
     * The cache file of the login user's updates of this type; null for another user, whose
     * updates are not kept.
     */
    public String getFilename() {
        return loginUser ? FileHelper.filePath("user_updates", userUpdateType.name()) : null;
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("u", screenName);
        params.put("num", PAGE_SIZE);
        if (loadMode == LoadMode.LOADMORE) {
            params.put("maxActionTime", maxActionTimeInMs);
        }
        return httpHelper.get(getPath(), params);
    }

    @Override
    protected void onSuccess(JsonNode rootNode) throws Exception {
        LinkedList<MobileUpdateEntry> updateEntries = jacksonMapper.fromJson(rootNode,
                new TypeReference<LinkedList<MobileUpdateEntry>>() {
                }, "updateEntries");
        Long nextMaxActionTimeInMs = jacksonMapper.fromJson(rootNode, Long.class, "maxActionTimeInMs");

        BaseUpdateEntriesAdapter adapter = getAdapter();
        BaseUpdateEntriesAdapter.UpdatesData updatesData;
        if (loadMode == LoadMode.LOADMORE) {
            updatesData = adapter.getUpdatesData();
            updatesData.getUpdateEntries().addAll(updateEntries);
        } else {
            updatesData = new BaseUpdateEntriesAdapter.UpdatesData();
            updatesData.setUpdateEntries(updateEntries);
            adapter.setUpdatesData(updatesData);
        }
        updatesData.setMaxActionTimeInMs(nextMaxActionTimeInMs);
        adapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
        listView.enableLoadMore(nextMaxActionTimeInMs != null);

        if (loginUser) {
            new SaveFile<BaseUpdateEntriesAdapter.UpdatesData>(fileHelper, getFilename()).save(updatesData
                    .toStoreData());
        }
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        super.processOwnException(e);
        contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onFinally() throws RuntimeException {
        if (loadMode == LoadMode.LOADMORE) {
            listView.onLoadMoreComplete();
        } else {
            listView.onRefreshComplete();
            listView.setRefreshTime(new Date());
        }
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Ignored Interrupted.");
    }

    /**
     * Cancels a running load, then loads in this mode; a load-more goes on from the max action
     * time of the shown updates.
     */
    public void execute(LoadMode loadMode) {
        try {
            cancel(true);
        } catch (UnsupportedOperationException e) {
            // nothing ran yet
        }
        this.loadMode = loadMode;
        this.maxActionTimeInMs = getAdapter().getUpdatesData().getMaxActionTimeInMs();
        execute();
    }

    private BaseUpdateEntriesAdapter getAdapter() {
        return (BaseUpdateEntriesAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
    }
}
