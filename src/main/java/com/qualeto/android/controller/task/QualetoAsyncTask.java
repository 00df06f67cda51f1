package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import roboguice.util.RoboAsyncTask;

/**
 * The base of the app's tasks. Its failures are handled alike: a network failure shows the
 * network error, a refused login is marked invalid and the user is sent to log in again, and any
 * other failure goes to processOwnException.
 */
public abstract class QualetoAsyncTask<T> extends RoboAsyncTask<T> {
    protected final Logger logger = new Logger(getClass());

    @Inject
    protected UserService userService;
    @Inject
    protected ContextToast contextToast;

    protected QualetoAsyncTask(Context context) {
        super(context);
    }

    protected QualetoAsyncTask(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        if (e instanceof HttpHelper.NetworkErrorException) {
            contextToast.show(R.string.network_error, Toast.LENGTH_SHORT);
        } else if (e instanceof HttpHelper.AuthenticationException) {
            userService.markUserInfoInvalid();
            Utils.reLogin(context);
        } else {
            processOwnException(e);
        }
    }

    /**
     * A failure of the task's own; logged unless the task handles it.
     */
    protected void processOwnException(Exception e) throws RuntimeException {
        logger.e(e);
    }
}
