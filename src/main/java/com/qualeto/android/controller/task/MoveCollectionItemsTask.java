/*
 * Moves one or more collection items from folder fn to toFolder with a POST to
 * collection/item/move, under a progress dialog. Both execute overloads store their arguments
 * before starting, and the single-id form wraps its id in a one-element list. Success and failure
 * are reported as a top-bar toast only when the context is an ArticleActivity; other contexts get
 * no message.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoveCollectionItemsTask extends ProgressAsyncTask<Void> {
    @Inject
    private HttpHelper httpHelper;
    private String fn;
    private Collection<String> itemIds;
    private String toFolder;

    public MoveCollectionItemsTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("fromFolder", fn);
        httpParams.put("toFolder", toFolder);
        // The whole id collection is sent under the single key obItemIds[].
        httpParams.put("obItemIds[]", itemIds);
        httpHelper.post("collection/item/move", httpParams);
        return null;
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        if (context instanceof ArticleActivity) {
            final CharSequence msg;
            // toFolder is compared with the localized read-it-later folder name so that a move
            // into that folder gets its own message; a null toFolder would throw here.
            if (toFolder.equals(context.getString(R.string.read_it_later))) {
                msg = context.getText(R.string.toast_add_read_it_later_succeed);
            } else {
                // Other folders get a formatted message with the folder name filled in; for
                // example, moving to Tech shows the move-succeeded text with Tech inserted.
                msg = context.getString(R.string.toast_move_collection_succeed, toFolder);
            }
            ((ArticleActivity) context).showTopBarToast(msg);
        }
    }

    @Override
    protected void processOwnException(Exception ex) throws RuntimeException {
        // Only ArticleActivity contexts show the failure toast, and the text is the same for every
        // target folder.
        if (context instanceof ArticleActivity) {
            if (toFolder.equals(context.getString(R.string.read_it_later))) {
            }
            ((ArticleActivity) context).showTopBarToast(context.getText(R.string.toast_move_collection_fail));
        }
    }

    public void execute(String fn, Collection<String> itemIds, String toFolder) {
        this.fn = fn;
        this.itemIds = itemIds;
        this.toFolder = toFolder;
        execute();
    }

    /**
     * Wraps the single id in a list of capacity one and reuses the collection overload, so both
     * paths set the same three fields.
     */
    public void execute(String fn, String itemId, String toFolder) {
        List<String> itemIds = new ArrayList<String>(1);
        itemIds.add(itemId);

        execute(fn, itemIds, toFolder);
    }
}
