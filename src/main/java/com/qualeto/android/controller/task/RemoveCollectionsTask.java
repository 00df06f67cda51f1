/*
 * Removes collection items from folder fn with a POST to collection/item/remove and toasts the
 * outcome. It extends the plain task base and handles its dialog by hand: the collection overload
 * lazily creates and shows a ProgressingDialog, and onFinally dismisses it only when it exists and
 * is showing. The single-id overload starts without showing the dialog.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.ProgressingDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RemoveCollectionsTask extends QualetoAsyncTask<Void> {
    @Inject
    private HttpHelper httpHelper;
    private ProgressingDialog progressDialog;

    private String fn;
    private Collection<String> itemIds;

    public RemoveCollectionsTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("fn", fn);
        httpParams.put("obItemIds[]", itemIds);
        httpHelper.post("collection/item/remove", httpParams);
        return null;
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        contextToast.show(R.string.toast_remove_collection_succeed, Toast.LENGTH_SHORT);
    }

    @Override
    protected void processOwnException(Exception ex) throws RuntimeException {
        contextToast.show(R.string.toast_remove_collection_fail, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onFinally() throws RuntimeException {
        // The null and isShowing checks cover runs started through the single-id overload, where
        // the dialog may never have been created.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void execute(String fn, Collection<String> itemIds) {
        this.fn = fn;
        this.itemIds = itemIds;

        // The dialog is created once per task and reused if execute is called again on the same
        // instance.
        if (progressDialog == null) {
            progressDialog = new ProgressingDialog(context);
        }
        // Shown on the calling thread before execute, not in onPreExecute as ProgressAsyncTask
        // does.
        progressDialog.show();

        execute();
    }

    public void execute(String fn, String itemId) {
        this.fn = fn;
        // Arrays.asList yields a fixed-size one-element list, which is sent as is.
        this.itemIds = Arrays.asList(itemId);

        execute();
    }
}
