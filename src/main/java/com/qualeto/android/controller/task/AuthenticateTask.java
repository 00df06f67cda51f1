package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;

import java.util.HashMap;
import java.util.Map;

/**
 * Authenticates this device anonymously (POST authenticate {deviceId}): the session cookie that
 * the server sets makes UserService.checkAuthentication() true, and a visitor can then read,
 * subscribe and keep articles for later. The device id stays the same across logouts, so the
 * device gets its own visitor state back.
 */
public class AuthenticateTask {
    /**
     * What the screen that asked does when the authentication ends.
     */
    public static class LoadCallback {
        protected void onSuccess() {
        }

        protected void onException() {
        }

        /**
         * Runs after success and after failure.
         */
        protected void onFinally() {
        }
    }

    private final HttpHelper httpHelper;
    private final UserService userService;
    private Task task;

    @Inject
    public AuthenticateTask(HttpHelper httpHelper, UserService userService) {
        this.httpHelper = httpHelper;
        this.userService = userService;
    }

    /**
     * @param callback may be null
     */
    public void execute(Context context, LoadCallback callback) {
        task = new Task(context, callback);
        task.execute();
    }

    /**
     * Stops a running authentication; without one there is nothing to stop.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        if (task != null) {
            task.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Lets go of the last authentication (its screen and callback).
     */
    public void release() {
        task = null;
    }

    private class Task extends QualetoAsyncTask<Void> {
        private final LoadCallback callback;

        Task(Context context, LoadCallback callback) {
            super(context);
            this.callback = callback;
        }

        @Override
        public Void call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("deviceId", userService.getDeviceId());
            httpHelper.post("authenticate", httpParams);
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            if (callback != null) {
                callback.onSuccess();
            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            if (callback != null) {
                callback.onException();
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            if (callback != null) {
                callback.onFinally();
            }
        }
    }
}
