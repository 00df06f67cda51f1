/*
 * Fetches the list of third-party sync settings with an HTTP GET of comment/thirdparty/sync,
 * sending no query parameters and expecting a list of MobileThirdPartySyncInfo. Each execute first
 * cancels this same instance and then starts it again, so repeated calls do not run side by side.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileThirdPartySyncInfo;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public abstract class LoadSyncSettingTask extends QualetoAsyncTask<List<MobileThirdPartySyncInfo>> {
    @Inject
    private HttpHelper httpHelper;

    public LoadSyncSettingTask(Context context) {
        super(context);
    }

    @Override
    public List<MobileThirdPartySyncInfo> call() throws Exception {
        // The anonymous TypeReference subclass keeps the generic list element type for
        // deserialization, and appSyncInfos is passed to the helper as the key together with that
        // type.
        return httpHelper.get("comment/thirdparty/sync", Collections.emptyMap(), new TypeReference<List<MobileThirdPartySyncInfo>>() {
        }, "appSyncInfos");
    }

    @Override
    public void execute() {
        // cancel may throw UnsupportedOperationException; it is swallowed so that super.execute
        // below still runs.
        try {
            // cancel a running load before starting a new one
            cancel(true);
        } catch (UnsupportedOperationException ignore) {
        }
        super.execute();
    }
}
