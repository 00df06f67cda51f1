/*
 * Loads the recommended-apps list, preferring a file cache up to two days old and otherwise the
 * server, puts it in the adapter, and ends the list's refresh showing the cache file's time.
 * execute(boolean) sets forceUpdate to skip the cache. getNew writes each server result to the
 * file and falls back to reading the file when the request throws IOException. An empty result
 * leaves the adapter unchanged and shows a network-error toast.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.RecommendedAppsAdapter;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileRecommendedApp;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class LoadRecommendedAppsTask extends QualetoAsyncTask<List<MobileRecommendedApp>> {

    private static final String RECOMMENDED_APPS_FILENAME = "recommended_apps";

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private FileHelper fileHelper;

    private RecommendedAppsAdapter adapter;
    private XListView listView;
    private boolean forceUpdate;
    private Date lastModifiedTime;
    private TypeReference<List<MobileRecommendedApp>> typeRef;

    public LoadRecommendedAppsTask(Context context, XListView listView, RecommendedAppsAdapter adapter) {
        super(context);
        this.listView = listView;
        this.adapter = adapter;
        this.typeRef = new TypeReference<List<MobileRecommendedApp>>() {
        };
    }

    @Override
    public List<MobileRecommendedApp> call() throws Exception {
        // Read before any refetch, so the refresh time shown in onFinally is the file's time at
        // the start of this run.
        lastModifiedTime = fileHelper.getFileLastModifiedTime(RECOMMENDED_APPS_FILENAME, false);
        List<MobileRecommendedApp> recommendedApps;
        // the file cache is used for up to two days
        if (!forceUpdate && (lastModifiedTime == null || System.currentTimeMillis() - lastModifiedTime.getTime() <= 172800000L)) {
            recommendedApps = fileHelper.read(RECOMMENDED_APPS_FILENAME, typeRef);
            // An empty cached list is not shown; the server is asked instead.
            if (recommendedApps.isEmpty()) {
                recommendedApps = getNew();
            }
        } else {
            recommendedApps = getNew();
        }
        return recommendedApps;
    }

    @Override
    protected void onSuccess(List<MobileRecommendedApp> recommendedApps) throws Exception {
        if (recommendedApps.isEmpty()) {
            contextToast.show(R.string.network_error, Toast.LENGTH_SHORT);
        } else {
            adapter.setRecommendedApps(recommendedApps);
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        listView.onRefreshComplete();
        // lastModifiedTime may be null when the run took the cache branch with no time or when
        // call() never set it.
        listView.setRefreshTime(lastModifiedTime);
    }

    private List<MobileRecommendedApp> getNew() throws IOException {
        List<MobileRecommendedApp> recommendedApps;
        try {
            recommendedApps = httpHelper.get("recommended/apps/android", Collections.<String, Object> emptyMap(), typeRef, "recommendedApps");
            // Every successful fetch overwrites the file, even with an empty list.
            fileHelper.write(recommendedApps, RECOMMENDED_APPS_FILENAME, false);
        } catch (IOException ioe) {
            recommendedApps = fileHelper.read(RECOMMENDED_APPS_FILENAME, typeRef);
        }
        return recommendedApps;
    }

    public void execute(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        execute();
    }
}
