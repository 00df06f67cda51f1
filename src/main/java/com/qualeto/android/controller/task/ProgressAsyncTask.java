/*
 * Base for tasks that show a ProgressingDialog while they run and end with their activity. The
 * constructor builds the dialog and registers the task for OnDestroyEvent. onPreExecute shows the
 * dialog and onFinally hides it, while the destroy event cancels the task and hides the dialog
 * too. A subclass that overrides onFinally must call super, or the dialog stays on screen.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.view.ProgressingDialog;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public abstract class ProgressAsyncTask<T> extends QualetoAsyncTask<T> implements EventListener<OnDestroyEvent> {
    @Inject
    private EventManager eventManager;

    private ProgressingDialog progressDialog;

    protected ProgressAsyncTask(Context context) {
        this(context, 0);
    }

    protected ProgressAsyncTask(Context context, int progressingTextRes) {
    	super(context);

        progressDialog = new ProgressingDialog(context, progressingTextRes);
        // Registration happens in the constructor, so it relies on super(context) having already
        // injected eventManager.
        eventManager.registerObserver(OnDestroyEvent.class, this);
    }

    @Override
    protected void onPreExecute() throws Exception {
        progressDialog.show();
    }

    @Override
    protected void onFinally() throws RuntimeException {
        progressDialog.dismiss();
    }

    @Override
    protected void onInterrupted(Exception e) {
        // Interruption, for example from cancel(true), is only logged as a warning and not
        // reported to the user.
        logger.w("Ignore interrupted");
    }

    @Override
    public void onEvent(OnDestroyEvent event) {
        logger.d("Killing background thread " + this);
        // cancel may throw UnsupportedOperationException; ignoring it lets the dialog still be
        // dismissed below.
        try {
            // this task will be destroyed with activity
            cancel(true);
        } catch (UnsupportedOperationException ignore) {
        }
        progressDialog.dismiss();
    }
}
