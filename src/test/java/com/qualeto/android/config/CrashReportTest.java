/*
 * Checks two routes by which a crash report reaches the server's store: an exception thrown and
 * never caught on a worker thread, and a report sent on purpose by SendCustomReportTask. Delivery
 * happens off the test thread, so each test polls the store, then reads its first report as field
 * names to values.
 */
package com.qualeto.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualeto.android.controller.task.SendCustomReportTask;
import com.qualeto.android.testing.AppHarness;

import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Crash reports: through ACRA as the application installs it, to ErrorSender, to the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void anUncaughtExceptionReachesTheServer() throws Exception {
        // Nothing catches this exception, so only the uncaught-exception path can produce the
        // report.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("the worker broke");
        }, "worker");
        worker.start();

        app.waitUntil("the server has the report", () -> !app.store().crashReports().isEmpty());
        Map<String, String> report = app.store().crashReports().get(0);
        // The stack trace is also the failure message, so a mismatch shows what arrived.
        assertTrue(report.get("STACK_TRACE"), report.get("STACK_TRACE").contains("IllegalStateException: the worker broke"));
        assertEquals("com.qualeto.android", report.get("PACKAGE_NAME"));
    }

    @Test
    public void aCustomReportReachesTheServerWithItsData() throws Exception {
        // The arguments are the custom data, the exception and the thread; CUSTOM_DATA must show
        // the map entry and the thread's name.
        new SendCustomReportTask().execute(Collections.singletonMap("adapter", "none"),
                new NullPointerException("ReaderListFragment lost its adapter"), Thread.currentThread());

        app.waitUntil("the server has the report", () -> !app.store().crashReports().isEmpty());
        Map<String, String> report = app.store().crashReports().get(0);
        assertTrue(report.get("STACK_TRACE").contains("NullPointerException: ReaderListFragment lost its adapter"));
        // A report sent on purpose arrives flagged silent.
        assertEquals("true", report.get("IS_SILENT"));
        assertTrue(report.get("CUSTOM_DATA"), report.get("CUSTOM_DATA").contains("adapter = none"));
        assertTrue(report.get("CUSTOM_DATA"), report.get("CUSTOM_DATA").contains("thread = " + Thread.currentThread().getName()));
    }
}
