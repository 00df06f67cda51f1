package com.qualeto.android.controller.task;

import com.qualeto.android.util.Logger;

import java.util.Map;

import org.acra.ACRA;
import org.acra.ErrorReporter;

import roboguice.util.SafeAsyncTask;

/**
 * Sends a report of a problem the app survived, through ACRA as a silent report (so it reaches
 * the server through ErrorSender), with the given data and the name of the thread it happened on.
 */
public class SendCustomReportTask extends SafeAsyncTask<Void> {
    private static final Logger logger = new Logger(SendCustomReportTask.class);
    private static final String THREAD_KEY = "thread";

    private Map<String, ?> customData;
    private Throwable throwable;
    private Thread thread;

    public void execute(Map<String, ?> customData, Throwable throwable, Thread thread) {
        this.customData = customData;
        this.throwable = throwable;
        this.thread = thread;
        execute();
    }

    @Override
    public Void call() throws Exception {
        ErrorReporter reporter = ACRA.getErrorReporter();
        for (Map.Entry<String, ?> data : customData.entrySet()) {
            reporter.putCustomData(data.getKey(), String.valueOf(data.getValue()));
        }
        reporter.putCustomData(THREAD_KEY, thread.getName());
        try {
            reporter.handleSilentException(throwable);
        } finally {
            // The report has taken its copy; later reports must not carry this data.
            for (String key : customData.keySet()) {
                reporter.removeCustomData(key);
            }
            reporter.removeCustomData(THREAD_KEY);
        }
        return null;
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        logger.w("Fail to send a custom report", e);
    }
}
