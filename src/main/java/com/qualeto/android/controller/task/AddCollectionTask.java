/*
 * Posts one item id and a target folder name to collection/item/add in the background, then
 * reports the result in a message. The message text depends on whether the folder equals the
 * localized read-it-later name. Callers use execute(itemId, toFolder), which stores both fields
 * before starting, so call, onSuccess and processOwnException all read the same values.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public class AddCollectionTask extends QualetoAsyncTask<Void> {

    private String itemId;

    private String toFolder;

    @Inject
    private HttpHelper httpHelper;

    public AddCollectionTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("toFolder", this.toFolder);
        // The array-style key carries a single id.
        httpParams.put("obItemIds[]", this.itemId);
        httpHelper.post("collection/item/add", httpParams);
        return null;
    }

    public void execute(String itemId, String toFolder) {
        this.itemId = itemId;
        this.toFolder = toFolder;
        this.execute();
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        // Only an ArticleActivity gets a success message; any other context shows nothing.
        if (context instanceof ArticleActivity) {
            CharSequence msg;
            // toFolder must be non-null here, or equals throws; the comparison uses the localized
            // string, not a fixed key.
            if (this.toFolder.equals(context.getString(R.string.read_it_later))) {
                msg = context.getText(R.string.toast_add_read_it_later_succeed);
            } else {
                msg = context.getString(R.string.toast_move_collection_succeed, this.toFolder);
            }
            ((ArticleActivity) context).showTopBarToast(msg);
        }
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        // Starts as the read-it-later failure text and switches to the move failure text for any
        // other folder. Both branches pick the text the same way; only the display differs: the
        // top bar in an ArticleActivity, contextToast elsewhere.
        int i = R.string.toast_add_read_it_later_fail;
        if (context instanceof ArticleActivity) {
            if (!this.toFolder.equals(context.getString(R.string.read_it_later))) {
                i = R.string.toast_move_collection_fail;
            }
            ((ArticleActivity) context).showTopBarToast(context.getText(i));
        } else {
            if (!this.toFolder.equals(context.getString(R.string.read_it_later))) {
                i = R.string.toast_move_collection_fail;
            }
            contextToast.show(i, 0);
        }
    }
}
