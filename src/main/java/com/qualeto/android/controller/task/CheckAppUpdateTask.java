/*
 * Asks the server whether a newer app version exists by sending the installed versionName, showing
 * a progress message while it waits. A NEWEST state yields a short message. Any other state opens
 * a MessageDialog showing the release note, whose OK button starts AppDownloadService with the
 * download details. The dialog is kept in a field so that the destroy event can dismiss it before
 * the base handler runs.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.activity.event.OnDestroyEvent;

public class CheckAppUpdateTask extends ProgressAsyncTask<MobileAppUpdateInfo> {
    @Inject
    private HttpHelper httpHelper;

    @Inject
    private PackageInfo packageInfo;

    private MessageDialog messageDialog;

    public CheckAppUpdateTask(Context context) {
        super(context, R.string.update_checking);
    }

    @Override
    public MobileAppUpdateInfo call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        // String.valueOf turns a null versionName into the text "null" instead of failing.
        httpParams.put("v", String.valueOf(packageInfo.versionName));
        // The anonymous TypeReference subclass keeps the generic target type for Jackson;
        // "mobileAppUpdateInfo" is the key handed to the helper along with it.
        return httpHelper.get("android/update", httpParams,
                new TypeReference<MobileAppUpdateInfo>() {
                }, "mobileAppUpdateInfo");
    }

    @Override
    protected void onSuccess(final MobileAppUpdateInfo info) throws Exception {
        // Captured as final so the dialog's click handler can put it into the intent.
        final MobileAppUpdateInfo.MobileVersionState versionState = info.getVersionState();
        if (versionState == MobileAppUpdateInfo.MobileVersionState.NEWEST) {
            contextToast.show(R.string.update_newest, 0);
        } else {
            // For MUST_UPDATE, null is passed where R.string.cancel would be the cancel label;
            // every other non-NEWEST state gets the cancel label.
            messageDialog = new MessageDialog(this.context, info.getReleaseNote(),
                    R.string.app_update,
                    info.getVersionState() == MobileAppUpdateInfo.MobileVersionState.MUST_UPDATE ? null
                            : R.string.cancel, false) {
                @Override
                protected void onClick(int id) {
                    // Only the OK button starts the download; any other id does nothing here.
                    if (id == OK_BUTTON_ID) {
                        Intent intent = new Intent(CheckAppUpdateTask.this.context,
                                AppDownloadService.class);
                        intent.putExtra("logoResId", R.drawable.ic_notification);
                        intent.putExtra("newestVersion", info.getNewestVersion());
                        intent.putExtra("url", info.getDownloadUrl());
                        intent.putExtra("versionState", versionState);
                        intent.putExtra("authenticated", true);
                        CheckAppUpdateTask.this.context.startService(intent);
                    }
                }

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // 不对back键做响应
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        // Consuming back keeps the dialog open, so the user must pick a button;
                        // this applies to optional updates as well.
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            messageDialog.show();
        }
    }

    @Override
    public void onEvent(final OnDestroyEvent event) {
        // The field is null until a non-NEWEST result has been shown, hence the null check.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        super.onEvent(event);
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        contextToast.show(R.string.update_error, 0);
    }

}
