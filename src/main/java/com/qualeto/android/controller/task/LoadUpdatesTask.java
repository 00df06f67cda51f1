package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * Loads the friends' feed of the login user for the type picked in the top bar: all friends (no
 * group), one of his groups, his mutual follows or his ungrouped followings. RELOAD loads the
 * newest page anew; REFRESH puts the updates newer than the first shown one in front; LOADMORE
 * adds the updates older than the data's max action time. The first page of each type is kept in
 * its own private file, which the screen shows before loading.
 */
public class LoadUpdatesTask extends QualetoAsyncTask<JsonNode> {
    private static final String UPDATES_FOLDERNAME = "friends_updates";
    /**
     * How many updates a refresh keeps, the newest first.
     */
    private static final int RETAIN_NUM_FIRST = 20;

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

    private XListView listView;
    private BaseUpdateEntriesAdapter adapter;
    private TopBarPopupItem currentUpdateTypeItem;
    private Map<String, Object> httpParams;

    protected LoadMode loadMode;
    /**
     * The adapter's data once a load has succeeded.
     */
    protected BaseUpdateEntriesAdapter.UpdatesData updatesData;

    public LoadUpdatesTask(Context context, XListView listView) {
        super(context);
        this.listView = listView;
        adapter = (BaseUpdateEntriesAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
    }

    public void setCurrentUpdateTypeItem(TopBarPopupItem currentUpdateTypeItem) {
        this.currentUpdateTypeItem = currentUpdateTypeItem;
    }

    /**
     * The private file that keeps the first page of the current type.
     */
    public String getFilename() {
        return FileHelper.filePath(UPDATES_FOLDERNAME, currentUpdateTypeItem.getName());
    }

    public void execute(LoadMode loadMode) {
        this.loadMode = loadMode;
        execute();
    }

    @Override
    protected void onPreExecute() throws Exception {
        adapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
        // The parameters are read from the shown data here, on the main thread.
        httpParams = new HashMap<String, Object>();
        if (currentUpdateTypeItem.getGroupName() != null) {
            httpParams.put("gn", currentUpdateTypeItem.getGroupName());
        }
        List<MobileUpdateEntry> shownEntries = adapter.getUpdatesData().getUpdateEntries();
        if (loadMode == LoadMode.LOADMORE) {
            httpParams.put("maxActionTime", adapter.getUpdatesData().getMaxActionTimeInMs());
        } else if (loadMode == LoadMode.REFRESH && !shownEntries.isEmpty()) {
            httpParams.put("minActionTime", shownEntries.get(0).getActionTime().getTime());
        }
    }

    /**
     * The answer holds "updateEntries", newest first, and "maxActionTimeInMs", the action time of
     * the last of them when older ones follow (null otherwise).
     */
    @Override
    public JsonNode call() throws Exception {
        return httpHelper.get("friends/updates", httpParams);
    }

    @Override
    protected void onSuccess(JsonNode result) throws Exception {
        LinkedList<MobileUpdateEntry> updateEntries = jacksonMapper.fromJson(result,
                new TypeReference<LinkedList<MobileUpdateEntry>>() {
                }, "updateEntries");
        Long maxActionTimeInMs = jacksonMapper.fromJson(result, Long.class, "maxActionTimeInMs");

        updatesData = adapter.getUpdatesData();
        if (loadMode == LoadMode.LOADMORE) {
            updatesData.getUpdateEntries().addAll(updateEntries);
            updatesData.setMaxActionTimeInMs(maxActionTimeInMs);
        } else if (httpParams.containsKey("minActionTime") && maxActionTimeInMs == null) {
            // Every newer update came: they go in front of the shown ones.
            updatesData.addAllFirst(updateEntries, RETAIN_NUM_FIRST);
        } else {
            // A first load, or more newer updates than a page: the page replaces what was shown.
            updatesData = new BaseUpdateEntriesAdapter.UpdatesData();
            updatesData.setUpdateEntries(updateEntries);
            updatesData.setMaxActionTimeInMs(maxActionTimeInMs);
            adapter.setUpdatesData(updatesData);
        }

        // A load more shows its page when onFinally completes it.
        if (loadMode != LoadMode.LOADMORE) {
            fileHelper.write(updatesData.toStoreData(), getFilename(), true);
            listView.setRefreshTime(fileHelper.getFileLastModifiedTime(getFilename(), true));
            if (!listView.onRefreshComplete()) {
                listView.notifyDataSetChanged();
            }
            listView.setSelection(0);
        }
        listView.enableLoadMore(updatesData.getMaxActionTimeInMs() != null);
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
        }
    }
}
