/*
 * Progress task that runs only for a logged-in user. Otherwise execute opens the account-creation
 * screen from its URI resource and never starts the task, so the dialog, onPreExecute and call are
 * all skipped.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

public abstract class ProgressWithLoginAccessTask<T> extends ProgressAsyncTask<T> {
    protected ProgressWithLoginAccessTask(Context context) {
        super(context);
    }

    protected ProgressWithLoginAccessTask(Context context, int progressingTextRes) {
        super(context, progressingTextRes);
    }

    @Override
    public void execute() {
        if (!userService.isLoggedIn()) {
            Utils.startActivity(context, R.string.uri_account_creation_component, null);
        } else {
            super.execute();
        }
    }
}
