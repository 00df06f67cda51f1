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

import java.util.concurrent.Callable;

import roboguice.util.RoboAsyncTask;

/**
 * The base of the app's tasks. Its failures are handled alike: a network failure shows the
 * network error, a refused login is marked invalid and the user is sent to log in again, and any
 * other failure goes to processOwnException. A run that a later execute() of the same task
 * replaced hands nothing on: none of its callbacks runs, since the task's fields are the later
 * run's by then.
 */
public abstract class QualetoAsyncTask<T> extends RoboAsyncTask<T> {
    protected final Logger logger = new Logger(getClass());

    @Inject
    protected UserService userService;
    @Inject
    protected ContextToast contextToast;

    /**
     * How many runs execute() started; only the last one runs its callbacks.
     */
    private int runs;

    protected QualetoAsyncTask(Context context) {
        super(context);
    }

    protected QualetoAsyncTask(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected Task<T> newTask() {
        final int run = ++runs;
        return new Task<T>(this) {
            @Override
            protected void postToUiThreadAndWait(final Callable callback) throws Exception {
                super.postToUiThreadAndWait(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        return run == runs ? callback.call() : null;
                    }
                });
            }
        };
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
